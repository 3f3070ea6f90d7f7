/*
 * Stand-in for the host's connection manager (host server API, not published). The host wires
 * node outputs to inputs and raises this version on each change; the stand-in has no wiring, so
 * the version stays 0.
 */
package com.cydalia.foxcore.base;

public class FoxConnManager {

	public long getVersion() {
		return 0;
	}
}
