/*
 * Stand-in for the host's VisuObject (host server API, not published): a node in a visu's tree,
 * a page or an object on a page.
 */
package com.cydalia.foxcore.visu;

import java.util.ArrayList;
import java.util.List;

public class VisuObject {

	private final String id;
	private final boolean page;
	private final List<VisuObject> children = new ArrayList<VisuObject>();

	public VisuObject(String id, boolean page) {
		this.id = id;
		this.page = page;
	}

	public String getId() {
		return id;
	}

	public boolean isPage() {
		return page;
	}

	public List<VisuObject> getChildren() {
		return children;
	}
}
