/*
 * Defines the contract for a sequence node: next, prev and reset triggers plus an enabled input, a
 * "pos" output carrying a double with a step attribute, an enabled output, and rst, rollover,
 * enabled and data properties. The pos event is built as a value map with the double under "#" and
 * the int step beside it, and the getters read each part back by key.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSequence extends FoxNode {

	public abstract void onNext();

	public abstract void onPrev();

	public abstract void onReset();

	public abstract void onEnabled(boolean enabled);

	protected boolean getInputEnabled() {
		return getBoolean(input("enabled"));
	}

	/**
	 * Position and step travel together in one event; updateOutputPos(0.5, 2) gives "#"=0.5 and
	 * "step"=2, read back by getOutputPos with getDouble and by getOutputPos_step with getInt.
	 */
	protected void updateOutputPos(double value, int step) {
		FoxEvent event = createOutputEvent("pos");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("#", value);
		values.put("step", step);
		event.setValues(values);
		sendOutput(event);
	}

	protected double getOutputPos() {
		return getDouble(output("pos"));
	}

	protected int getOutputPos_step() {
		return getInt(output("pos", "step"));
	}

	protected void updateOutputEnabled(boolean value) {
		sendOutputEvent("enabled", value);
	}

	protected boolean getOutputEnabled() {
		return getBoolean(output("enabled"));
	}

	protected void updatePropertyRst(long rst) {
		setProperty("rst", rst);
	}
	
	public abstract void onPropertyRst(long rst);

	protected long getPropertyRst() {
		return getLong(property("rst"));
	}

	protected void updatePropertyRollover(boolean rollover) {
		setProperty("rollover", rollover);
	}
	
	public abstract void onPropertyRollover(boolean rollover);

	protected boolean getPropertyRollover() {
		return getBoolean(property("rollover"));
	}

	protected void updatePropertyEnabled(boolean enabled) {
		setProperty("enabled", enabled);
	}
	
	public abstract void onPropertyEnabled(boolean enabled);

	protected boolean getPropertyEnabled() {
		return getBoolean(property("enabled"));
	}

	protected void updatePropertyData(String data) {
		setProperty("data", data);
	}
	
	public abstract void onPropertyData(String data);

	protected String getPropertyData() {
		return getString(property("data"));
	}

}
