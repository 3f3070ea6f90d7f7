/*
 * Stand-in for the host's visu API (host server API, not published): a visu that shows messages.
 */
package com.cydalia.foxcore.visu;

public interface IVisuMsg {

	Integer[] getMessageIds();
}
