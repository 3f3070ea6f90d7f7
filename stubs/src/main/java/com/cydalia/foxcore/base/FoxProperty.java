/*
 * Stand-in for the host's FoxProperty (host server API, not published): a stored property value.
 */
package com.cydalia.foxcore.base;

public class FoxProperty extends FoxValue {

	public FoxProperty(Object value) {
		super(value);
	}
}
