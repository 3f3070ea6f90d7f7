/*
 * Stand-in for the host's VisuSessionManager (host server API, not published): visu sessions,
 * opened for a User node whose user and pwd properties match.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VisuSessionManager {

	private static final VisuSessionManager INSTANCE = new VisuSessionManager();

	private final Map<String, VisuLoginData> sessions = new ConcurrentHashMap<String, VisuLoginData>();

	public static VisuSessionManager getInstance() {
		return INSTANCE;
	}

	/** A new session id, or null when no User node has that user and password. */
	public String login(String user, String pwd) {
		for (FoxNode n : FoxCoreService.getInstance().getFoxConfiguration().getFoxNodes()) {
			if ("User".equals(n.getDescName()) && n.getProperty("user").asString().equals(user)
					&& n.getProperty("pwd").asString().equals(pwd)) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, new VisuLoginData(n));
				return sessionId;
			}
		}
		return null;
	}

	public VisuLoginData getLoginData(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}
}
