/*
 * Stand-in for the host's FoxMessage (host server API, not published): one system message.
 */
package com.cydalia.foxcore.base;

public class FoxMessage {

	private final int id;
	private final String msg;
	private final long timestamp;
	private final long duration;
	private final int severity;
	private final boolean needAck;
	private final String nodeId;
	private volatile long confirmedTs;
	private volatile String confirmedUserId;

	FoxMessage(int id, String msg, long timestamp, long duration, int severity, boolean needAck, String nodeId) {
		this.id = id;
		this.msg = msg;
		this.timestamp = timestamp;
		this.duration = duration;
		this.severity = severity;
		this.needAck = needAck;
		this.nodeId = nodeId;
	}

	void confirm(long ts, String userId) {
		confirmedTs = ts;
		confirmedUserId = userId;
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public int getSeverity() {
		return severity;
	}

	public boolean isNeedAck() {
		return needAck;
	}

	public String getNodeId() {
		return nodeId;
	}

	public long getConfirmedTs() {
		return confirmedTs;
	}

	public String getConfirmedUserId() {
		return confirmedUserId;
	}
}
