/*
 * Keeps a single string property, "refid", written by updatePropertyRefid and read by
 * getPropertyRefid, with an abstract callback.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractRefContainer extends FoxNode {

	protected void updatePropertyRefid(String refid) {
		setProperty("refid", refid);
	}
	
	public abstract void onPropertyRefid(String refid);

	protected String getPropertyRefid() {
		return getString(property("refid"));
	}

}
