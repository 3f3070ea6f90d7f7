/*
 * Stand-in for the host's FoxCoreService (host server API, not published): the one entry to the
 * host's managers, its startup and shutdown listeners, the core's identity, saving and exporting
 * the configuration, and multi-core registration.
 */
package com.cydalia.foxcore.base;

import com.cydalia.foxcore.listeners.IFoxServerBeforeShutdown;
import com.cydalia.foxcore.listeners.IFoxServerStartedComplete;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxCoreService {

	private static final Logger LOG = LoggerFactory.getLogger(FoxCoreService.class);

	/** The stand-in's fixed serial number; a real core reads it from its device. */
	public static final String CORE_SERIAL = "STANDIN-0001";

	private static final FoxCoreService INSTANCE = new FoxCoreService();

	private final FoxConfiguration configuration = new FoxConfiguration();
	private final FoxEventManager eventManager = new FoxEventManager();
	private final FoxConnManager connManager = new FoxConnManager();
	private final FoxCalManager calManager = new FoxCalManager();
	private final FoxMsgManager msgManager = new FoxMsgManager();
	private final ScheduledExecutorService tickPool = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "fox-ticker");
		t.setDaemon(true);
		return t;
	});
	private final List<IFoxServerStartedComplete> startedListeners = new CopyOnWriteArrayList<IFoxServerStartedComplete>();
	private final List<IFoxServerBeforeShutdown> shutdownListeners = new CopyOnWriteArrayList<IFoxServerBeforeShutdown>();
	private final Map<FoxNode, MultiCore> multiCores = new ConcurrentHashMap<FoxNode, MultiCore>();
	private final long startedTimeStamp = System.currentTimeMillis();
	private volatile boolean startedComplete;
	private volatile String coreId;
	private volatile String publicHost;

	/** A registration of a link to another core. */
	public static class MultiCore {
		public final String localId;
		public final String coreId;
		public final String host;
		public final int port;
		public final long retryInterval;

		MultiCore(String localId, String coreId, String host, int port, long retryInterval) {
			this.localId = localId;
			this.coreId = coreId;
			this.host = host;
			this.port = port;
			this.retryInterval = retryInterval;
		}
	}

	public static FoxCoreService getInstance() {
		return INSTANCE;
	}

	public FoxConfiguration getFoxConfiguration() {
		return configuration;
	}

	public FoxEventManager getEventManager() {
		return eventManager;
	}

	public FoxConnManager getConnManager() {
		return connManager;
	}

	public FoxCalManager getCalManager() {
		return calManager;
	}

	public FoxMsgManager getMsgManager() {
		return msgManager;
	}

	ScheduledExecutorService getTickPool() {
		return tickPool;
	}

	/** Runs a call to a listener under its lock when it is a node, as the node's own events run. */
	static void call(Object listener, Runnable r) {
		if (listener instanceof FoxNode) {
			synchronized (listener) {
				r.run();
			}
		} else {
			r.run();
		}
	}

	// ===== startup and shutdown =====

	public void informMeWhenStartedComplete(IFoxServerStartedComplete listener) {
		if (startedComplete) {
			call(listener, listener::startedComplete);
		} else {
			startedListeners.add(listener);
		}
	}

	public boolean isStartedComplete() {
		return startedComplete;
	}

	public void setStartedComplete() {
		startedComplete = true;
		for (IFoxServerStartedComplete l : startedListeners) {
			startedListeners.remove(l);
			call(l, l::startedComplete);
		}
	}

	public void informMeBeforeShutdown(IFoxServerBeforeShutdown listener) {
		shutdownListeners.add(listener);
	}

	public void shutdown(boolean reboot) {
		for (IFoxServerBeforeShutdown l : shutdownListeners) {
			call(l, reboot ? l::beforeReboot : l::beforeShutdown);
		}
	}

	/** Drops what a removed node left registered. */
	void forget(FoxNode node) {
		startedListeners.remove(node);
		shutdownListeners.remove(node);
	}

	public long getStartedTimeStamp() {
		return startedTimeStamp;
	}

	// ===== identity =====

	public String getCoreId() {
		return coreId;
	}

	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}

	public String getPublicHost() {
		return publicHost;
	}

	public void setPublicHost(String publicHost) {
		this.publicHost = publicHost;
	}

	public String getCoreSerial() {
		return CORE_SERIAL;
	}

	// ===== configuration file =====

	/** The file the configuration is saved to: system property foxcore.config, else foxcore-config.json. */
	public static String getConfigFile() {
		return System.getProperty("foxcore.config", "foxcore-config.json");
	}

	public void saveConfigToFile(String fileName) {
		String file = fileName != null ? fileName : getConfigFile();
		try {
			Files.write(Paths.get(file), getExportData(null));
			LOG.info("configuration saved to {}", file);
		} catch (IOException e) {
			LOG.error("configuration not saved to {}", file, e);
		}
	}

	/** Every node with its desc, name, parent and properties, as JSON. */
	public byte[] getExportData(Map<String, Object> options) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ArrayNode list = root.putArray("nodes");
		for (FoxNode n : configuration.getFoxNodes()) {
			ObjectNode o = list.addObject();
			o.put("id", n.getId());
			o.put("desc", n.getDescName());
			o.put("name", n.getName());
			o.put("parent", n.getParentId());
			o.set("properties", mapper.valueToTree(n.getProperties()));
		}
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ===== multi-core =====

	/**
	 * The link to another core is not rebuilt: the registration is kept and the node is told by
	 * sync events (1 state, 2 message) whether host:port takes a TCP connection.
	 */
	public void registerMultiCore(FoxNode node, String localId, String coreId, String host, int port, long retryInterval) {
		MultiCore mc = new MultiCore(localId, coreId, host, port, retryInterval);
		multiCores.put(node, mc);
		eventManager.sendSyncEvent(node, 1, 2);
		Thread t = new Thread(() -> {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 3000);
				if (multiCores.get(node) == mc) {
					eventManager.sendSyncEvent(node, 1, 3);
					eventManager.sendSyncEvent(node, 2, "connected to " + host + ":" + port);
				}
			} catch (IOException | IllegalArgumentException e) {
				if (multiCores.get(node) == mc) {
					eventManager.sendSyncEvent(node, 1, 5);
					eventManager.sendSyncEvent(node, 2, "Error: " + e.getMessage());
				}
			}
		}, "multicore-" + node.getId());
		t.setDaemon(true);
		t.start();
	}

	public void unregisterMultiCore(FoxNode node) {
		if (multiCores.remove(node) != null) {
			eventManager.sendSyncEvent(node, 1, 1);
		}
	}

	public MultiCore getMultiCore(FoxNode node) {
		return multiCores.get(node);
	}
}
