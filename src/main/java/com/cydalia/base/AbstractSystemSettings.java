/*
 * Defines the contract for a system settings node: an ntpupdate trigger, a settime input carrying
 * milliseconds with a confirm attribute, lastntpupdate and ntpmsg outputs, and ten properties:
 * ntphost, ntpint, ntpserver, mcmode, timezone, autosave, coreid, corename, corepwd and phost.
 * Every property follows the same pattern of a setProperty writer, a same-key getter and an
 * abstract callback, so a concrete class must implement all ten callbacks plus onNtpupdate and
 * onSettime.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractSystemSettings extends FoxNode {

	/**
	 * Unlike the state enums elsewhere, this one starts at 0;
	 * updatePropertyMcmode(ENUM_MULTICORE_SERVER) stores 2, and ENUM_MULTICORE_DISABLED is 0.
	 */
	public static final int ENUM_MULTICORE_DISABLED = 0;
	public static final int ENUM_MULTICORE_AUTO = 1;
	public static final int ENUM_MULTICORE_SERVER = 2;

	public abstract void onNtpupdate();

	/**
	 * Receives the time in ms with the confirm flag, matching getInputSettime, which reads the
	 * main value with getLong, and getInputSettime_confirm.
	 */
	public abstract void onSettime(long ms, boolean confirm);

	protected long getInputSettime() {
		return getLong(input("settime"));
	}

	protected boolean getInputSettime_confirm() {
		return getBoolean(input("settime", "confirm"));
	}

	/**
	 * The last update time is published as a long; its epoch and unit are not fixed in this class.
	 */
	protected void updateOutputLastntpupdate(long value) {
		sendOutputEvent("lastntpupdate", value);
	}

	protected long getOutputLastntpupdate() {
		return getLong(output("lastntpupdate"));
	}

	protected void updateOutputNtpmsg(String value) {
		sendOutputEvent("ntpmsg", value);
	}

	protected String getOutputNtpmsg() {
		return getString(output("ntpmsg"));
	}

	protected void updatePropertyNtphost(String ntphost) {
		setProperty("ntphost", ntphost);
	}
	
	public abstract void onPropertyNtphost(String ntphost);

	protected String getPropertyNtphost() {
		return getString(property("ntphost"));
	}

	protected void updatePropertyNtpint(long ntpint) {
		setProperty("ntpint", ntpint);
	}
	
	public abstract void onPropertyNtpint(long ntpint);

	protected long getPropertyNtpint() {
		return getLong(property("ntpint"));
	}

	protected void updatePropertyNtpserver(boolean ntpserver) {
		setProperty("ntpserver", ntpserver);
	}
	
	public abstract void onPropertyNtpserver(boolean ntpserver);

	protected boolean getPropertyNtpserver() {
		return getBoolean(property("ntpserver"));
	}

	/**
	 * mcmode is written as a plain int and read back with getEnum, so the value passed should be
	 * one of the ENUM_MULTICORE_ constants.
	 */
	protected void updatePropertyMcmode(int mcmodeEnum) {
		setProperty("mcmode", mcmodeEnum);
	}
	
	public abstract void onPropertyMcmode(int mcmode);

	protected int getPropertyMcmode() {
		return getEnum(property("mcmode"));
	}

	protected void updatePropertyTimezone(String timezone) {
		setProperty("timezone", timezone);
	}
	
	public abstract void onPropertyTimezone(String timezone);

	protected String getPropertyTimezone() {
		return getString(property("timezone"));
	}

	protected void updatePropertyAutosave(long autosave) {
		setProperty("autosave", autosave);
	}
	
	public abstract void onPropertyAutosave(long autosave);

	protected long getPropertyAutosave() {
		return getLong(property("autosave"));
	}

	protected void updatePropertyCoreid(String coreid) {
		setProperty("coreid", coreid);
	}
	
	public abstract void onPropertyCoreid(String coreid);

	protected String getPropertyCoreid() {
		return getString(property("coreid"));
	}

	protected void updatePropertyCorename(String corename) {
		setProperty("corename", corename);
	}
	
	public abstract void onPropertyCorename(String corename);

	protected String getPropertyCorename() {
		return getString(property("corename"));
	}

	protected void updatePropertyCorepwd(String corepwd) {
		setProperty("corepwd", corepwd);
	}
	
	public abstract void onPropertyCorepwd(String corepwd);

	protected String getPropertyCorepwd() {
		return getString(property("corepwd"));
	}

	protected void updatePropertyPhost(String phost) {
		setProperty("phost", phost);
	}
	
	public abstract void onPropertyPhost(String phost);

	protected String getPropertyPhost() {
		return getString(property("phost"));
	}

}
