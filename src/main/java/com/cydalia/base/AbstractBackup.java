/*
 * Defines the contract for a backup node built on FoxNode: a "start" boolean input, a "bnow"
 * trigger, "state", "lastbackup" and "msg" outputs, and seven configuration properties. Each
 * property has an update method that writes it through setProperty, a getter that reads it back by
 * the same key, and an abstract onProperty callback that a subclass must implement. Outputs are
 * pushed with sendOutputEvent and read back through output(key) under the same key.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractBackup extends FoxNode {

	/**
	 * State codes run from 1 to 5 and are what updateOutputState sends and getOutputState returns;
	 * for example, sending ENUM_STATE_RUNNING publishes 3 on "state".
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

	public abstract void onBnow();

	/**
	 * Callers pass one of the ENUM_STATE_ constants; the int is sent as given, with no range check
	 * here.
	 */
	protected void updateOutputState(int valueEnum) {
		sendOutputEvent("state", valueEnum);
	}

	/**
	 * Read with getEnum, matching the enum-coded "state" output written by updateOutputState.
	 */
	protected int getOutputState() {
		return getEnum(output("state"));
	}

	protected void updateOutputLastbackup(String value) {
		sendOutputEvent("lastbackup", value);
	}

	protected String getOutputLastbackup() {
		return getString(output("lastbackup"));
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

	protected void updatePropertyServer(String server) {
		setProperty("server", server);
	}
	
	public abstract void onPropertyServer(String server);

	protected String getPropertyServer() {
		return getString(property("server"));
	}

	protected void updatePropertyUser(String user) {
		setProperty("user", user);
	}
	
	public abstract void onPropertyUser(String user);

	protected String getPropertyUser() {
		return getString(property("user"));
	}

	protected void updatePropertyPwd(String pwd) {
		setProperty("pwd", pwd);
	}
	
	public abstract void onPropertyPwd(String pwd);

	protected String getPropertyPwd() {
		return getString(property("pwd"));
	}

	/**
	 * interval and minwait are longs, so both are read with getLong; no unit is fixed in this
	 * class.
	 */
	protected void updatePropertyInterval(long interval) {
		setProperty("interval", interval);
	}
	
	public abstract void onPropertyInterval(long interval);

	protected long getPropertyInterval() {
		return getLong(property("interval"));
	}

	protected void updatePropertyMinwait(long minwait) {
		setProperty("minwait", minwait);
	}
	
	public abstract void onPropertyMinwait(long minwait);

	protected long getPropertyMinwait() {
		return getLong(property("minwait"));
	}

}
