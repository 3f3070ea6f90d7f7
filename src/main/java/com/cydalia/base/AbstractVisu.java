/*
 * Defines the message, page and notification interface of a visu node on top of FoxNode. Inputs
 * arrive through abstract on-callbacks that a subclass implements, and protected getters read the
 * current input value or one of its named attributes via input(name, attr). Outputs are sent
 * either as a single value with sendOutputEvent or, for messages and page switches, as a FoxEvent
 * whose values map holds the main value under "#" and each attribute under its own key. Matching
 * getters read the last output back. Four properties (include, exclude, msgbuf, sysmsgs) follow
 * the same update, callback and getter pattern.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractVisu extends FoxNode {

	//	INPUTS

	abstract public void onMsg(String value, long ts, long duration, int id, boolean needack, int severityEnum, String oid);

	protected String getInputMsg() {
		return getString(input("msg"));
	}

	protected long getInputMsg_ts() {
		return getLong(input("msg", "ts"));
	}

	protected long getInputMsg_duration() {
		return getLong(input("msg", "duration"));
	}

	protected int getInputMsg_id() {
		return getInt(input("msg", "id"));
	}

	protected boolean getInputMsg_needack() {
		return getBoolean(input("msg", "needack"));
	}

	/**
	 * Severity codes, from 1 for info up to 5 for fatal, shared by the severity attribute of both
	 * the msg input and the msg output.
	 */
	final public static int ENUM_SEVERITY_INFO = 1;
	final public static int ENUM_SEVERITY_WARNING = 2;
	final public static int ENUM_SEVERITY_ERROR = 3;
	final public static int ENUM_SEVERITY_ALARM = 4;
	final public static int ENUM_SEVERITY_FATAL = 5;

	protected int getInputMsg_severity() {
		return getEnum(input("msg", "severity"));
	}

	protected String getInputMsg_oid() {
		return getString(input("msg", "oid"));
	}

	/**
	 * Acknowledge and delete requests name a message by its int id, the same id carried in the msg
	 * attributes; reqmsg carries no value at all.
	 */
	abstract public void onAckmsg(int id);

	protected int getInputAckmsg() {
		return getInt(input("ackmsg"));
	}

	abstract public void onReqmsg();

	abstract public void onDelmsg(int id);

	protected int getInputDelmsg() {
		return getInt(input("delmsg"));
	}

	abstract public void onDispme();

	abstract public void onDisppage(String value, String refid);

	protected String getInputDisppage() {
		return getString(input("disppage"));
	}

	protected String getInputDisppage_refid() {
		return getString(input("disppage", "refid"));
	}

	/**
	 * Notify codes used both by the notify input and by updateOutputNotify.
	 */
	final public static int ENUM_NOTIFY_REBOOT = 1;
	final public static int ENUM_NOTIFY_SHUTDOWN = 2;

	abstract public void onNotify(int notifyEnum);

	protected int getInputNotify() {
		return getEnum(input("notify"));
	}

	//	OUTPUTS

	protected void updateOutputDispme() {
		// dispme is sent as an event with no value.
		sendOutputEvent("dispme");
	}

	/**
	 * Sends a page switch as one event: the page value under "#" and refid as an attribute, so
	 * both arrive together rather than as two separate events.
	 */
	protected void updateOutputDisppage(String value, String refid) {
		FoxEvent event = createOutputEvent("disppage");
		Map<String, Object> values = new HashMap<>();
		values.put("#", value);
		values.put("refid", refid);
		event.setValues(values);
		sendOutput(event);
	}

	protected String getOutputDisppage() {
		return getString(output("disppage"));
	}

	protected String getOutputDisppage_refid() {
		return getString(output("disppage", "refid"));
	}

	/**
	 * Codes for the resp attribute of the msg output, which input messages do not carry.
	 */
	final public static int ENUM_RESP_NEW = 1;
	final public static int ENUM_RESP_CONFIRMED = 2;
	final public static int ENUM_RESP_DELETED = 3;
	final public static int ENUM_RESP_REQUESTED = 4;
	final public static int ENUM_RESP_ERROR = 5;

	protected void updateOutputNotify(int valueEnum) {
		sendOutputEvent("notify", valueEnum);
	}

	protected int getOutputNotify() {
		return getEnum(output("notify"));
	}

	/**
	 * Builds one msg event from eleven fields, with the text under "#". Besides the input
	 * attributes it adds resp (an ENUM_RESP code), cts, cname and oname, each stored under its own
	 * key.
	 */
	protected void updateOutputMsg(String value, long ts, long duration, int id, boolean needack, int severityEnum, int respEnum, long cts, String cname, String oid, String oname) {
		FoxEvent event = createOutputEvent("msg");
		Map<String, Object> values = new HashMap<>();
		values.put("#", value);
		values.put("ts", ts);
		values.put("duration", duration);
		values.put("id", id);
		values.put("needack", needack);
		values.put("severity", severityEnum);
		values.put("resp", respEnum);
		values.put("cts", cts);
		values.put("cname", cname);
		values.put("oid", oid);
		values.put("oname", oname);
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

	protected int getOutputMsg_id() {
		return getInt(output("msg", "id"));
	}

	protected boolean getOutputMsg_needack() {
		return getBoolean(output("msg", "needack"));
	}

	protected int getOutputMsg_severity() {
		return getEnum(output("msg", "severity"));
	}

	protected int getOutputMsg_resp() {
		return getEnum(output("msg", "resp"));
	}

	protected long getOutputMsg_cts() {
		return getLong(output("msg", "cts"));
	}

	protected String getOutputMsg_cname() {
		return getString(output("msg", "cname"));
	}

	protected String getOutputMsg_oid() {
		return getString(output("msg", "oid"));
	}

	protected String getOutputMsg_oname() {
		return getString(output("msg", "oname"));
	}

	protected void updateOutputNummsg(int value) {
		sendOutputEvent("nummsg", value);
	}

	protected int getOutputNummsg() {
		return getInt(output("nummsg"));
	}

	protected void updateOutputCals(String value) {
		sendOutputEvent("cals", value);
	}

	protected String getOutputCals() {
		return getString(output("cals"));
	}

	//	LOCAL SETTINGS

	protected void updatePropertyInclude(String include) {
		setProperty("include", include);
	}

	abstract public void onPropertyInclude(String include);

	protected String getPropertyInclude() {
		return getString(property("include"));
	}

	protected void updatePropertyExclude(String exclude) {
		setProperty("exclude", exclude);
	}

	abstract public void onPropertyExclude(String exclude);

	protected String getPropertyExclude() {
		return getString(property("exclude"));
	}

	protected void updatePropertyMsgbuf(int msgbuf) {
		setProperty("msgbuf", msgbuf);
	}

	abstract public void onPropertyMsgbuf(int msgbuf);

	protected int getPropertyMsgbuf() {
		return getInt(property("msgbuf"));
	}

	protected void updatePropertySysmsgs(boolean sysmsgs) {
		setProperty("sysmsgs", sysmsgs);
	}

	abstract public void onPropertySysmsgs(boolean sysmsgs);

	protected boolean getPropertySysmsgs() {
		return getBoolean(property("sysmsgs"));
	}


}
