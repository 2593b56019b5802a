package de.syrero.rain.plus.config;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import de.syrero.rain.wear.WearConstants;

/**
 * Example, not run by mvn test: opens the radius and the sector screen with the tile server
 * stand-in and writes target/map-radius.png and target/map-sector.png. Run it with
 * mvn -q test -Dtest=MapScreensExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensExample extends MapScreens {

	@Test
	public void radius() throws Exception {
		MapRadius activity = MapScreens.open(MapRadius.class, 13.4F, 52.5F);
		write(MapScreens.waitForTiles(activity), "target/map-radius.png");
	}

	@Test
	public void sector() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(WearConstants.PREFERENCES_SECTOR_FROM, 300)
				.putInt(WearConstants.PREFERENCES_SECTOR_TO, 45).commit();
		MapSector activity = MapScreens.open(MapSector.class, 13.4F, 52.5F);
		write(MapScreens.waitForTiles(activity), "target/map-sector.png");
	}

	private static void write(Bitmap bitmap, String file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
