package de.syrero.rain.wear;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import de.syrero.rain.wear.osm.AnimatedMapView;
import de.syrero.rain.wear.osm.Loading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void opensWithItsViewsAndTheMap() {
		WearUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("longitude_actual", 13.4f).putFloat("latitude_actual", 52.5f).commit();

		Main main = Robolectric.setupActivity(Main.class);

		assertNotNull(main.findViewById(R.id.time));
		assertNotNull(main.findViewById(R.id.zoom_plus));
		assertNotNull(main.findViewById(R.id.zoom_minus));
		assertNotNull(main.findViewById(R.id.animation));
		assertNotNull(main.findViewById(R.id.copyright));
		assertTrue(main.findViewById(R.id.loading) instanceof Loading);
		LinearLayout holder = (LinearLayout) main.findViewById(R.id.map);
		assertNotNull(main.map);
		assertTrue(main.map instanceof AnimatedMapView);
		assertNotNull(holder.getChildAt(0));
	}
}
