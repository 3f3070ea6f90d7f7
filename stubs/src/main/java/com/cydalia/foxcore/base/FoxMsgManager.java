/*
 * Stand-in for the host's message manager (host server API, not published): keeps the system
 * messages, writes them to the log when asked, and tells the listeners of each new, confirmed and
 * deleted message.
 */
package com.cydalia.foxcore.base;

import com.cydalia.foxcore.listeners.IFoxMessageListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxMsgManager {

	private static final Logger LOG = LoggerFactory.getLogger(FoxMsgManager.class);

	private final Map<Integer, FoxMessage> messages = new LinkedHashMap<Integer, FoxMessage>();
	private final List<IFoxMessageListener> listeners = new CopyOnWriteArrayList<IFoxMessageListener>();
	private int lastId = 0;

	public FoxMessage createMessage(String text, long duration, int severity, boolean needack, boolean syslog, String nodeId) {
		FoxMessage msg;
		synchronized (messages) {
			msg = new FoxMessage(++lastId, text, System.currentTimeMillis(), duration, severity, needack, nodeId);
			messages.put(msg.getId(), msg);
		}
		if (syslog) {
			LOG.info("message {} (severity {}) from {}: {}", msg.getId(), severity, nodeId, text);
		}
		String nodeName = nameOf(nodeId);
		tell(l -> l.messageAdded(msg.getId(), msg.getTimestamp(), severity, text, needack, duration, nodeId, nodeName));
		return msg;
	}

	private void tell(Consumer<IFoxMessageListener> call) {
		for (IFoxMessageListener l : listeners) {
			call.accept(l);
		}
	}

	private static String nameOf(String nodeId) {
		FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
		return node != null ? node.getName() : null;
	}

	public FoxMessage getMessage(int id) {
		synchronized (messages) {
			return messages.get(id);
		}
	}

	public void confirmMessage(int id, String userId) {
		FoxMessage msg = getMessage(id);
		if (msg == null) {
			return;
		}
		long ts = System.currentTimeMillis();
		msg.confirm(ts, userId);
		String userName = nameOf(userId);
		tell(l -> l.messageConfirmed(id, ts, userId, userName));
	}

	public void deleteMessage(int id, String userId) {
		synchronized (messages) {
			if (messages.remove(id) == null) {
				return;
			}
		}
		long ts = System.currentTimeMillis();
		String userName = nameOf(userId);
		tell(l -> l.messageDeleted(id, ts, userId, userName));
	}

	/** The newest n messages, newest first. */
	public List<FoxMessage> getLastMessages(int n) {
		List<FoxMessage> last = new ArrayList<FoxMessage>();
		synchronized (messages) {
			List<FoxMessage> all = new ArrayList<FoxMessage>(messages.values());
			for (int i = all.size() - 1; i >= 0 && last.size() < n; i--) {
				last.add(all.get(i));
			}
		}
		return last;
	}

	public int getNumMessages() {
		synchronized (messages) {
			return messages.size();
		}
	}

	public void addMessageListener(IFoxMessageListener listener) {
		listeners.add(listener);
	}

	public void removeMessageListener(IFoxMessageListener listener) {
		listeners.remove(listener);
	}
}
