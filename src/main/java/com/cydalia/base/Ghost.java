/*
 * Holds three maps of temporary input, output and property values that other code sets and reads
 * through plain accessors; each is null until set, and the setters keep the reference passed in
 * rather than copying it. The lifecycle and orig property hooks do nothing.
 */
package com.cydalia.base;

import java.util.Map;

public class Ghost extends AbstractGhost {

	private Map<String, Object> tempInValues;
	private Map<String, Object> tempOutValues;
	private Map<String, Object> tempPropValues;
	
	@Override
	public void init() {
		
	}

	@Override
	public void cleanup() {

	}
	
	@Override
	public void onPropertyOrig(String orig) {
	}

	public Map<String, Object> getTempInValues() {
		return tempInValues;
	}

	public void setTempInValues(Map<String, Object> tempInValues) {
		this.tempInValues = tempInValues;
	}

	public Map<String, Object> getTempOutValues() {
		return tempOutValues;
	}

	public void setTempOutValues(Map<String, Object> tempOutValues) {
		this.tempOutValues = tempOutValues;
	}

	public Map<String, Object> getTempPropValues() {
		return tempPropValues;
	}

	public void setTempPropValues(Map<String, Object> tempPropValues) {
		this.tempPropValues = tempPropValues;
	}

}
