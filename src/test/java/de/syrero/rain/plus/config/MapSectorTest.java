/*
 * Tests the sector screen. A press at 350° and a move to 20° from the location must store the
 * sector 350 to 20. The drawn 75 km arc must then pass north of the location but not south, so the
 * sector wraps clockwise through 0°. The dark helper also serves MapRadiusTest.
 */
package de.syrero.rain.plus.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import de.syrero.rain.wear.WearConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSectorTest extends MapScreens {

	/**
	 * A dark pixel within reach of (x, y): the circle or sector, which is drawn black.
	 */
	static boolean dark(Bitmap bitmap, int x, int y, int reach) {
		for (int i = x - reach; i <= x + reach; i++) {
			for (int j = y - reach; j <= y + reach; j++) {
				int c = bitmap.getPixel(i, j);
				// Dark means red, green and blue sum below 250 of 765; the scan covers a square of
				// side 2·reach+1, so reach 0 tests one pixel.
				if (Color.red(c) + Color.green(c) + Color.blue(c) < 250) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aTouchSetsAndSavesTheSectorThroughNorth() throws Exception {
		MapSector activity = MapScreens.open(MapSector.class, MapRadiusTest.LONGITUDE,
				MapRadiusTest.LATITUDE);
		int[] own = activity.mapView.getPixelLocation();
		// Down at 350 degrees, then moved to 20 degrees, 120 pixels from the location.
		MapScreens.touch(activity, activity.container, MotionEvent.ACTION_DOWN, own[0] - 21, own[1] - 118);
		MapScreens.touch(activity, activity.container, MotionEvent.ACTION_MOVE, own[0] + 41, own[1] - 113);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(350, preferences.getInt(WearConstants.PREFERENCES_SECTOR_FROM, -1));
		assertEquals(20, preferences.getInt(WearConstants.PREFERENCES_SECTOR_TO, -1));

		// The 75 km arc runs through north, not through south.
		Bitmap window = MapScreens.waitForTiles(activity);
		int[] origin = new int[2];
		activity.container.getLocationInWindow(origin);
		int x = origin[0] + own[0] - activity.container.getScrollX();
		int y = origin[1] + own[1] - activity.container.getScrollY();
		// Uses the scale at index 7 of PIXEL_PER_KMS directly, so this holds only while the screen
		// opens at that map zoom.
		int radius = (int) Math.round(75 * WearConstants.PIXEL_PER_KMS[7]
				/ Math.cos(Math.toRadians(MapRadiusTest.LATITUDE)));
		assertTrue(dark(window, x, y - radius, 2));
		assertFalse(dark(window, x, y + radius, 2));
	}
}
