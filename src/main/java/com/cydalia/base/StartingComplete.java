package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.IFoxServerStartedComplete;

/**
 * Fires the started output once the server reports that starting is complete.
 *
 */
public class StartingComplete extends AbstractStartingComplete implements IFoxServerStartedComplete {
	
	public void init() {
		// Registers this object to receive startedComplete once the server has finished starting.
		FoxCoreService.getInstance().informMeWhenStartedComplete(this);
	}

	public void cleanup() {
	}
	
	@Override
	public void startedComplete() {
		// Sets the started output when the server signals completion.
		updateOutputStarted();
	}
	

}
