/*
 * Stand-in for the host's SeedGenerator (host server API, not published): random ids.
 */
package com.cydalia.foxcore.base;

import java.security.SecureRandom;

public class SeedGenerator {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random id of letters and digits of that length; the flag is the host's and unused here. */
	public String getSeed(int length, boolean flag) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
