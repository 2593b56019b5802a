/*
 * Unregisters a sensor listener on a background thread. The parameters are the listener, the
 * sensor and an UnregisterTask2 that acts as a watchdog. The shared UNREGISTERING flag is raised
 * around the call, then the watchdog is cancelled once unregistering returns.
 */
package de.syrero.rain.wear.osm;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.util.Log;

import de.syrero.rain.wear.util.ParallelAsyncTask;
import de.syrero.rain.wear.util.SensorManagerHelper;

class UnregisterTask extends ParallelAsyncTask<Object, Void, Void> {

	final AnimatedMapView mapView;

	UnregisterTask(AnimatedMapView mapView) {
		super();
		this.mapView = mapView;
	}

	@Override
	protected Void doInBackground(Object... obj) {
		try {
			SensorManagerHelper.UNREGISTERING.set(true);
			mapView.sensorManager.unregisterListener(
					(SensorEventListener) obj[0], (Sensor) obj[1]);
		} catch (Throwable t) {
			Log.w("RainAlarm", "problem unregistering the sensor listener", t);
		}
		// Reset after the catch so the flag is cleared even when unregistering throws. The cancel
		// that follows interrupts the watchdog's sleep, and it then returns without cancelling
		// this task.
		SensorManagerHelper.UNREGISTERING.set(false);
		((UnregisterTask2) obj[2]).cancel(true);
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
