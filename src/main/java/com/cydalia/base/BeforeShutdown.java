/*
 * Registers with the core service at init to be told before a shutdown or reboot, and on either
 * event updates the bs output; cleanup does nothing.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.IFoxServerBeforeShutdown;

public class BeforeShutdown extends AbstractBeforeShutdown implements IFoxServerBeforeShutdown {


	@Override
	public void init() {
		FoxCoreService.getInstance().informMeBeforeShutdown(this);
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void beforeShutdown() {
		updateOutputBs();
	}

	@Override
	public void beforeReboot() {
		updateOutputBs();
	}

}
