package de.syrero.rain.osm;

import android.app.Activity;

/**
 * The phone's start screen.
 */
public class Main extends Activity {

	/**
	 * Zoom levels of the phone's maps, ascending, one step apart.
	 */
	public static int[] zoomLevels = new int[] { 4, 5, 6, 7, 8, 9, 10, 11 };
}
