/*
 * Turns sensor events into the view's rotation and asks the view to redraw when that rotation
 * changes.
 */
package de.syrero.rain.wear.osm;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AnimatedMapView$SensorListener implements SensorEventListener {
    final AnimatedMapView								view;
    private boolean										firstTime;

    AnimatedMapView$SensorListener(AnimatedMapView view) {
        this.view = view;
        firstTime = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For example, a reading of 30 with view.orientation 0 gives 180 + 30 + 0 = 210.
        float orientation = 180 + event.values[0] + view.orientation;

        // The first event always applies. After that, changes below 1 are dropped: from a stored
        // 90.0, a new 90.6 is skipped while 91.2 is applied.
        if (firstTime || Math.abs(orientation - view.rotation) >= 1) {
            firstTime = false;

            view.rotation = orientation;

            view.sensorInvalidate();
        }
    }
}
