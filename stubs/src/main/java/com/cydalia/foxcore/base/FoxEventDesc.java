/*
 * Stand-in for the host's FoxEventDesc (host server API, not published): the description of an
 * input or output a node declares.
 */
package com.cydalia.foxcore.base;

public class FoxEventDesc {

	private final String name;
	private final String key;
	private short visib;
	private short prio;
	private String category;

	public FoxEventDesc(String name, String key) {
		this.name = name;
		this.key = key;
	}

	public void setVisib(short visib) {
		this.visib = visib;
	}

	public void setPrio(short prio) {
		this.prio = prio;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
