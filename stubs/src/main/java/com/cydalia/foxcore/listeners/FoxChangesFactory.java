/*
 * Stand-in for the host's FoxChangesFactory (host server API, not published). In the host it
 * serves the configuration editor's sessions; the stand-in has no editor, so it knows no session
 * and visu sessions are looked up in VisuSessionManager.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.LoginData;

public class FoxChangesFactory {

	private static final FoxChangesFactory INSTANCE = new FoxChangesFactory();

	public static FoxChangesFactory getInstance() {
		return INSTANCE;
	}

	public LoginData getLoginData(String sessionId) {
		return null;
	}
}
