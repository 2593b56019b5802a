package de.syrero.rain.wear.osm;

import de.syrero.rain.wear.util.ParallelAsyncTask;

// Cancels the given unregister task if it has not finished after a short wait.
class UnregisterTask2 extends ParallelAsyncTask<UnregisterTask, Void, Void> {

	final AnimatedMapView mapView;

	UnregisterTask2(AnimatedMapView mapView) {
		super();
		this.mapView = mapView;
	}

	@Override
	protected Void doInBackground(UnregisterTask... tasks) {
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			return null;
		}

		// cancel(true) interrupts the thread still stuck in unregisterListener.
		tasks[0].cancel(true);

		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
