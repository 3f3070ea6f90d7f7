/*
 * Holds one string property, "data", written by updatePropertyData and read by getPropertyData,
 * with an abstract callback for subclasses.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractCalObject extends FoxNode {

	protected void updatePropertyData(String data) {
		setProperty("data", data);
	}
	
	public abstract void onPropertyData(String data);

	protected String getPropertyData() {
		return getString(property("data"));
	}

}
