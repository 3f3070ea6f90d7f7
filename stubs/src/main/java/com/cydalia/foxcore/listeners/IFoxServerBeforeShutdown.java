/*
 * Stand-in for the host's listener API (host server API, not published): told before a shutdown or reboot.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxServerBeforeShutdown {

	void beforeShutdown();

	void beforeReboot();
}
