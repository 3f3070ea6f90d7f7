/*
 * Declares the settings of a user node as typed node properties: login name, password, a
 * permission code, a visu string and temperature and speed unit codes. Each setting has three
 * parts. A protected update method writes the property under its lowercase key. A getter reads it
 * back through the matching typed accessor. An abstract on-callback lets a concrete subclass react
 * to that property.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxNode;

public abstract class AbstractUser extends FoxNode {

	//	LOCAL SETTINGS

	protected void updatePropertyUser(String user) {
		setProperty("user", user);
	}

	abstract public void onPropertyUser(String user);

	protected String getPropertyUser() {
		return getString(property("user"));
	}

	protected void updatePropertyPwd(String pwd) {
		setProperty("pwd", pwd);
	}

	abstract public void onPropertyPwd(String pwd);

	protected String getPropertyPwd() {
		return getString(property("pwd"));
	}

	protected void updatePropertyPermission(int permissionEnum) {
		setProperty("permission", permissionEnum);
	}

	abstract public void onPropertyPermission(int permissionEnum);

	/**
	 * Permission is read with getEnum, so it is kept as an int code, not as text.
	 */
	protected int getPropertyPermission() {
		return getEnum(property("permission"));
	}

	protected void updatePropertyVisu(String visu) {
		setProperty("visu", visu);
	}

	abstract public void onPropertyVisu(String visu);

	protected String getPropertyVisu() {
		return getString(property("visu"));
	}

	/**
	 * Temperature unit codes stored in the unittemp property; they start at 1, not 0.
	 */
	final public static int ENUM_UNITTEMP_CELCIUS = 1;
	final public static int ENUM_UNITTEMP_FARENHEIT = 2;
	final public static int ENUM_UNITTEMP_KELVIN = 3;

	protected void updatePropertyUnittemp(int unittempEnum) {
		setProperty("unittemp", unittempEnum);
	}

	abstract public void onPropertyUnittemp(int unittempEnum);

	protected int getPropertyUnittemp() {
		return getEnum(property("unittemp"));
	}

	final public static int ENUM_UNITSPEED_M_S = 1;
	final public static int ENUM_UNITSPEED_KM_H = 2;
	final public static int ENUM_UNITSPEED_MPH = 3;

	protected void updatePropertyUnitspeed(int unitspeedEnum) {
		setProperty("unitspeed", unitspeedEnum);
	}

	abstract public void onPropertyUnitspeed(int unitspeedEnum);

	protected int getPropertyUnitspeed() {
		return getEnum(property("unitspeed"));
	}


}
