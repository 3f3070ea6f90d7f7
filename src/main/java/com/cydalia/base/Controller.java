/*
 * Registers this node with the core as a multi-core peer, using its localid, coreid, host, port
 * and retrytostart properties. Registration waits for the server: onStart(true) asks the core to
 * call startedComplete once startup has finished, and that callback registers, while
 * onStart(false) and cleanup unregister. Sync events from the core feed the state and msg outputs.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.listeners.IFoxServerStartedComplete;

public class Controller extends AbstractController implements IFoxServerStartedComplete {

	
	@Override
	public void init() {

	}

	@Override
	public void cleanup() {
		FoxCoreService.getInstance().unregisterMultiCore(this);
	}
	
	@Override
	public void onPropertyLocalid(String localid) {
	}

	@Override
	public void onPropertyCoreid(String coreid) {
	}

	@Override
	public void onPropertyHost(String host) {
	}

	@Override
	public void onPropertyPort(int port) {
	}

	@Override
	public void onPropertyAutostart(boolean autostart) {
	}

	@Override
	public void onPropertyRetrytostart(int retrytostart) {
	}

	
	@Override
	public void onStart(boolean value) {
		if (value) {
			FoxCoreService.getInstance().informMeWhenStartedComplete(this);
		} else {
			FoxCoreService.getInstance().unregisterMultiCore(this);
		}
	}

	
	@Override
	public void syncEvent(int id, Object load) { 

	   // Id 1 carries an int state and id 2 a String message; any other id is ignored, and a load
	   // of another type throws ClassCastException.
	   if (id == 1) {
		   int curState = (int) load;
		   updateOutputState(curState);   					
	   } else if (id == 2) {
		   String curMsg	= (String) load;
		   updateOutputMsg(curMsg);   					
	   }
	}

	@Override
	public void startedComplete() {
		registerMe();	
	}


	private void registerMe() {
		String localId = getPropertyLocalid();
		String coreId = getPropertyCoreid();
		String host = getPropertyHost();
		int port = getPropertyPort();
		// An unset port of 0 falls back to 8080.
		if (port == 0) {
			port = 8080;
		}
		long retryInterval = getPropertyRetrytostart();
		
		FoxCoreService.getInstance().registerMultiCore(this, localId, coreId, host, port, retryInterval);
	}
}
