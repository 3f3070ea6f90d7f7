/*
 * Stand-in for the host's Status (host server API, not published): a result code, 0 for success,
 * with an optional message.
 */
package com.cydalia.foxcore.base;

public class Status {

	private final int code;
	private final String message;

	public Status(int code) {
		this(code, null);
	}

	public Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "Status " + code + (message != null ? ": " + message : "");
	}
}
