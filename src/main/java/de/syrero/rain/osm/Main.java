package de.syrero.rain.osm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.syrero.rain.core.util.LicenseChecker;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.rain.plus.MapView;
import de.syrero.rain.plus.R;
import de.syrero.rain.wear.WearConstants;

/**
 * The phone's start screen. It checks the licence off the UI thread. Licensed, it shows the rain
 * map around the stored location; otherwise it says that the app is not licensed and ends.
 */
public class Main extends Activity {

	/**
	 * Zoom levels of the phone's maps, ascending, one step apart.
	 */
	public static int[] zoomLevels = new int[] { 4, 5, 6, 7, 8, 9, 10, 11 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = getApplicationContext();

		new Thread() {
			@Override
			public void run() {
				final int result = LicenseChecker.getInstance().check(context);

				runOnUiThread(new Runnable() {
					public void run() {
						onLicenseChecked(result);
					}
				});
			}
		}.start();
	}

	void onLicenseChecked(int result) {
		if (isFinishing() || isDestroyed())
			return;

		if (result == 1) {
			showMap();
			return;
		}

		// 0 is the server's refusal; any other code is a failed check and is shown.
		String message = result == 0 ? getString(R.string.not_licensed) : getString(
				R.string.not_licensed_code, result);

		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}

	private void showMap() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The text stays on the holder; the container under it scrolls the map.
		final TouchableLinearLayout holder = new TouchableLinearLayout(this);
		final FrameLayout container = new FrameLayout(this);

		// The stored location, 360 for none; the map view then takes the device's.
		float[] location = new float[] {
				preferences.getFloat(WearConstants.PREFERENCES_LONGITUDE_ACTUAL, 360F),
				preferences.getFloat(WearConstants.PREFERENCES_LATITUDE_ACTUAL, 360F) };

		// The transparency percentage as alpha: 0 gives 255, 100 gives 0.
		final MapView mapView = new MapView(this, location, new Handler(), 10, 1, 1,
				preferences.getFloat("radiusNew", WearConstants.DEFAULT_RADIUS), false, 0,
				255 - 255 * preferences.getInt("transparency", 35) / 100, false, zoomLevels[4],
				null, false, holder);

		container.addView(mapView);
		holder.addView(container, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(holder);

		// Once laid out, the location is scrolled to the middle, clamped to the map.
		holder.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						if (holder.getWidth() == 0)
							return;
						holder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						int[] pixels = mapView.getPixelLocation();
						container.scrollTo(
								center(pixels[0], holder.getWidth(), mapView.getWidth()),
								center(pixels[1], holder.getHeight(), mapView.getHeight()));
					}
				});
	}

	/**
	 * The scroll that puts pixel in the middle of the window, clamped to the image, as the map
	 * screens centre.
	 */
	private static int center(int pixel, int window, int image) {
		window = Math.min(window, image);
		return Math.max(0, Math.min(pixel - window / 2, image - window));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LicenseChecker.getInstance().release(this);
	}
}
