/*
 * Stand-in for the host's JsonWriterVisuInterface (host server API, not published): builds a visu's
 * tree from the configuration. The Page nodes below the visu node are its pages (a page may hold
 * pages), the other nodes below a page its objects.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonWriterVisuInterface {

	private final FoxNode visuNode;

	/** The two further arguments are the host's session and filter and are unused here. */
	public JsonWriterVisuInterface(FoxNode visuNode, Object session, Object filter) {
		this.visuNode = visuNode;
	}

	public VisuObject getVisuObjects() {
		VisuObject root = new VisuObject(visuNode.getId(), false);
		addChildren(root);
		return root;
	}

	private void addChildren(VisuObject parent) {
		for (FoxNode n : FoxCoreService.getInstance().getFoxConfiguration().getChildren(parent.getId())) {
			boolean page = "Page".equals(n.getDescName());
			if (page || parent.isPage()) {
				VisuObject vo = new VisuObject(n.getId(), page);
				parent.getChildren().add(vo);
				if (page) {
					addChildren(vo);
				}
			}
		}
	}

	/** Every page of the tree, at any depth, by id. */
	public Map<String, VisuObject> createFlatPageMap(VisuObject tree) {
		Map<String, VisuObject> pages = new LinkedHashMap<String, VisuObject>();
		addPages(tree, pages);
		return pages;
	}

	private void addPages(VisuObject vo, Map<String, VisuObject> pages) {
		for (VisuObject child : vo.getChildren()) {
			if (child.isPage()) {
				pages.put(child.getId(), child);
				addPages(child, pages);
			}
		}
	}
}
