/*
 * Stand-in for the host's LoginData (host server API, not published): who a session belongs to.
 */
package com.cydalia.foxcore.base;

public class LoginData {

	private final FoxNode userNode;

	public LoginData(FoxNode userNode) {
		this.userNode = userNode;
	}

	public FoxNode getUserNode() {
		return userNode;
	}
}
