/*
 * Stand-in for the host's listener API (host server API, not published): told once startup is complete.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxServerStartedComplete {

	void startedComplete();
}
