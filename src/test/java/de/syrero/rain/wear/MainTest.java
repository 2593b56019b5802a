package de.syrero.rain.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import de.syrero.rain.wear.osm.AnimatedMapView;
import de.syrero.rain.wear.osm.Loading;

import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-notround-hdpi")
public class MainTest {
	Host host;
	ActivityController<Main> controller;
	Main main;

	@Before
	public void start() throws Exception {
		host = new Host().withWatchLocation();
	}

	@After
	public void stop() {
		// controller stays null in tests that never call open, such as the loading bar test; the
		// host is stopped in every case.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.stop();
	}

	void open() {
		controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
		main = controller.get();
	}

	@Test
	public void opensWithItsViewsAndTheMap() {
		open();

		assertNotNull(main.findViewById(R.id.time));
		assertNotNull(main.findViewById(R.id.zoom_plus));
		assertNotNull(main.findViewById(R.id.zoom_minus));
		assertNotNull(main.findViewById(R.id.animation));
		assertNotNull(main.findViewById(R.id.copyright));
		assertTrue(main.findViewById(R.id.loading) instanceof Loading);
		assertTrue(((LinearLayout) main.findViewById(R.id.map)).getChildAt(0) != null);
		assertTrue(main.map instanceof AnimatedMapView);
	}

	@Test
	public void asksThePhoneForTilesAndDrawsThem() throws Exception {
		open();
		// Waits for at least 20 served requests, then sleeps half a second and draws once more so
		// tiles that arrive late reach the picture.
		Bitmap screen = Host.settle(main, () -> host.server.served.get() >= 20);
		Thread.sleep(500);
		screen = Host.settle(main, () -> true);

		assertTrue(host.phone.received.contains("loadImageStart "));
		assertTrue(host.phone.received.contains("closeNotis -1"));
		int rain = 0;
		int base = 0;
		// Samples every fourth pixel both ways. Rain counts a blue byte above 0xc0 with red below
		// 0xb0. Base counts exact matches of two RGB values, alpha ignored.
		for (int x = 0; x < screen.getWidth(); x += 4) {
			for (int y = 0; y < screen.getHeight(); y += 4) {
				int pixel = screen.getPixel(x, y);
				if ((pixel & 0xff) > 0xc0 && (pixel >> 16 & 0xff) < 0xb0) {
					rain++;
				} else if ((pixel & 0xffffff) == 0xe8e4d0 || (pixel & 0xffffff) == 0xd4e6c8) {
					base++;
				}
			}
		}
		assertTrue("rain pixels " + rain, rain > 0);
		assertTrue("base map pixels " + base, base > 0);
	}

	@Test
	public void keepsTheCentreOverARotation() throws Exception {
		open();
		Host.settle(main, () -> main.center != null);
		// Shifts the scroll by 300 and -200 pixels so the centre differs from the start; the
		// recreated activity must report it within 0.01.
		main.frame.scrollBy(300, -200);
		double[] moved = main.getCenter();

		controller.recreate().windowFocusChanged(true);
		main = controller.get();
		Host.settle(main, () -> main.center != null);

		assertArrayEquals(moved, main.getCenter(), 0.01);
	}

	@Test
	public void zoomButtonsStepWithinZoomsAndStoreTheZoom() throws Exception {
		open();
		View plus = main.findViewById(R.id.zoom_plus);
		View minus = main.findViewById(R.id.zoom_minus);
		Host.settle(main, () -> plus.getVisibility() == View.VISIBLE);

		// Bounded by ZOOMS.length so it ends even if plus never hides; the top reached is one
		// below the last ZOOMS entry, and zoomF stores it.
		for (int i = 0; i < Main.ZOOMS.length && plus.getVisibility() == View.VISIBLE; i++) {
			plus.performClick();
			Host.settle(main, () -> true);
		}
		assertEquals(Main.ZOOMS[Main.ZOOMS.length - 1] - 1, (int) main.zoom);
		assertEquals(main.zoom, WearUtil.getPreferences(main).getFloat("zoomF", 0), 0);

		while (minus.getVisibility() == View.VISIBLE) {
			minus.performClick();
			Host.settle(main, () -> true);
		}
		// Going down only has to stay at or above the first ZOOMS entry; at the bottom, plus must
		// show again.
		assertTrue(main.zoom >= Main.ZOOMS[0]);
		assertEquals(main.zoom, WearUtil.getPreferences(main).getFloat("zoomF", 0), 0);
		assertEquals(View.VISIBLE, plus.getVisibility());
	}

	@Test
	public void animationButtonTogglesAndStoresTheAnimation() throws Exception {
		open();
		assertTrue(main.animationChecked);

		main.findViewById(R.id.animation).performClick();
		assertFalse(main.animationChecked);
		// Switching off is checked after settling, but switching on is checked right after the
		// click.
		Host.settle(main, () -> !main.map.isRunning());
		assertFalse(main.map.isRunning());
		assertFalse(WearUtil.getPreferences(main).getBoolean("animate", true));

		main.findViewById(R.id.animation).performClick();
		assertTrue(main.map.isRunning());
		assertTrue(WearUtil.getPreferences(main).getBoolean("animate", false));
	}

	@Test
	public void copyrightDialogNamesTheProviderOfTheVisibleArea() throws Exception {
		// As Main2 does off the main thread before it opens the map.
		Executors.newSingleThreadExecutor().submit(() -> {
			WearLoader2 loader = WearLoader2.getInstance(host.service.get());
			loader.getCopyrights();
			WearService2.waitForCopyrights();
			loader.close();
			return null;
		}).get();
		open();
		Host.settle(main, () -> main.copyrights.contains("Radar"));

		main.findViewById(R.id.copyright).performClick();
		String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The stored location lies in Europe, so only that area's provider may be named.
		assertTrue(message, message.contains("Europe"));
		assertFalse(message, message.contains("America"));
	}

	@Test
	public void repeatedLoadFailuresAskToRetryAndYesLoadsAgain() throws Exception {
		// With the server down nothing is served and the retry dialog shows load_exception. Yes
		// after recovery must bring requests and clear loadException.
		host.server.down = true;
		open();
		Host.settle(main, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getText(R.string.load_exception),
				Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals(0, host.server.served.get());

		host.server.down = false;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(main, () -> host.server.served.get() > 0);
		assertTrue(host.server.served.get() > 0);
		assertFalse(main.loadException);
	}

	@Test
	public void opensWithoutAStoredLocation() {
		// Clears every watch preference, including the location that withWatchLocation stored.
		WearUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		open();

		assertTrue(main.map instanceof AnimatedMapView);
	}

	@Test
	public void loadingBarIsWhiteBeforeAnyProgress() {
		Loading loading = new Loading(RuntimeEnvironment.getApplication());
		loading.layout(0, 0, 100, 4);
		Bitmap bar = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
		loading.draw(new Canvas(bar));

		// Samples the middle of a 100 by 4 bar drawn before any progress was set.
		assertEquals(Color.WHITE, bar.getPixel(50, 2));
	}

	@Test
	public void withoutAPhoneTheFailedRequestsAreNotLeftLoading() throws Exception {
		// With animation off and no phone, the failed requests must set loadException and leave
		// the map not loading.
		WearUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("animate", false).commit();
		host.phone.disconnect();
		open();
		Host.settle(main, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertTrue(main.loadException);
		assertFalse(main.map.isLoading());
	}
}
