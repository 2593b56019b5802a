package de.syrero.rain.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's location for the maps.
 */
public class LocationUtil {

	/**
	 * Used when the device knows no location: a point in central Europe, { longitude, latitude }.
	 */
	private static final float[] FALLBACK = new float[] { 10.45F, 51.16F };

	/**
	 * The newest last known location of the enabled providers as { longitude, latitude }, or the
	 * fallback when there is none or it may not be read.
	 */
	public static float[] getLocation(Context context) {
		Location best = null;
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			try {
				for (String provider : manager.getProviders(true)) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null
							&& (best == null || location.getTime() > best.getTime())) {
						best = location;
					}
				}
			} catch (SecurityException e) {
				Log.w("RainAlarm", "no permission for the location", e);
			}
		}
		if (best == null) {
			return FALLBACK.clone();
		}
		return new float[] { (float) best.getLongitude(), (float) best.getLatitude() };
	}
}
