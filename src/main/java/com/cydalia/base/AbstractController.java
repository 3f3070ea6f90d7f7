/*
 * Defines the contract for a controller node: a "start" boolean input handled by onStart, "state"
 * and "msg" outputs, and six properties for autostart, retry count, host, port, coreid and
 * localid. Each property pairs a setProperty writer with a getter on the same key and an abstract
 * onProperty callback, so a concrete class must implement all six callbacks plus onStart.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractController extends FoxNode {

	/**
	 * State codes 1 to 5 match those in AbstractBackup; updateOutputState(ENUM_STATE_FAILED)
	 * publishes 5 on "state".
	 */
	public static final int ENUM_STATE_STOPPED = 1;
	public static final int ENUM_STATE_STARTING = 2;
	public static final int ENUM_STATE_RUNNING = 3;
	public static final int ENUM_STATE_STOPPING = 4;
	public static final int ENUM_STATE_FAILED = 5;

	public abstract void onStart(boolean start);

	protected boolean getInputStart() {
		return getBoolean(input("start"));
	}

	protected void updateOutputState(int valueEnum) {
		sendOutputEvent("state", valueEnum);
	}

	protected int getOutputState() {
		return getEnum(output("state"));
	}

	protected void updateOutputMsg(String value) {
		sendOutputEvent("msg", value);
	}

	protected String getOutputMsg() {
		return getString(output("msg"));
	}

	protected void updatePropertyAutostart(boolean autostart) {
		setProperty("autostart", autostart);
	}
	
	public abstract void onPropertyAutostart(boolean autostart);

	protected boolean getPropertyAutostart() {
		return getBoolean(property("autostart"));
	}

	protected void updatePropertyRetrytostart(int retrytostart) {
		setProperty("retrytostart", retrytostart);
	}
	
	public abstract void onPropertyRetrytostart(int retrytostart);

	protected int getPropertyRetrytostart() {
		return getInt(property("retrytostart"));
	}

	protected void updatePropertyHost(String host) {
		setProperty("host", host);
	}
	
	public abstract void onPropertyHost(String host);

	protected String getPropertyHost() {
		return getString(property("host"));
	}

	/**
	 * Port is kept as an int; no range check is made here, so values outside 0 to 65535 pass
	 * through unchanged.
	 */
	protected void updatePropertyPort(int port) {
		setProperty("port", port);
	}
	
	public abstract void onPropertyPort(int port);

	protected int getPropertyPort() {
		return getInt(property("port"));
	}

	protected void updatePropertyCoreid(String coreid) {
		setProperty("coreid", coreid);
	}
	
	public abstract void onPropertyCoreid(String coreid);

	protected String getPropertyCoreid() {
		return getString(property("coreid"));
	}

	protected void updatePropertyLocalid(String localid) {
		setProperty("localid", localid);
	}
	
	public abstract void onPropertyLocalid(String localid);

	protected String getPropertyLocalid() {
		return getString(property("localid"));
	}

}
