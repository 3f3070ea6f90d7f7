/*
 * Stand-in for the host's FoxConfiguration (host server API, not published): the node descs the
 * bundles register, the nodes created from them, property changes from outside, and a version that
 * every change raises. Watchers (the console, tests) see every output and property a node sets.
 */
package com.cydalia.foxcore.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class FoxConfiguration {

	/** Told of every output event and every property a node sets. */
	public interface Watcher {
		void output(FoxNode node, String key, Map<String, Object> values);

		void property(FoxNode node, String key, Object value);
	}

	private final Map<String, Class<? extends FoxNode>> descs = Collections.synchronizedMap(new LinkedHashMap<String, Class<? extends FoxNode>>());
	private final Map<String, Object> descOwners = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final Map<String, FoxNode> nodes = Collections.synchronizedMap(new LinkedHashMap<String, FoxNode>());
	private final List<Watcher> watchers = new CopyOnWriteArrayList<Watcher>();
	private final AtomicLong version = new AtomicLong();

	public void registerNodeDesc(String name, Class<? extends FoxNode> nodeClass, Object owner) {
		descs.put(name, nodeClass);
		descOwners.put(name, owner);
	}

	public void unregisterNodeDescs(Object owner) {
		synchronized (descs) {
			for (String name : new ArrayList<String>(descs.keySet())) {
				if (descOwners.get(name) == owner) {
					descs.remove(name);
					descOwners.remove(name);
				}
			}
		}
	}

	public Map<String, Class<? extends FoxNode>> getNodeDescs() {
		synchronized (descs) {
			return new LinkedHashMap<String, Class<? extends FoxNode>>(descs);
		}
	}

	/** Creates a node with its stored properties (null for none), as a loaded configuration has them, then calls init. */
	public FoxNode createNode(String desc, String id, String name, String parentId, Map<String, Object> properties)
			throws ReflectiveOperationException {
		Class<? extends FoxNode> cls = descs.get(desc);
		if (cls == null) {
			throw new IllegalArgumentException("no node desc registered: " + desc);
		}
		if (nodes.containsKey(id)) {
			throw new IllegalArgumentException("node exists already: " + id);
		}
		FoxNode node = cls.getDeclaredConstructor().newInstance();
		node.id = id;
		node.name = name;
		node.descName = desc;
		node.parentId = parentId;
		nodes.put(id, node);
		changed();
		if (properties != null) {
			for (Map.Entry<String, Object> p : properties.entrySet()) {
				node.setProperty(p.getKey(), p.getValue());
			}
		}
		synchronized (node) {
			node.init();
		}
		return node;
	}

	public FoxNode getFoxNode(String id) {
		return id == null ? null : nodes.get(id);
	}

	public List<FoxNode> getFoxNodes() {
		synchronized (nodes) {
			return new ArrayList<FoxNode>(nodes.values());
		}
	}

	public List<FoxNode> getChildren(String parentId) {
		List<FoxNode> children = new ArrayList<FoxNode>();
		for (FoxNode n : getFoxNodes()) {
			if (parentId != null && parentId.equals(n.parentId)) {
				children.add(n);
			}
		}
		return children;
	}

	/** The SystemSettings node, or null when there is none. */
	public FoxNode getSystemNode() {
		for (FoxNode n : getFoxNodes()) {
			if ("SystemSettings".equals(n.descName)) {
				return n;
			}
		}
		return null;
	}

	/** A change from outside: stores the value, then calls the node's onProperty<Key> hook. */
	public void setPropertyValue(String id, String key, Object value, String sessionId) {
		FoxNode node = need(id);
		synchronized (node) {
			node.setProperty(key, value);
			node.callHook("onProperty", key, new FoxValue(value));
		}
	}

	/** An input event with its main value under "#" and its sub-values. */
	public void sendInput(String id, String key, Map<String, Object> values, String sessionId) {
		FoxNode node = need(id);
		FoxEvent event = new FoxEvent(key);
		event.setValues(values);
		FoxEventDesc ed = new FoxEventDesc(key, key);
		synchronized (node) {
			node.incomingEventMethod(event, ed, new FoxValue(values), sessionId);
		}
	}

	public Object sendSyncRequest(String id, int type, Object load) {
		FoxNode node = need(id);
		synchronized (node) {
			return node.syncRequest(type, load);
		}
	}

	public void renameNode(String id, String name) {
		FoxNode node = need(id);
		synchronized (node) {
			node.setName(name);
		}
		changed();
	}

	public void removeNode(String id) {
		FoxNode node = need(id);
		node.removeAllTickers();
		synchronized (node) {
			node.cleanup();
		}
		nodes.remove(id);
		FoxCoreService.getInstance().forget(node);
		changed();
	}

	public void removeAllNodes() {
		List<FoxNode> all = getFoxNodes();
		Collections.reverse(all);
		for (FoxNode n : all) {
			removeNode(n.id);
		}
	}

	private FoxNode need(String id) {
		FoxNode node = getFoxNode(id);
		if (node == null) {
			throw new IllegalArgumentException("no node: " + id);
		}
		return node;
	}

	public long getVersion() {
		return version.get();
	}

	void changed() {
		version.incrementAndGet();
	}

	public void addWatcher(Watcher w) {
		watchers.add(w);
	}

	void propertySet(FoxNode node, String key, Object value) {
		changed();
		for (Watcher w : watchers) {
			w.property(node, key, value);
		}
	}

	void outputSent(FoxNode node, String key, Map<String, Object> values) {
		for (Watcher w : watchers) {
			w.output(node, key, values);
		}
	}
}
