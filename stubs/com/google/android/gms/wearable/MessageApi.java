/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageApi {
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "MessageApi");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Hands the message to the connected peer with that id, in the order sent, off the caller's
	 * thread. A message to an unknown node or from a closed client is dropped.
	 */
	public void sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
		final NodeApi.Peer peer = Wearable.NodeApi.findPeer(nodeId);
		if (peer != null && client.isConnected()) {
			sender.execute(() -> peer.onMessage(path, data));
		}
	}
}
