/*
 * Pairs an abstract onDispme hook with a valueless "dispme" output event, and keeps one boolean
 * property, "objects", with a setter, getter and callback.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractPage extends FoxNode {

	public abstract void onDispme();

	protected void updateOutputDispme() {
		sendOutputEvent("dispme");
	}

	protected void updatePropertyObjects(boolean objects) {
		setProperty("objects", objects);
	}
	
	public abstract void onPropertyObjects(boolean objects);

	protected boolean getPropertyObjects() {
		return getBoolean(property("objects"));
	}

}
