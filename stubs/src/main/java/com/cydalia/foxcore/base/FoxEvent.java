/*
 * Stand-in for the host's FoxEvent (host server API, not published): one input or output event with
 * its key, time stamp and values.
 */
package com.cydalia.foxcore.base;

import java.util.HashMap;
import java.util.Map;

public class FoxEvent {

	private final String key;
	private final long timestamp = System.currentTimeMillis();
	private Map<String, Object> values = new HashMap<String, Object>();

	public FoxEvent(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
}
