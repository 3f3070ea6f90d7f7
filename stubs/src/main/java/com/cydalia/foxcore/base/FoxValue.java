/*
 * Stand-in for the host's FoxValue (com.cydalia.foxcore is the host server's API, not published).
 * A value with its main part under "#" and named sub-values; a part never set reads as "", 0 or false.
 */
package com.cydalia.foxcore.base;

import java.util.HashMap;
import java.util.Map;

public class FoxValue {

	public static final String MAIN = "#";

	final Map<String, Object> values = new HashMap<String, Object>();

	public FoxValue(Map<String, Object> values) {
		if (values != null) {
			this.values.putAll(values);
		}
	}

	public FoxValue(Object main) {
		values.put(MAIN, main);
	}

	public Object get(String sub) {
		return values.get(sub);
	}

	public String asString() {
		return asString(MAIN);
	}

	public String asString(String sub) {
		return (String) convert(values.get(sub), String.class);
	}

	public int asInt() {
		return (Integer) convert(values.get(MAIN), int.class);
	}

	public long asLong() {
		return (Long) convert(values.get(MAIN), long.class);
	}

	public double asDouble() {
		return (Double) convert(values.get(MAIN), double.class);
	}

	public boolean asBoolean() {
		return asBoolean(MAIN);
	}

	public boolean asBoolean(String sub) {
		return (Boolean) convert(values.get(sub), boolean.class);
	}

	/**
	 * Converts a stored value (as a node set it, or as text from the console) to the type a node
	 * reads; null and empty text give "", 0 or false.
	 */
	public static Object convert(Object v, Class<?> type) {
		if (type == String.class) {
			return v == null ? "" : v.toString();
		}
		if (type == boolean.class || type == Boolean.class) {
			if (v instanceof Boolean) {
				return v;
			}
			if (v instanceof Number) {
				return ((Number) v).doubleValue() != 0;
			}
			String s = v == null ? "" : v.toString().trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		double d;
		if (v instanceof Number) {
			d = ((Number) v).doubleValue();
		} else if (v instanceof Boolean) {
			d = ((Boolean) v) ? 1 : 0;
		} else {
			String s = v == null ? "" : v.toString().trim();
			if (s.isEmpty()) {
				d = 0;
			} else if (type == long.class || type == Long.class) {
				return Long.parseLong(s);
			} else {
				d = Double.parseDouble(s);
			}
		}
		if (type == int.class || type == Integer.class) {
			return (int) d;
		}
		if (type == long.class || type == Long.class) {
			return v instanceof Number ? ((Number) v).longValue() : (long) d;
		}
		if (type == double.class || type == Double.class) {
			return d;
		}
		return v;
	}

	@Override
	public String toString() {
		Map<String, Object> subs = new HashMap<String, Object>(values);
		Object main = subs.remove(MAIN);
		return subs.isEmpty() ? String.valueOf(main) : main + " " + subs;
	}
}
