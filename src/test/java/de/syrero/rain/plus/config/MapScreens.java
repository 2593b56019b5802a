package de.syrero.rain.plus.config;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.wear.WearConstants;
import standin.TileServer;

/**
 * Opens the map screens under Robolectric, waits for their tiles, draws and touches them. A test
 * that extends it has the tile server stand-in running.
 */
abstract class MapScreens {

	private TileServer server;

	@Before
	public void startTileServer() throws IOException {
		server = new TileServer().proxy();
	}

	@After
	public void stopTileServer() {
		server.stop();
	}

	/**
	 * Stores the location that the phone keeps, then opens the screen and gives it the focus.
	 */
	static <T extends Activity> T open(Class<T> screen, float longitude, float latitude) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(WearConstants.PREFERENCES_LONGITUDE_ACTUAL, longitude)
				.putFloat(WearConstants.PREFERENCES_LATITUDE_ACTUAL, latitude).commit();
		T activity = Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the window until the load bar says that all visible tiles are there, and returns the
	 * last drawing.
	 */
	static Bitmap waitForTiles(Activity activity) throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		ProgressBar progress = find(decor, ProgressBar.class);
		for (int i = 0; i < 500; i++) {
			Bitmap bitmap = draw(activity);
			if (progress.getMax() > 0 && progress.getProgress() == progress.getMax()) {
				return bitmap;
			}
			Thread.sleep(20);
			idle();
		}
		throw new AssertionError("tiles not loaded");
	}

	static Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sends a touch at a pixel of the whole map through the window.
	 */
	static void touch(Activity activity, View container, int action, int mapX, int mapY) {
		int[] origin = new int[2];
		container.getLocationInWindow(origin);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action,
				origin[0] + mapX - container.getScrollX(), origin[1] + mapY - container.getScrollY(), 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
}
