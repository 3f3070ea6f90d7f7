/*
 * Stand-in for the host's listener API (host server API, not published): told of system messages.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxMessageListener {

	void messageAdded(int id, long creationDate, int severity, String msg, boolean isNeedAck, long duration, String nodeId,
			String nodeName);

	void messageConfirmed(int id, long ts, String userId, String userName);

	void messageDeleted(int id, long ts, String userId, String userName);
}
