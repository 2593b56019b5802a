/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gets what other devices send. Every created, not yet destroyed instance gets each message and
 * data change, on the sender's thread.
 */
public abstract class WearableListenerService extends Service {
	private static final List<WearableListenerService> LIVE = new CopyOnWriteArrayList<WearableListenerService>();

	public static void dispatchMessage(MessageEvent event) {
		for (WearableListenerService service : LIVE) {
			service.onMessageReceived(event);
		}
	}

	public static void dispatchDataChanged(DataEvent event) {
		for (WearableListenerService service : LIVE) {
			service.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LIVE.add(this);
	}

	@Override
	public void onDestroy() {
		LIVE.remove(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDataChanged(DataEventBuffer events) {
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onPeerConnected(Node peer) {
	}

	public void onPeerDisconnected(Node peer) {
	}
}
