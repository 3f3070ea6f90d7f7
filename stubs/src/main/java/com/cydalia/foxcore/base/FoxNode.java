/*
 * Stand-in for the host's FoxNode (host server API, not published): the base of every node, with
 * its id and name, stored properties, inputs and outputs ("#" main value and named sub-values),
 * the dispatch of inputs to on<Key> methods, tickers and sync events.
 */
package com.cydalia.foxcore.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FoxNode {

	private static final Logger LOG = LoggerFactory.getLogger(FoxNode.class);

	String id;
	String name;
	String descName;
	String parentId;

	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, FoxValue> inputs = Collections.synchronizedMap(new HashMap<String, FoxValue>());
	private final Map<String, FoxValue> outputs = Collections.synchronizedMap(new HashMap<String, FoxValue>());
	private final Map<Integer, Ticker> tickers = Collections.synchronizedMap(new HashMap<Integer, Ticker>());

	private class Ticker {
		ScheduledFuture<?> future;
		volatile boolean cancelled;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescName() {
		return descName;
	}

	public String getParentId() {
		return parentId;
	}

	public void init() {
	}

	public void cleanup() {
	}

	public void tick(int loadId) {
	}

	public void syncEvent(int id, Object load) {
	}

	public Object syncRequest(int type, Object load) {
		return null;
	}

	// ===== properties =====

	protected void setProperty(String key, Object value) {
		properties.put(key, value);
		FoxCoreService.getInstance().getFoxConfiguration().propertySet(this, key, value);
	}

	protected FoxProperty property(String key) {
		return new FoxProperty(properties.get(key));
	}

	public FoxProperty getProperty(String key) {
		return property(key);
	}

	public Map<String, Object> getProperties() {
		synchronized (properties) {
			return new HashMap<String, Object>(properties);
		}
	}

	// ===== inputs and outputs =====

	protected FoxValue input(String key) {
		FoxValue v = inputs.get(key);
		return v != null ? v : new FoxValue((Object) null);
	}

	protected FoxValue input(String key, String sub) {
		return new FoxValue(input(key).get(sub));
	}

	protected FoxValue output(String key) {
		FoxValue v = outputs.get(key);
		return v != null ? v : new FoxValue((Object) null);
	}

	protected FoxValue output(String key, String sub) {
		return new FoxValue(output(key).get(sub));
	}

	protected FoxEvent createOutputEvent(String key) {
		return new FoxEvent(key);
	}

	protected void sendOutput(FoxEvent event) {
		outputs.put(event.getKey(), new FoxValue(event.getValues()));
		FoxCoreService.getInstance().getFoxConfiguration().outputSent(this, event.getKey(), event.getValues());
	}

	protected void sendOutputEvent(String key) {
		sendOutputEvent(key, null);
	}

	protected void sendOutputEvent(String key, Object value) {
		FoxEvent event = createOutputEvent(key);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(FoxValue.MAIN, value);
		event.setValues(values);
		sendOutput(event);
	}

	/** The host shows a node's own descs in its editor; the stand-in has none, and sends outputs by key alone. */
	protected void setOwnDescs(List<FoxEventDesc> inputDescs, List<FoxEventDesc> outputDescs, List<?> propertyDescs) {
	}

	protected String getString(FoxValue v) {
		return v.asString();
	}

	protected int getInt(FoxValue v) {
		return v.asInt();
	}

	protected int getEnum(FoxValue v) {
		return v.asInt();
	}

	protected long getLong(FoxValue v) {
		return v.asLong();
	}

	protected double getDouble(FoxValue v) {
		return v.asDouble();
	}

	protected boolean getBoolean(FoxValue v) {
		return v.asBoolean();
	}

	/**
	 * Keeps the input and calls on<Key>: the main value goes to the first parameter, each
	 * sub-value to the parameter of its name as the declaring class names it ("Enum" dropped).
	 */
	protected void incomingEventMethod(FoxEvent event, FoxEventDesc ed, FoxValue value, String sessionId) {
		inputs.put(event.getKey(), value);
		callHook("on", event.getKey(), value);
	}

	boolean callHook(String prefix, String key, FoxValue value) {
		String wanted = prefix + key.replace(".", "");
		for (Method m : getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase(wanted) && !m.isBridge()) {
				Parameter[] params = declaration(m).getParameters();
				Object[] args = new Object[params.length];
				for (int i = 0; i < params.length; i++) {
					String sub = i == 0 ? FoxValue.MAIN : params[i].getName().replaceAll("Enum$", "");
					args[i] = FoxValue.convert(value.get(sub), params[i].getType());
				}
				try {
					m.invoke(this, args);
				} catch (InvocationTargetException e) {
					LOG.error("{}.{} failed", id, m.getName(), e.getCause());
				} catch (IllegalAccessException e) {
					LOG.error("{}.{} not callable", id, m.getName(), e);
				}
				return true;
			}
		}
		return false;
	}

	private static Method declaration(Method m) {
		Method top = m;
		for (Class<?> c = m.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
			try {
				top = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				// not declared there
			}
		}
		return top;
	}

	// ===== tickers =====

	protected void tickOneTime(long ms, int loadId, boolean persistent) {
		schedule(loadId, ms, 0);
	}

	protected void tickFrequently(long period, int loadId, boolean persistent) {
		schedule(loadId, period, period);
	}

	protected void tickFrequently(long delay, long period, int loadId, boolean persistent) {
		schedule(loadId, delay, period);
	}

	protected void removeTicker(int loadId) {
		cancel(tickers.remove(loadId));
	}

	protected void removeAllTickers() {
		synchronized (tickers) {
			for (Ticker t : tickers.values()) {
				cancel(t);
			}
			tickers.clear();
		}
	}

	private void cancel(Ticker t) {
		if (t != null) {
			t.cancelled = true;
			t.future.cancel(false);
		}
	}

	private void schedule(final int loadId, long delay, long period) {
		final Ticker t = new Ticker();
		Runnable run = () -> {
			synchronized (FoxNode.this) {
				if (t.cancelled || tickers.get(loadId) != t) {
					return;
				}
				if (period <= 0) {
					tickers.remove(loadId);
				}
				try {
					tick(loadId);
				} catch (RuntimeException e) {
					LOG.error("{}: tick {} failed", id, loadId, e);
				}
			}
		};
		synchronized (tickers) {
			cancel(tickers.put(loadId, t));
			t.future = period > 0
					? FoxCoreService.getInstance().getTickPool().scheduleAtFixedRate(run, Math.max(delay, 0), period, TimeUnit.MILLISECONDS)
					: FoxCoreService.getInstance().getTickPool().schedule(run, Math.max(delay, 0), TimeUnit.MILLISECONDS);
		}
	}

	protected void sendSyncEvent(int id, Object load) {
		FoxCoreService.getInstance().getEventManager().sendSyncEvent(this, id, load);
	}

	@Override
	public String toString() {
		return descName + " " + id + " (" + name + ")";
	}
}
