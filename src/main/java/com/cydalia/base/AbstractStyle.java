/*
 * Keeps two string properties, "key" and "data", each with a setProperty writer, a getter reading
 * the same key, and an abstract callback that subclasses must implement.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractStyle extends FoxNode {

	protected void updatePropertyKey(String key) {
		setProperty("key", key);
	}
	
	public abstract void onPropertyKey(String key);

	protected String getPropertyKey() {
		return getString(property("key"));
	}

	protected void updatePropertyData(String data) {
		setProperty("data", data);
	}
	
	public abstract void onPropertyData(String data);

	protected String getPropertyData() {
		return getString(property("data"));
	}

}
