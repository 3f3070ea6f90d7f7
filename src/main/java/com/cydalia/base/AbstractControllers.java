/*
 * Exposes an abstract onScan hook and three outputs: a "controllers" string and two int values,
 * "mcin" and "mcout", each sent with sendOutputEvent and read back by the same key.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractControllers extends FoxNode {

	public abstract void onScan();

	protected void updateOutputControllers(String value) {
		sendOutputEvent("controllers", value);
	}

	protected String getOutputControllers() {
		return getString(output("controllers"));
	}

	protected void updateOutputMcin(int value) {
		sendOutputEvent("mcin", value);
	}

	protected int getOutputMcin() {
		return getInt(output("mcin"));
	}

	protected void updateOutputMcout(int value) {
		sendOutputEvent("mcout", value);
	}

	protected int getOutputMcout() {
		return getInt(output("mcout"));
	}

}
