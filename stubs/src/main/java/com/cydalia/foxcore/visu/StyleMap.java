/*
 * Stand-in for the host's StyleMap (host server API, not published): style properties of pages and
 * of objects on pages, kept apart, as JSON {"pages":{pageId:{key:val}},"objects":{pageId:{objId:{key:val}}}}.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class StyleMap {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ObjectNode root;

	private StyleMap(ObjectNode root) {
		this.root = root;
		if (!root.has("pages")) {
			root.putObject("pages");
		}
		if (!root.has("objects")) {
			root.putObject("objects");
		}
	}

	/** "" or null gives an empty map. */
	public static StyleMap createStyleMapFromJson(String json) {
		if (json == null || json.isEmpty()) {
			return new StyleMap(MAPPER.createObjectNode());
		}
		try {
			return new StyleMap((ObjectNode) MAPPER.readTree(json));
		} catch (IOException | ClassCastException e) {
			throw new IllegalArgumentException("not a style map: " + json, e);
		}
	}

	private ObjectNode pages() {
		return (ObjectNode) root.get("pages");
	}

	private ObjectNode objects() {
		return (ObjectNode) root.get("objects");
	}

	private static ObjectNode child(ObjectNode parent, String key) {
		JsonNode n = parent.get(key);
		return n instanceof ObjectNode ? (ObjectNode) n : parent.putObject(key);
	}

	public void setProperty(String pageId, String key, String val) {
		child(pages(), pageId).put(key, val);
	}

	public void setProperty(String pageId, String objId, String key, String val) {
		child(child(objects(), pageId), objId).put(key, val);
	}

	public void removeProperty(String pageId, String key) {
		JsonNode page = pages().get(pageId);
		if (page instanceof ObjectNode) {
			((ObjectNode) page).remove(key);
		}
	}

	public void removeProperty(String pageId, String objId, String key) {
		JsonNode obj = objects().path(pageId).get(objId);
		if (obj instanceof ObjectNode) {
			((ObjectNode) obj).remove(key);
		}
	}

	public void setPropertyOnAllPages(Map<String, VisuObject> pages, String key, String val) {
		for (String pageId : pages.keySet()) {
			setProperty(pageId, key, val);
		}
	}

	public void setPropertyOnAllObjects(Map<String, VisuObject> pages, String key, String val) {
		for (VisuObject page : pages.values()) {
			for (VisuObject obj : page.getChildren()) {
				if (!obj.isPage()) {
					setProperty(page.getId(), obj.getId(), key, val);
				}
			}
		}
	}

	public void removePropertyOnAllPages(String key) {
		for (JsonNode page : pages()) {
			((ObjectNode) page).remove(key);
		}
	}

	public void removePropertyOnAllObjects(String key) {
		for (JsonNode page : objects()) {
			for (Iterator<JsonNode> it = page.elements(); it.hasNext();) {
				((ObjectNode) it.next()).remove(key);
			}
		}
	}

	public String toJson() {
		return root.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
