/*
 * Stand-in for the host's event manager (host server API, not published): hands a sync event to a
 * node under the node's lock, as its inputs and tickers run.
 */
package com.cydalia.foxcore.base;

public class FoxEventManager {

	public void sendSyncEvent(FoxNode node, int id, Object load) {
		synchronized (node) {
			node.syncEvent(id, load);
		}
	}
}
