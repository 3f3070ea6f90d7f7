package com.cydalia.base;

/**
 * Skeleton class which is used to create classes for System Events
 *
 */
public class SystemEvents extends AbstractSystemEvents {

	/**
	 * No setup is done here.
	 */
	public void init() {
	}

	public void cleanup() {
	}

}
