/*
 * Turns wear image loading on (true) or off (false) on a background thread and records the result
 * in mapView.wearConnected. When stopping, the loader is closed and the flag cleared even if
 * stopping fails.
 */
package de.syrero.rain.wear.osm;

import android.util.Log;

import de.syrero.rain.wear.WearLoader2.NoConnectionAvailableException2;
import de.syrero.rain.wear.util.ParallelAsyncTask;

class WearLoaderPower extends ParallelAsyncTask<Boolean, Void, Void> {

	final AnimatedMapView mapView;

	WearLoaderPower(AnimatedMapView mapView) {
		super();
		this.mapView = mapView;
	}

	@Override
	protected Void doInBackground(Boolean... power) {
		try {
			if (power[0]) {
				mapView.wearLoader.loadImageStart();
				mapView.wearConnected.set(true);
			} else {
				try {
					mapView.wearLoader.loadImageStop();
				} finally {
					mapView.wearLoader.close();
					mapView.wearConnected.set(false);
				}
			}
		} catch (NoConnectionAvailableException2 e) {
			Log.w("RainAlarm", "no wear connection available", e);
			// Only a failed start reports a load failure, passing MAX_LOAD_EXCEPTIONS, and it
			// still marks the view as connected. A failed stop has already cleared the flag in the
			// finally block.
			if (power[0]) {
				mapView.sendLoadHandler(0, AnimatedMapView.MAX_LOAD_EXCEPTIONS);
				mapView.wearConnected.set(true);
			}
		}
		return null;
	}

	@Override
	protected synchronized void onPostExecute(Void param) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
