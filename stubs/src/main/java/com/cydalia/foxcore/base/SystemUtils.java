/*
 * Stand-in for the host's SystemUtils (host server API, not published): the operating system and
 * an address of this machine.
 */
package com.cydalia.foxcore.base;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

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

	/** The first IPv4 address of an interface that is up and not the loopback, else the loopback. */
	public static InetAddress getLocalIPaddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					for (InetAddress a : Collections.list(ni.getInetAddresses())) {
						if (a instanceof Inet4Address) {
							return a;
						}
					}
				}
			}
		} catch (SocketException e) {
			// fall back to the loopback
		}
		return InetAddress.getLoopbackAddress();
	}
}
