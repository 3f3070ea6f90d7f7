/*
 * Node with a refid property; its lifecycle and refid hooks do nothing.
 */
package com.cydalia.base;

public class RefObject extends AbstractRefObject {

	@Override
	public void init() {

	}

	@Override
	public void cleanup() {

	}

	@Override
	public void onPropertyRefid(String refid) {
	}
}
