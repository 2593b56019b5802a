/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	public void putAsset(String key, Asset asset) {
		entries.put(key, asset);
	}

	public void putString(String key, String value) {
		entries.put(key, value);
	}

	public Set<String> keySet() {
		return entries.keySet();
	}

	public Object get(String key) {
		return entries.get(key);
	}

	public String getString(String key) {
		return (String) entries.get(key);
	}
}
