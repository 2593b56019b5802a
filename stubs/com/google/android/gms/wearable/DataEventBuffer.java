/*
 * Stand-in for Google Play services (the wearable data layer), which no registry serves: only the
 * members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
	private final List<DataEvent> events;

	public DataEventBuffer(List<DataEvent> events) {
		this.events = events;
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}
}
