/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The devices this one is connected to: the peers that have connected themselves. */
public class NodeApi {
	private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();

	/** Another device: it is sent the messages addressed to its id. */
	public interface Peer extends Node {
		void onMessage(String path, byte[] data);
	}

	public void connectPeer(Peer peer) {
		peers.add(peer);
	}

	public void disconnectPeer(Peer peer) {
		peers.remove(peer);
	}

	Peer findPeer(String id) {
		for (Peer peer : peers) {
			if (peer.getId().equals(id)) {
				return peer;
			}
		}
		return null;
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		List<Node> nodes = new ArrayList<Node>();
		if (client.isConnected()) {
			nodes.addAll(peers);
		}
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(nodes));
	}

	public static class GetConnectedNodesResult {
		private final List<Node> nodes;

		GetConnectedNodesResult(List<Node> nodes) {
			this.nodes = nodes;
		}

		public List<Node> getNodes() {
			return nodes;
		}
	}
}
