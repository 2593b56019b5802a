/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item: its path and its map. */
public class DataItem {
	private final Uri uri;
	final DataMap map;

	public DataItem(String path, DataMap map) {
		this.uri = new Uri.Builder().scheme("wear").path(path).build();
		this.map = map;
	}

	public Uri getUri() {
		return uri;
	}
}
