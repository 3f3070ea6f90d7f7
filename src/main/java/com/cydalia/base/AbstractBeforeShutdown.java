/*
 * Fires a valueless "bs" output event through sendOutputEvent.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractBeforeShutdown extends FoxNode {

	protected void updateOutputBs() {
		sendOutputEvent("bs");
	}

}
