package de.syrero.rain.osm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.syrero.rain.core.util.LicenseChecker;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.rain.plus.MapView;
import de.syrero.rain.plus.R;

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

		TouchableLinearLayout holder = new TouchableLinearLayout(this);

		// The transparency percentage as alpha: 0 gives 255, 100 gives 0.
		MapView mapView = new MapView(this, LocationUtil.getLocation(this), new Handler(), 10, 1,
				1, preferences.getFloat("radiusNew", 75f), false, 0,
				255 - 255 * preferences.getInt("transparency", 35) / 100, false, zoomLevels[4],
				null, false, holder);

		holder.addView(mapView);
		setContentView(holder);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LicenseChecker.getInstance().release(this);
	}
}
