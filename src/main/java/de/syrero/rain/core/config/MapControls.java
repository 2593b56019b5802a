package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.syrero.rain.core.MapCallbacks;
import de.syrero.rain.core.MapOverlay;
import de.syrero.rain.core.util.ScaleGestureHelper;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.rain.plus.R;
import de.syrero.rain.wear.WearConstants;

/**
 * Screen, zoom, centring and settings of the radius map screen. The screen builds its map into
 * getLayout(); the radius that its touch listener sets is saved here.
 */
public class MapControls implements WearConstants {

	private static final String KEY_ZOOM = "zoom";

	/**
	 * The zoom shown first, the watch map's starting zoom, unless the levels lie all above it.
	 */
	private static final int DEFAULT_ZOOM = 7;

	private static final int DEFAULT_TRANSPARENCY = 35;

	/**
	 * Stored longitude and latitude when no location is known.
	 */
	private static final float NO_LOCATION = 360F;

	/**
	 * Delay before centring again while the map has not been laid out yet.
	 */
	private static final long CENTER_RETRY = 50;

	protected final Activity activity;
	protected final MapHost host;
	protected final MapCallbacks callbacks;
	protected MapOverlay overlay;

	private TouchableLinearLayout layout;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private ProgressBar progress;

	/**
	 * Index into the host's zoom levels.
	 */
	private int zoom = -1;
	private boolean centered = false;
	private boolean focused = false;

	/**
	 * The map reports arg1 of its arg2 visible tiles loaded (or given up); the bar shows that
	 * until all are.
	 */
	private final Handler loadHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					progress.setMax(msg.arg2);
					progress.setProgress(msg.arg1);
					progress.setVisibility(msg.arg1 < msg.arg2 ? View.VISIBLE : View.GONE);
					return true;
				}
			});

	private final Handler centerHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					center();
					return true;
				}
			});

	/**
	 * host is the activity that shows the map.
	 */
	public MapControls(MapHost host, MapCallbacks callbacks) {
		this.activity = (Activity) host;
		this.host = host;
		this.callbacks = callbacks;
	}

	/**
	 * Builds the screen: the map area with the zoom buttons at its bottom right and a load bar at
	 * its top. The zoom comes from the saved state, else the default.
	 */
	public void onCreate(Bundle savedInstanceState) {
		int[] zoomLevels = host.getZoomLevels();
		if (savedInstanceState != null) {
			zoom = savedInstanceState.getInt(KEY_ZOOM, -1);
		}
		if (zoom < 0 || zoom >= zoomLevels.length) {
			zoom = 0;
			while (zoom + 1 < zoomLevels.length && zoomLevels[zoom] < DEFAULT_ZOOM) {
				zoom++;
			}
		}

		FrameLayout root = new FrameLayout(activity);

		layout = new TouchableLinearLayout(activity);
		layout.setScaleGestureDetector(new ScaleGestureHelper(activity, callbacks));
		root.addView(layout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progress.setVisibility(View.GONE);
		root.addView(progress, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		zoomOutButton = createZoomButton(R.drawable.zoom_out, R.string.zoom_out, false);
		zoomInButton = createZoomButton(R.drawable.zoom_in, R.string.zoom_in, true);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(zoomOutButton);
		buttons.addView(zoomInButton);
		root.addView(buttons, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

		activity.setContentView(root);
	}

	private ImageButton createZoomButton(int image, int description, final boolean in) {
		ImageButton button = new ImageButton(activity);
		button.setImageResource(image);
		button.setContentDescription(activity.getText(description));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.zoomAtCenter(in);
			}
		});
		return button;
	}

	/**
	 * Creates the map with the stored location, radius and transparency at the current zoom.
	 */
	public void onResume() {
		SharedPreferences preferences = getPreferences();
		float[] location = new float[] {
				preferences.getFloat(PREFERENCES_LONGITUDE_ACTUAL, NO_LOCATION),
				preferences.getFloat(PREFERENCES_LATITUDE_ACTUAL, NO_LOCATION) };
		// Transparency in percent: 0 gives an opaque rain layer, 100 an invisible one.
		int transparency = preferences.getInt(PREFERENCES_TRANSPARENCY, DEFAULT_TRANSPARENCY);
		overlay = host.createMapView(location, loadHandler,
				preferences.getFloat(PREFERENCES_RADIUS_NEW, DEFAULT_RADIUS),
				255 - 255 * transparency / 100, host.getZoomLevels()[zoom]);
		callbacks.updateZoomButtons();
	}

	public void onPause() {
		centerHandler.removeMessages(0);
		recycleMap();
		progress.setVisibility(View.GONE);
	}

	public void onDestroy() {
		recycleMap();
	}

	private void recycleMap() {
		if (overlay != null) {
			overlay.recycle();
			overlay = null;
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_ZOOM, zoom);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		focused = hasFocus;
		if (hasFocus) {
			center();
		}
	}

	/**
	 * Before its first layout the map has no size and cannot be centred, so centring is tried
	 * again shortly while the window has the focus.
	 */
	private void center() {
		centerHandler.removeMessages(0);
		callbacks.centerOnLocation();
		if (!centered && focused) {
			centerHandler.sendEmptyMessageDelayed(0, CENTER_RETRY);
		}
	}

	/**
	 * Saves the radius in km that the touch listener set.
	 */
	public void saveRadius(float radius) {
		getPreferences().edit().putFloat(PREFERENCES_RADIUS_NEW, radius).apply();
	}

	protected SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * The map screens have no dialog of their own.
	 */
	public Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * The map screens have no menu of their own.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	public TouchableLinearLayout getLayout() {
		return layout;
	}

	public ImageButton getZoomInButton() {
		return zoomInButton;
	}

	public ImageButton getZoomOutButton() {
		return zoomOutButton;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public boolean isCentered() {
		return centered;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}
}
