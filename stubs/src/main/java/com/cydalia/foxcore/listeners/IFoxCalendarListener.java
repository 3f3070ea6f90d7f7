/*
 * Stand-in for the host's listener API (host server API, not published): told of calendar changes.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxCalendarListener {

	void calendarAdded(String id, String name);

	void calendarRemoved(String id);

	void calendarNameChanged(String id, String name);

	void calendarDataChanged(String id);
}
