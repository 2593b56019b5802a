/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

public class DataMapItem {
	private final DataMap map;

	private DataMapItem(DataMap map) {
		this.map = map;
	}

	public static DataMapItem fromDataItem(DataItem item) {
		return new DataMapItem(item.map);
	}

	public DataMap getDataMap() {
		return map;
	}
}
