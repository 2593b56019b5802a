/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

public class DataEvent {
	public static final int TYPE_CHANGED = 1;
	public static final int TYPE_DELETED = 2;

	private final int type;
	private final DataItem item;

	public DataEvent(int type, DataItem item) {
		this.type = type;
		this.item = item;
	}

	public int getType() {
		return type;
	}

	public DataItem getDataItem() {
		return item;
	}
}
