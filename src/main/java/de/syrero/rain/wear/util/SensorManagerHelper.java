/*
 * Keeps one process-wide flag, set while a sensor listener is being unregistered, and gets the
 * SensorManager system service from a Context by a cast.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SensorManagerHelper {
	/**
	 * Set while a sensor listener is being unregistered.
	 */
	public static final AtomicBoolean UNREGISTERING = new AtomicBoolean(false);

	public static SensorManager getSensorManager(Context context) {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
}
