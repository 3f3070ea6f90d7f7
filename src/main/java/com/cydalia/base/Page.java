/*
 * Passes each dispme input event straight to the dispme output; every other hook does nothing.
 */
package com.cydalia.base;

public class Page extends AbstractPage {

	@Override
	public void init() {

	}

	@Override
	public void cleanup() {
	}

	@Override
	public void onDispme() {
		
		updateOutputDispme();
	}

	@Override
	public void onPropertyObjects(boolean objects) {
	}
}
