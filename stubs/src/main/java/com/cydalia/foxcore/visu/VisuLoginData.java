/*
 * Stand-in for the host's VisuLoginData (host server API, not published): the user of a visu session.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.LoginData;

public class VisuLoginData extends LoginData {

	public VisuLoginData(FoxNode userNode) {
		super(userNode);
	}
}
