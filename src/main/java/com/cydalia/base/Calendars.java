/*
 * Calendars node with no setup or teardown work of its own.
 */
package com.cydalia.base;

public class Calendars extends AbstractCalendars {

	@Override
	public void init() {

	}

	@Override
	public void cleanup() {

	}

}
