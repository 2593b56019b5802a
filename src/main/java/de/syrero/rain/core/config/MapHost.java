package de.syrero.rain.core.config;

import android.os.Handler;

import de.syrero.rain.core.MapOverlay;

/**
 * The activity that shows a map for MapControls.
 */
public interface MapHost {

	/**
	 * Creates the map at location { longitude, latitude } with the radius in km, the rain layer's
	 * alpha and the zoom, shows it and returns it. handler gets the map's load progress.
	 */
	MapOverlay createMapView(float[] location, Handler handler, float radius,
			int mapLayerAlpha, int preferredZoom);

	/**
	 * The zoom values, ascending. MapControls keeps an index into them.
	 */
	int[] getZoomLevels();
}
