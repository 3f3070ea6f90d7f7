/*
 * Stand-in for the host's SystemUtils (host server API, not published): the operating system and
 * an address of this machine.
 */
package com.cydalia.foxcore.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemUtils {

	/** 1 Windows, 2 Linux, 3 Mac OS X, 0 otherwise, from the os.name property. */
	public static int getOS() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) {
			return 1;
		}
		if (os.startsWith("linux")) {
			return 2;
		}
		if (os.startsWith("mac")) {
			return 3;
		}
		return 0;
	}

	public static InetAddress getLocalIPaddress() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}
}
