/*
 * Defines the contract for a scheduler node: inputs to enable it, set its data, add, delete,
 * modify and request entries; outputs for the next entry and its time, an enabled flag, a fire
 * flag and a structured response; and data, enabled and interval properties. Input attributes are
 * read with input(key, attr). The multi-valued outputs "next" and "resp" are assembled as FoxEvent
 * value maps whose main value sits under "#", and the ENUM_RESP_ codes are what updateOutputResp
 * sends as that main value.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractScheduler extends FoxNode {

	/**
	 * Response codes 1 to 5 fill the "#" slot of the "resp" event and are read back with getEnum
	 * in getOutputResp.
	 */
	public static final int ENUM_RESP_ADDED = 1;
	public static final int ENUM_RESP_DELETED = 2;
	public static final int ENUM_RESP_MODIFIED = 3;
	public static final int ENUM_RESP_REQUESTED = 4;
	public static final int ENUM_RESP_ERROR = 5;

	public abstract void onEnabled(boolean enabled);

	protected boolean getInputEnabled() {
		return getBoolean(input("enabled"));
	}

	public abstract void onSetdata(String value);

	protected String getInputSetdata() {
		return getString(input("setdata"));
	}

	/**
	 * The add input carries the main string plus dur and cal attributes; onAdd takes them in that
	 * order, matching getInputAdd, getInputAdd_dur and getInputAdd_cal.
	 */
	public abstract void onAdd(String val, long dur, String cal);

	protected String getInputAdd() {
		return getString(input("add"));
	}

	protected long getInputAdd_dur() {
		return getLong(input("add", "dur"));
	}

	protected String getInputAdd_cal() {
		return getString(input("add", "cal"));
	}

	public abstract void onDel(int val);

	protected int getInputDel() {
		return getInt(input("del"));
	}

	/**
	 * modify extends the add layout with an int id attribute, while del carries a single int read
	 * with getInt.
	 */
	public abstract void onModify(String val, int id, long dur, String cal);

	protected String getInputModify() {
		return getString(input("modify"));
	}

	protected int getInputModify_id() {
		return getInt(input("modify", "id"));
	}

	protected long getInputModify_dur() {
		return getLong(input("modify", "dur"));
	}

	protected String getInputModify_cal() {
		return getString(input("modify", "cal"));
	}

	public abstract void onReq();

	/**
	 * Sends the next entry with its time attribute; for example, value "daily" with time 1000
	 * gives a map {"#"="daily", "time"=1000}, read back by getOutputNext and getOutputNext_time.
	 */
	protected void updateOutputNext(String value, long time) {
		FoxEvent event = createOutputEvent("next");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("#", value);
		values.put("time", time);
		event.setValues(values);
		sendOutput(event);
	}

	protected String getOutputNext() {
		return getString(output("next"));
	}

	protected long getOutputNext_time() {
		return getLong(output("next", "time"));
	}

	protected void updateOutputEnabled(boolean value) {
		sendOutputEvent("enabled", value);
	}

	protected boolean getOutputEnabled() {
		return getBoolean(output("enabled"));
	}

	protected void updateOutputFire(boolean value) {
		sendOutputEvent("fire", value);
	}

	protected boolean getOutputFire() {
		return getBoolean(output("fire"));
	}

	/**
	 * The main value here is the ENUM_RESP_ code, not a string: ENUM_RESP_DELETED with id 4 yields
	 * "#"=2 and "id"=4, and getOutputResp reads "#" with getEnum.
	 */
	protected void updateOutputResp(int valueEnum, int id, String cron, long dur, String cal) {
		FoxEvent event = createOutputEvent("resp");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("#", valueEnum);
		values.put("id", id);
		values.put("cron", cron);
		values.put("dur", dur);
		values.put("cal", cal);
		event.setValues(values);
		sendOutput(event);
	}

	protected int getOutputResp() {
		return getEnum(output("resp"));
	}

	protected int getOutputResp_id() {
		return getInt(output("resp", "id"));
	}

	protected String getOutputResp_cron() {
		return getString(output("resp", "cron"));
	}

	protected long getOutputResp_dur() {
		return getLong(output("resp", "dur"));
	}

	protected String getOutputResp_cal() {
		return getString(output("resp", "cal"));
	}

	protected void updatePropertyData(String data) {
		setProperty("data", data);
	}
	
	public abstract void onPropertyData(String data);

	protected String getPropertyData() {
		return getString(property("data"));
	}

	protected void updatePropertyEnabled(boolean enabled) {
		setProperty("enabled", enabled);
	}
	
	public abstract void onPropertyEnabled(boolean enabled);

	protected boolean getPropertyEnabled() {
		return getBoolean(property("enabled"));
	}

	protected void updatePropertyInterval(long interval) {
		setProperty("interval", interval);
	}
	
	public abstract void onPropertyInterval(long interval);

	protected long getPropertyInterval() {
		return getLong(property("interval"));
	}

}
