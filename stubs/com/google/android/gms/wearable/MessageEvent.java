/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

public class MessageEvent {
	private final String path;
	private final byte[] data;

	public MessageEvent(String path, byte[] data) {
		this.path = path;
		this.data = data;
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}
}
