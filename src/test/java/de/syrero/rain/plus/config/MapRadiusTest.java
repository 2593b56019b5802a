/*
 * Tests the radius screen with native drawing. It opens centred on the stored location with a
 * circle of the default radius. A touch stores a new radius and redraws the circle. The zoom
 * buttons keep the centre and stop at the first and last level. Circle sizes are measured in the
 * window's drawing against the mercator scale.
 */
package de.syrero.rain.plus.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import de.syrero.rain.osm.Main;
import de.syrero.rain.wear.WearConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRadiusTest extends MapScreens {

	static final float LONGITUDE = 13.4F;
	static final float LATITUDE = 52.5F;

	/**
	 * Map pixels per km on the ground at LATITUDE, by the mercator scale.
	 */
	static double pixelsPerKm(MapRadius activity) {
		// Main.zoomLevels turns the screen's zoom index into a map zoom, which indexes
		// PIXEL_PER_KMS. Dividing by cos 52.5° ≈ 0.609 makes each km about 1.64 times the
		// equator's pixels.
		int zoom = Main.zoomLevels[activity.controls.getZoom()];
		return WearConstants.PIXEL_PER_KMS[zoom] / Math.cos(Math.toRadians(LATITUDE));
	}

	/**
	 * Pixels from the location to the first dark pixel on its right in the window's drawing.
	 */
	static int circleDistance(MapRadius activity, Bitmap window) {
		int[] own = activity.mapView.getPixelLocation();
		int[] origin = new int[2];
		activity.container.getLocationInWindow(origin);
		// Map pixels become window pixels by adding the container's window offset and subtracting
		// its scroll.
		int x = origin[0] + own[0] - activity.container.getScrollX();
		int y = origin[1] + own[1] - activity.container.getScrollY();
		// Starts 2 pixels out so the location's own pixels are not tested; returns -1 when no dark
		// pixel lies to the right inside the window.
		for (int d = 2; x + d < window.getWidth(); d++) {
			if (MapSectorTest.dark(window, x + d, y, 0)) {
				return d;
			}
		}
		return -1;
	}

	@Test
	public void opensCentredWithTheCircleAndATouchSetsAndSavesTheRadius() throws Exception {
		MapRadius activity = MapScreens.open(MapRadius.class, LONGITUDE, LATITUDE);
		Bitmap window = MapScreens.waitForTiles(activity);

		assertTrue(activity.controls.isCentered());
		assertCentre(activity, 1);
		// The stored default radius, 75 km.
		assertEquals(75 * pixelsPerKm(activity), circleDistance(activity, window), 2);

		int[] own = activity.mapView.getPixelLocation();
		// A press 150 map pixels east of the location. The listener turns that distance into whole
		// km, so the stored radius can miss 150 / pixelsPerKm by about one km, hence the tolerance
		// of 1.5.
		MapScreens.touch(activity, activity.container, MotionEvent.ACTION_DOWN, own[0] + 150, own[1]);
		float radius = PreferenceManager.getDefaultSharedPreferences(activity)
				.getFloat(WearConstants.PREFERENCES_RADIUS_NEW, -1);
		assertEquals(150 / pixelsPerKm(activity), radius, 1.5);
		assertEquals(150, circleDistance(activity, MapScreens.draw(activity)), 2);
	}

	@Test
	public void zoomKeepsTheCentreAndStopsAtTheEnds() {
		MapRadius activity = MapScreens.open(MapRadius.class, LONGITUDE, LATITUDE);
		View in = activity.controls.getZoomInButton();
		View out = activity.controls.getZoomOutButton();
		int last = Main.zoomLevels.length - 1;
		int zoom = activity.controls.getZoom();

		click(in);
		assertEquals(zoom + 1, activity.controls.getZoom());
		assertEquals(View.VISIBLE, activity.mapView.getVisibility());
		assertCentre(activity, 3);
		click(out);
		assertEquals(zoom, activity.controls.getZoom());
		assertCentre(activity, 3);

		while (in.isEnabled()) {
			click(in);
		}
		assertEquals(last, activity.controls.getZoom());
		int scrollX = activity.container.getScrollX();
		click(in);
		assertEquals(last, activity.controls.getZoom());
		assertEquals(scrollX, activity.container.getScrollX());

		while (out.isEnabled()) {
			click(out);
		}
		assertEquals(0, activity.controls.getZoom());
		assertCentre(activity, 3);
		click(out);
		assertEquals(0, activity.controls.getZoom());
		assertTrue(in.isEnabled());
	}

	private static void click(View button) {
		button.performClick();
		MapScreens.idle();
	}

	private static void assertCentre(MapRadius activity, int delta) {
		int[] location = activity.mapView.toPixels(new float[] { LONGITUDE, LATITUDE });
		assertEquals(location[0], activity.container.getScrollX() + activity.container.getWidth() / 2, delta);
		assertEquals(location[1], activity.container.getScrollY() + activity.container.getHeight() / 2, delta);
	}
}
