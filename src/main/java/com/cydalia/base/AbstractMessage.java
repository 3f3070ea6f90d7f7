/*
 * Defines the contract for a message node: a "msg" input carrying text plus duration, severity,
 * needack and oid attributes, a "trigger" boolean input, a structured "msg" output, and properties
 * for syslog, duration, severity, needack, oid, msg0 and msg1. Input attributes are read one by
 * one through input(key, attr), while input(key) alone yields the main value. The "msg" output is
 * built as a FoxEvent whose value map holds the main value under "#" and each attribute under its
 * own name, and the output getters read them back the same way.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMessage extends FoxNode {

	/**
	 * Severity codes 1 to 5 are used for the severity attribute of the msg input and output and
	 * for the severity property; all three are read with getEnum.
	 */
	public static final int ENUM_SEVERITY_INFO = 1;
	public static final int ENUM_SEVERITY_WARNING = 2;
	public static final int ENUM_SEVERITY_ERROR = 3;
	public static final int ENUM_SEVERITY_ALARM = 4;
	public static final int ENUM_SEVERITY_FATAL = 5;

	/**
	 * Receives the main text and the four attributes in the same order the getInputMsg_ getters
	 * expose them.
	 */
	public abstract void onMsg(String val, long duration, int severityEnum, boolean needack, String oid);

	protected String getInputMsg() {
		return getString(input("msg"));
	}

	protected long getInputMsg_duration() {
		return getLong(input("msg", "duration"));
	}

	protected int getInputMsg_severity() {
		return getEnum(input("msg", "severity"));
	}

	protected boolean getInputMsg_needack() {
		return getBoolean(input("msg", "needack"));
	}

	protected String getInputMsg_oid() {
		return getString(input("msg", "oid"));
	}

	public abstract void onTrigger(boolean trigger);

	protected boolean getInputTrigger() {
		return getBoolean(input("trigger"));
	}

	/**
	 * Builds the event by hand instead of using sendOutputEvent because it carries seven values;
	 * for example, value "Disk full", severity ENUM_SEVERITY_ERROR and id 7 yield a map with
	 * "#"="Disk full", "severity"=3 and "id"=7.
	 */
	protected void updateOutputMsg(String value, long ts, long duration, int severityEnum, boolean needack, int id, String oid) {
		FoxEvent event = createOutputEvent("msg");
		// A new map is made on each call, so a later send never mutates the map handed to an
		// earlier event.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("#", value);
		values.put("ts", ts);
		values.put("duration", duration);
		values.put("severity", severityEnum);
		values.put("needack", needack);
		values.put("id", id);
		values.put("oid", oid);
		event.setValues(values);
		sendOutput(event);
	}

	protected String getOutputMsg() {
		return getString(output("msg"));
	}

	protected long getOutputMsg_ts() {
		return getLong(output("msg", "ts"));
	}

	protected long getOutputMsg_duration() {
		return getLong(output("msg", "duration"));
	}

	protected int getOutputMsg_severity() {
		return getEnum(output("msg", "severity"));
	}

	protected boolean getOutputMsg_needack() {
		return getBoolean(output("msg", "needack"));
	}

	protected int getOutputMsg_id() {
		return getInt(output("msg", "id"));
	}

	protected String getOutputMsg_oid() {
		return getString(output("msg", "oid"));
	}

	protected void updatePropertySyslog(boolean syslog) {
		setProperty("syslog", syslog);
	}
	
	public abstract void onPropertySyslog(boolean syslog);

	protected boolean getPropertySyslog() {
		return getBoolean(property("syslog"));
	}

	protected void updatePropertyDuration(long duration) {
		setProperty("duration", duration);
	}
	
	public abstract void onPropertyDuration(long duration);

	protected long getPropertyDuration() {
		return getLong(property("duration"));
	}

	protected void updatePropertySeverity(int severityEnum) {
		setProperty("severity", severityEnum);
	}
	
	public abstract void onPropertySeverity(int severity);

	protected int getPropertySeverity() {
		return getEnum(property("severity"));
	}

	protected void updatePropertyNeedack(boolean needack) {
		setProperty("needack", needack);
	}
	
	public abstract void onPropertyNeedack(boolean needack);

	protected boolean getPropertyNeedack() {
		return getBoolean(property("needack"));
	}

	protected void updatePropertyOid(String oid) {
		setProperty("oid", oid);
	}
	
	public abstract void onPropertyOid(String oid);

	protected String getPropertyOid() {
		return getString(property("oid"));
	}

	protected void updatePropertyMsg1(String msg1) {
		setProperty("msg1", msg1);
	}
	
	public abstract void onPropertyMsg1(String msg1);

	protected String getPropertyMsg1() {
		return getString(property("msg1"));
	}

	protected void updatePropertyMsg0(String msg0) {
		setProperty("msg0", msg0);
	}
	
	public abstract void onPropertyMsg0(String msg0);

	protected String getPropertyMsg0() {
		return getString(property("msg0"));
	}

}
