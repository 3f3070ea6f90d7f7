/*
 * Fires a valueless "started" output event through sendOutputEvent.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractStartingComplete extends FoxNode {

	protected void updateOutputStarted() {
		sendOutputEvent("started");
	}

}
