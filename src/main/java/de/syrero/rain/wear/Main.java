/*
 * An Android activity shows an animated radar map inside a FrameLayout that is scrolled by hand,
 * and offers zoom buttons, gestures, an animation toggle and a queue of dialogs. The map view is
 * built anew by init on each resume and recycled on each pause, so every member that touches map
 * checks it for null. Loading progress, timestamps and scroll positions come back through Handler
 * callbacks, which apply them to the views on the thread that owns those Handlers. Dialogs are
 * kept in a list and shown one at a time, only while the window has focus. The last visible centre
 * is kept across pause, resume and saved state, so the map can scroll back to it.
 */
package de.syrero.rain.wear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import de.syrero.mutil.MMath;
import de.syrero.rain.wear.osm.AnimatedMapView;
import de.syrero.rain.wear.osm.Loading;
import de.syrero.rain.wear.util.CloseNotis;
import de.syrero.rain.wear.util.ParallelAsyncTask;
import de.syrero.rain.wear.util.RemotePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Main extends Activity implements CopyrightSetter, WearConstants {

	/**
	 * Shows the refreshing progress dialog before the work starts, calls map.refreshCertainly in
	 * the background if a map exists, and ends the dialog when the work completes.
	 */
	class ClearCacheTask extends ParallelAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			if (map != null) {

				map.refreshCertainly();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			endDialog(DIALOG_REFRESHING);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showSingletonDialog(DIALOG_REFRESHING);
		}

		/**
		 * Lets onPause end the refreshing dialog directly after it has cancelled this task.
		 */
		protected void endRefreshingDialog() {

			endDialog(DIALOG_REFRESHING);
		}
	}

	private static final int DIALOG_REFRESHING = 234;

	/**
	 * Dialog constants.
	 **/
	private static final int DIALOG_COPYRIGHT = 235;
	/**
	 * These ids are the keys stored in the dialogs queue and switched on in onCreateDialog.
	 */
	private static final int DIALOG_LOAD_EXCEPTION = 8;
	private static final int DIALOG_OUT_OF_MEMORY = 18;

	/**
	 * Keys for the Handler objects.
	 **/
	public static final String KEY_MAX_LOADING = "maxLoading";
	public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
	public static final String KEY_ROUND = "round";

	/**
	 * Zoom levels 3 to 12. The zoom-in checks require zoom + 1 below the last entry, so 11 is the
	 * highest level the buttons and double-tap can reach, and 3 is the lowest.
	 */
	public static final int[] ZOOMS = new int[] { 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12 };

	protected static final int sdk = WearUtil.getSdk();

	private LinearLayout mapHolder = null;

	/**
	 * Set from the display metrics in onCreate and passed to each new map view.
	 */
	float density = 0;
	int orientation;

	SharedPreferences.Editor editor;

	Scroller scroller;

	FrameLayout frame = null;

	GestureDetector gestureDetector;

	AnimatedMapView map = null;

	/**
	 * Runs on the thread that created the activity. Each message carries a fling position in arg1
	 * and arg2, which is applied to the frame before the map redraws.
	 */
	Handler scrollerHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			frame.scrollTo(msg.arg1, msg.arg2);

			map.invalidate();

			return true;
		}
	});

	/**
	 * Calls center(false) again from the message queue, so a centring attempt that failed is
	 * retried after the views have had a chance to lay out.
	 */
	private Handler centerHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			center(false);

			return true;
		}
	});

	/**
	 * Runs on its own thread, started by onFling. It steps the Scroller and hands each position to
	 * scrollerHandler, because the views must be changed on the thread that owns them. The loop
	 * ends when the fling completes, when onDown forces the Scroller to finish, or on interrupt.
	 */
	Runnable scrollerR = new Runnable() {
		@Override
		public void run() {

			while (scroller.computeScrollOffset()) {

				// Sent to the front of the queue so that fling steps are not held up by other
				// pending messages.
				scrollerHandler.sendMessageAtFrontOfQueue(scrollerHandler
						.obtainMessage(0, scroller.getCurrX(), scroller
								.getCurrY()));

				try {
					// About one step every 10 ms, which is at most 100 scroll updates per second.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};

	private RemotePreferences remotePreferences;
	private SharedPreferences globalPreferences;

	private int animationLength;

	/**
	 * Set from the intent extra and used by only one init call, which clears it after reading.
	 */
	private boolean fromNotification = false;

	/**
	 * Whether a load error occurred.
	 **/
	boolean loadException = false;

	TextView time = null;
	ImageButton zoomInB;
	ImageButton zoomOutB;

	Handler zoomHandler = new Handler();

	/**
	 * These flags are set by a long press and cleared on touch up or cancel. They keep
	 * zoomHandlerR repeating.
	 */
	boolean zoomLong_plus;

	boolean zoomLong_minus;

	/**
	 * While a long press lasts, zooms one level every 750 ms. It stops once checkZoomButtons hides
	 * the pressed button at the zoom limit, and the button is then unpressed by hand because it no
	 * longer receives the release.
	 */
	Runnable zoomHandlerR = new Runnable() {

		@Override
		public void run() {

			if (zoomLong_plus) {

				if (zoomInB.getVisibility() == View.GONE) {

					zoomInB.setPressed(false);
					zoomLong_plus = false;

				} else {

					onZoom(true);
					zoomHandler.postDelayed(this, 750);
				}

			} else if (zoomLong_minus) {

				if (zoomOutB.getVisibility() == View.GONE) {
					zoomOutB.setPressed(false);
					zoomLong_minus = false;

				} else {
					onZoom(false);
					zoomHandler.postDelayed(this, 750);
				}
			}
		}
	};

	private ImageButton animationB;

	/**
	 * Mirrors the animation button image and the "animate" preference written by toggleAnimation
	 * and the out-of-memory branch.
	 */
	boolean animationChecked = true;

	private ImageButton copyrightB;

	/**
	 * Set only when onCreate restarts the refresh that onSaveInstanceState recorded as unfinished.
	 */
	ClearCacheTask clearCache = null;

	/**
	 * The current location (or 2x360 if not set).
	 **/
	private float[] currentLocation = null;

	/**
	 * The current zoom level.
	 **/
	float zoom = 8;

	/**
	 * True once center has scrolled the frame exactly to the wanted position. While it is true,
	 * center does nothing more, and getCenter accepts a scroll of 0,0 as a real position.
	 */
	private boolean centered = false;

	private Object centeredLock = new Object();

	/**
	 * The loading progress indicator.
	 **/
	Loading loading;

	/**
	 * Created and acquired in onResume. It is released after two minutes, when loading finishes or
	 * fails, or in onPause.
	 */
	PowerManager.WakeLock wakeLock = null;

	Runnable wakeLockRelease = new Runnable() {

		@Override
		public void run() {

			releaseWakeLock();
		}
	};

	/**
	 * -1 means no widget id came with the launching intent. The value is passed to CloseNotis on
	 * every resume.
	 */
	int widgetId = -1;

	/**
	 * Handles the scroll that follows a zoom. The message what field holds the old zoom level.
	 */
	private Handler scrollHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			int x = msg.arg1;
			int y = msg.arg2;

			// If the zoom did not change, for example because a zoom limit was reached, the
			// current scroll is kept.
			if (msg.what != zoom) {

				frame.scrollTo(x, y);
				map.invalidate();
			}

			// Shows again the map that onZoom hid while it changed level, so the scroll and the
			// new level appear together.
			if (map != null) {
				map.setVisibility(View.VISIBLE);
			}

			return true;
		}
	});

	String currentTime = null;

	Object currentTimeSync = new Object();

	/**
	 * A FIFO of dialog ids. Only the head is shown, and each id appears at most once. Every access
	 * is synchronized on the list.
	 */
	private List dialogs = new ArrayList(1);

	/**
	 * The dialog id now on screen, or -1 if none is. It lets onWindowFocusChanged tell whether the
	 * queue head still has to be shown.
	 */
	private int currentDialog = -1;

	/**
	 * Filled by setCentered(true) with the map coordinates reached by that centring.
	 */
	double[] center = null;

	/**
	 * The number of image loads still pending. Load messages change it by their what value, and it
	 * is reset whenever the map is recycled or rebuilt.
	 */
	AtomicInteger loadingCount = new AtomicInteger();

	/**
	 * Handles progress messages from the map view. A KEY_MAX_LOADING message updates the progress
	 * bar and may report a load failure, while a KEY_OUT_OF_MEMORY message turns the animation
	 * off.
	 */
	private Handler loadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			int count = loadingCount.get();

			Bundle data = msg.getData();

			if ((data != null) && data.containsKey(KEY_MAX_LOADING)) {

				// msg.what is a delta. For example, +5 when five loads start and -1 each time one
				// ends.
				count = loadingCount.addAndGet(msg.what);

				int max = data.getInt(KEY_MAX_LOADING);

				// Keeps the progress bar denominator at least 1.
				if (max == 0) {
					max = 1;
				}

				loading.setProgress(count, max);

				// When arg1 reaches arg2, the error dialog is queued. The loadException flag makes
				// this happen only once, until the dialog's yes button clears it again.
				if ((msg.arg1 >= msg.arg2) && !loadException) {

					loadException = true;

					showSingletonDialog(DIALOG_LOAD_EXCEPTION);

					releaseWakeLock();

				} else if (count <= 0) {

					releaseWakeLock();
				}

			} else if ((data != null) && data.containsKey(KEY_OUT_OF_MEMORY)) {

				// Animation is switched off and the choice is stored, so the next init does not
				// start it again. The dialog is queued even if animation was already off.
				if (animationChecked) {

					setAnimationChecked(false);

					editor.putBoolean("animate", animationChecked);
					editor.apply();

					if (map != null) {
						map.pause();
					}
				}

				showSingletonDialog(DIALOG_OUT_OF_MEMORY);
			}

			// In the out-of-memory case count is the unchanged current value, so the indicator
			// keeps its previous state.
			loading.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

			return true;
		}
	});

	/**
	 * Receives the timestamp text of the frame now shown, or null, and updates the time view under
	 * the same lock that refreshTitleFull uses.
	 */
	private Handler timeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {

			synchronized (currentTimeSync) {

				currentTime = (String) msg.obj;

				refreshTitleFull();

				return true;
			}
		}
	});

	String copyrights = "";

	Object copyrightsSync = new Object();

	/**
	 * The centre saved in onPause or restored from saved state. getPreviousCenter hands it out
	 * once and then clears it.
	 */
	private double[] previousCenter;

	private static final String SAVE_CENTER = "saveCenter";

	/**
	 * Read the latest settings.
	 **/
	private void initFromPreferences(final boolean complete) {

		// Reloads the stored location, which is pushed to the map only when it differs from
		// currentLocation.
		initLocation();
	}

	/**
	 * Zoom to the given level and scroll to the given coordinates (absolute top
	 * left).
	 **/
	private void onZoom(final int z, final int x, final int y) {

		// Stops any running fling first, so a scroller thread cannot overwrite the scroll position
		// set below.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}

		int oldZoom = (int) zoom;

		// The quotient scales pixel coordinates between levels. For example, from 8 to 9 it is 2,
		// so point x = 400 becomes 800.
		double quotient = Math.pow(2, z - oldZoom);

		int x2 = MMath.round(x * quotient);

		int y2 = MMath.round(y * quotient);

		setZoom(z);

		if (map != null) {

			map.setVisibility(View.INVISIBLE);

			map.setZoom(z);
		}

		// This moves the scaled point to the middle of the holder. With x2 = 800 and a width of
		// 320, newX is 640, and negative results are raised to 0.
		int newX = (x2 - (mapHolder.getWidth() / 2));
		if (newX < 0) {
			newX = 0;
		}

		int newY = (y2 - (mapHolder.getHeight() / 2));
		if (newY < 0) {
			newY = 0;
		}

		// Posted rather than applied at once, so the scroll happens after the map has taken its
		// new zoom.
		scrollHandler.sendMessage(scrollHandler.obtainMessage(oldZoom, newX,
				newY));

		checkZoomButtons();

		// Stored under "zoomF", the same key onCreate reads.
		editor.putFloat("zoomF", z);
		editor.apply();
	}

	/**
	 * Zoom to the next level and scroll to the given coordinates (absolute top
	 * left).
	 **/
	private void onZoom(final boolean plus, final int x, final int y) {

		int zoom = (int) this.zoom;

		// From 10, 10 + 1 = 11 is below 12, so zoom becomes 11. From 11, 12 is not below 12, so it
		// stays at 11. Zooming out stops at 3. A zoom that did not change still goes through
		// onZoom(int, int, int).
		if (plus && ((zoom + 1) < Main.ZOOMS[ZOOMS.length - 1])) {

			zoom++;

		} else if (!plus && (zoom > Main.ZOOMS[0])) {

			zoom--;
		}

		onZoom(zoom, x, y);
	}

	/**
	 * Method to adapt title bar.
	 **/
	private void refreshTitle() {

		refreshTitleFull();
	}

	final void refreshTitleFull() {

		synchronized (currentTimeSync) {

			// A null time hides the label completely instead of showing an empty one.
			if (currentTime != null) {

				time.setVisibility(View.VISIBLE);
				time.setText(currentTime);

			} else {

				time.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set checked state of animation toggle button
	 * 
	 * @param checked
	 *            whether the animation is running
	 */
	final void setAnimationChecked(final boolean checked) {

		// Each call also enables the button. onCreate disables it again right after its first
		// call, and the first init enables it.
		animationB.setEnabled(true);

		if (checked) {
			animationB.setImageResource(R.drawable.animation_running);

		} else {

			animationB.setImageResource(R.drawable.animation_stopped);
		}

		animationChecked = checked;
	}

	/**
	 * Centers the map.
	 * 
	 * @param init
	 *            whether the center can be what's defined in the current
	 *            location
	 */
	public void center(final boolean init) {

		// Does nothing once centring has succeeded or while no map exists.
		if ((!centered) && (map != null)) {

			double[] location = map.getLocation();

			double[] center = location;

			// Outside the first init, a centre kept from before the pause wins over the stored
			// location, but only once, because getPreviousCenter clears it.
			if (!init) {

				center = getPreviousCenter();

				if (center == null) {

					center = location;
				}
			}

			// Longitude must lie within ±180 and latitude within ±85; any other center leaves the
			// map as it is. This includes the 360 value that queryCurrentLocation returns when
			// nothing is stored.
			if (center[0] < -180 || center[0] > 180 || center[1] < -85
					|| center[1] > 85) {

				return;
			}

			// The map returns the pixel position of the centre. If that position falls outside the
			// map bitmap, this call is retried later through centerHandler.
			int[] tempPixel = map.calculatePixelLocation(center);
			int x = tempPixel[0];
			int y = tempPixel[1];

			final int mapWidth = map.getWidth();
			final int mapHeight = map.getHeight();

			// The viewport is capped at the map size, so a map smaller than the holder is scrolled
			// to 0.
			if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {

				int width = mapHolder.getWidth();
				if (width > mapWidth) {
					width = mapWidth;
				}

				// The viewport is centred on the point and kept inside the map. For example, x =
				// 100 with width 320 gives -60, which becomes 0.
				int newX = (x - width / 2);

				// if out of bounds scroll

				if (newX < 0) {
					newX = 0;
				} else if (newX > (mapWidth - width)) {

					newX = mapWidth - width;
				}

				int height = mapHolder.getHeight();
				if (height > mapHeight) {
					height = mapHeight;
				}

				int newY = (y - height / 2);

				// if out of bounds scroll

				if (newY < 0) {
					newY = 0;
				} else if (newY > (mapHeight - height)) {

					newY = mapHeight - height;
				}

				frame.scrollTo(newX, newY);
				map.invalidate();

				// Counts as centred only if the frame really accepted the scroll. Otherwise a
				// later call tries again.
				setCentered((frame.getScrollY() == newY)
						&& (frame.getScrollX() == newX));

			} else {

				// The posted message makes center(false) run again from the message queue.
				setCentered(false);

				centerHandler.sendEmptyMessage(0);
			}
		}
	}

	public void checkZoomButtons() {

		int zoom = (int) this.zoom;

		// Shown only while the zoom-in step of onZoom(boolean) would raise the level.
		zoomInB
				.setVisibility(((zoom + 1) < Main.ZOOMS[ZOOMS.length - 1]) ? View.VISIBLE
						: View.GONE);

		// Zooming out is offered only when the map is larger than the holder in some direction, so
		// a map that already fits cannot shrink further.
		zoomOutB.setVisibility((zoom > Main.ZOOMS[0])
				&& (map != null)
				&& ((map.getIntrinsicWidth() > mapHolder.getWidth()) || (map
						.getIntrinsicHeight() > mapHolder.getHeight())) ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Create a map view with the given parameters.
	 * 
	 * @param loadHandler
	 *            the Handler to handle events when loading images
	 * @param intervalInMins
	 *            minutes between two radar images
	 * @param animationLength
	 *            how many levels are animated?
	 * @param timeHandler
	 *            optional
	 * @return the map
	 */
	public AnimatedMapView createMap(final double[] initialLocation,
			final Handler loadHandler, final int intervalInMins,
			final int animationLength, final int animationRate,
			final float density, final boolean viewingDirection,
			final int orientation, final float zoom, final int transparency,
			final Handler timeHandler, final boolean fromNotification) {

		map = new AnimatedMapView(this, initialLocation, loadHandler,
				intervalInMins, animationLength, animationRate, density,
				viewingDirection, orientation, (int) zoom, transparency,
				timeHandler, false, fromNotification, this);

		// Any old map view is dropped from the frame, so only the new one is drawn and scrolled.
		frame.removeAllViews();
		frame.addView(map);

		return map;
	}

	public void endDialog(final int type) {

		endDialog(type, true);
	}

	void endDialog(final int type, final boolean next) {

		try {

			// removeDialog can fail if the dialog is not there, and that case is ignored.
			removeDialog(type);
		} catch (Exception e) {
			// May be not running
		}

		synchronized (dialogs) {

			// The cast to Integer selects remove(Object), so the id value is removed and not the
			// entry at that index.
			dialogs.remove((Integer) type);

			currentDialog = -1;

			// With next set and the window focused, the new head of the queue is shown. Otherwise
			// it waits for onWindowFocusChanged.
			if (next && (dialogs.size() >= 1) && hasWindowFocus()) {

				currentDialog = ((Integer) dialogs.get(0)).intValue();

				showDialog(((Integer) dialogs.get(0)).intValue());
			}
		}
	}

	public double[] getCenter() {

		double[] center = null;

		if (map != null) {

			int x = frame.getScrollX();
			int y = frame.getScrollY();

			// A scroll of 0,0 with no successful centring is taken as not yet positioned, and null
			// is returned.
			if (!((x == 0) && (y == 0)) || centered) {

				final int mapWidth = map.getWidth();
				final int mapHeight = map.getHeight();

				int width = mapHolder.getWidth();
				if (width > mapWidth) {
					width = mapWidth;
				}

				// The scroll offset is turned into the viewport middle. Scroll 200 with width 320
				// gives x = 360, which is then clamped to at most mapWidth - width / 2.
				x = x + width / 2;

				if (x < 0) {
					x = 0;
				} else if (x > (mapWidth - width / 2)) {
					x = mapWidth - width / 2;
				}

				int height = mapHolder.getHeight();
				if (height > mapHeight) {
					height = mapHeight;
				}

				y = y + height / 2;

				if (y < 0) {
					y = 0;
				} else if (y > (mapHeight - height / 2)) {
					y = mapHeight - height / 2;
				}

				int[] coord = new int[2];
				coord[0] = x;
				coord[1] = y;

				center = map.convertPixelLocation(coord);
			}
		}

		return center;
	}

	public int getMaxZoom() {

		return Main.ZOOMS[Main.ZOOMS.length - 1];
	}

	/**
	 * Gets the center of the map from the last time before a resume happened. A
	 * value is only delivered once to avoid using old data.
	 * 
	 * @return the center which was saved last time or <code>null</code> if there
	 *         is no such.
	 */
	public double[] getPreviousCenter() {

		// The saved value is handed out once, so a later call cannot scroll the map back to it
		// again.
		double[] result = previousCenter;

		previousCenter = null;

		return result;
	}

	void guard(final boolean refresh, final boolean create) {

		// Both flags are unused, and the call always rebuilds the map.
		init();
	}

	/**
	 * Whether there are currently dialogs to be displayed.
	 * 
	 * @return currently there are dialogs to be displayed
	 */
	boolean hasDialog() {

		synchronized (dialogs) {

			return dialogs.size() > 0;
		}
	}

	/**
	 * Initialize.
	 **/
	void init() {

		// Recycles the old map first, and its pending load count is reset with it.
		if (map != null) {

			map.recycle();

			map = null;

			loadingCount.set(0);
		}

		double[] center = new double[2];

		center[0] = currentLocation[0];
		center[1] = currentLocation[1];

		animationLength = globalPreferences.getInt("animationLength", DEFAULT_ANIMATION_INTERVAL);

		// The flag from a notification launch is consumed by this build, so a later rebuild treats
		// it as false.
		boolean fromNotification = false;

		if (this.fromNotification) {

			this.fromNotification = false;
			fromNotification = true;
		}

		map = createMap(center, loadHandler, DEFAULT_INTERVAL, animationLength,
				globalPreferences.getInt("animationRate", DEFAULT_ANIMATION_RATE), density,
				globalPreferences.getBoolean("viewingDirection", DEFAULT_VIEWING_DIRECTION),
				orientation, zoom,
				globalPreferences.getInt("transparency", 35), timeHandler,
				fromNotification);

		// The radius is drawn only for a stored location. The default of 360 fails the ±180
		// checks, so the radius is hidden.
		if (globalPreferences.getBoolean("showRadius", DEFAULT_SHOW_RADIUS)
				&& (currentLocation[0] <= 180.0)
				&& (currentLocation[1] <= 180.0)
				&& (currentLocation[0] >= -180.0)
				&& (currentLocation[1] >= -180.0)) {

			float radius = globalPreferences.getFloat("radiusNew", DEFAULT_RADIUS);

			int sectorFrom = globalPreferences.getInt("sectorFrom", DEFAULT_SECTOR_FROM);

			int sectorTo = globalPreferences.getInt("sectorTo", DEFAULT_SECTOR_TO);

			map.viewRadius(radius, 63, sectorFrom, sectorTo);

		} else {

			map.hideRadius();
		}

		checkZoomButtons();

		// The "animate" preference defaults to true, and the button image follows the chosen
		// state.
		if (globalPreferences.getBoolean("animate", true)) {

			map.start(true);

			setAnimationChecked(true);

		} else {

			setAnimationChecked(false);
		}

		initFromPreferences(true);

		// Without window focus, centring waits for onWindowFocusChanged.
		if (hasWindowFocus() && (getWindow() != null)) {

			center(false);
		}
	}

	/**
	 * Check whether location changed.
	 * 
	 * @return whether the location changed
	 */
	boolean initLocation() {

		boolean changed = false;

		if (map != null) {

			// determine location

			float[] location = queryCurrentLocation();

			// The location is updated only on a change, and only while a map exists.
			if ((currentLocation[0] != location[0])
					|| (currentLocation[1] != location[1])) {

				currentLocation[0] = location[0];
				currentLocation[1] = location[1];

				map.setLocation(new double[] { location[0], location[1] });

				changed = true;
			}
		}

		return changed;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// An IllegalStateException thrown by the default back handling is ignored.
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// If the first super.onCreate throws a NullPointerException, it is called once more, and a
		// second failure propagates.
		try {

			super.onCreate(savedInstanceState);
		} catch (NullPointerException e) {
			// just call again
			super.onCreate(savedInstanceState);
		}

		Intent intent = getIntent();

		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		density = getResources().getDisplayMetrics().density;
		orientation = getWindowManager().getDefaultDisplay().getOrientation();

		getWindow().setBackgroundDrawable(null);

		// The intent extra KEY_ROUND chooses the round or the square layout.
		boolean round = intent != null && intent.getBooleanExtra(KEY_ROUND, false);

		if (round) {
			setContentView(R.layout.main_round);
		} else {
			setContentView(R.layout.main_square);
		}

		globalPreferences = WearUtil.getPreferences(this);

		remotePreferences = new RemotePreferences(this,
				globalPreferences);

		fromNotification = intent.hasExtra("notification")
				&& intent.getBooleanExtra("notification", false);

		editor = globalPreferences.edit();

		time = (TextView) findViewById(R.id.time);

		refreshTitle();

		mapHolder = (LinearLayout) findViewById(R.id.map);

		zoomInB = (ImageButton) findViewById(R.id.zoom_plus);
		zoomOutB = (ImageButton) findViewById(R.id.zoom_minus);

		zoomInB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				onZoom(true);
			}
		});
		zoomOutB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				onZoom(false);
			}
		});

		// Both zoom buttons stay hidden until the first init calls checkZoomButtons with a real
		// map.
		zoomInB.setVisibility(View.GONE);
		zoomOutB.setVisibility(View.GONE);

		View.OnLongClickListener listener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {

				if (v == zoomInB) {

					// Starts the repeating zoom right away. The runnable then posts itself every
					// 750 ms until the flag is cleared.
					zoomLong_plus = true;

					zoomHandler.post(zoomHandlerR);

				} else if (v == zoomOutB) {

					zoomLong_minus = true;

					zoomHandler.post(zoomHandlerR);
				}

				return true;
			}
		};

		zoomInB.setOnLongClickListener(listener);
		zoomOutB.setOnLongClickListener(listener);

		View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {

				// Returns false so the normal click and long-click handling still receives the
				// event.
				if ((event.getAction() == MotionEvent.ACTION_CANCEL)
						|| (event.getAction() == MotionEvent.ACTION_UP)) {

					zoomLong_plus = false;
					zoomLong_minus = false;
				}

				return false;
			}
		};

		zoomInB.setOnTouchListener(touchListener);
		zoomOutB.setOnTouchListener(touchListener);

		animationB = (ImageButton) findViewById(R.id.animation);

		setAnimationChecked(false);
		animationB.setEnabled(false);

		animationB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				toggleAnimation();
			}
		});

		if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {

			float density = getResources().getDisplayMetrics().density;

			// The cast applies to density before the multiplication. A density of 2.0 gives 12
			// padding and a bottom of 34, and 1.5 gives 6 and 32.
			int padding = (int) density * 6;

			animationB.setPadding(padding, padding, padding,
					(int) density * 2 + 30);
		}

		copyrightB = (ImageButton) findViewById(R.id.copyright);

		copyrightB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				showDialog(DIALOG_COPYRIGHT);
			}
		});

		loading = ((Loading) findViewById(R.id.loading));

		// The centre from the earlier instance is kept for the first centring after this start.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(SAVE_CENTER)) {

			previousCenter = savedInstanceState
					.getDoubleArray(SAVE_CENTER);
		}

		// A refresh cut short by the earlier instance is started again.
		if ((savedInstanceState != null)
				&& savedInstanceState.getBoolean("clearCache")) {

			clearCache = (ClearCacheTask) new ClearCacheTask().executeParallel();
		}

		// Both values are 360 when no location is stored.
		currentLocation = queryCurrentLocation();

		zoom = globalPreferences.getFloat("zoomF", zoom);

		// A stored zoom above 12 is lowered to 12.
		if (zoom > getMaxZoom()) {
			zoom = getMaxZoom();
		}

		scroller = new Scroller(this);

		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(final MotionEvent ev) {

						// Tap coordinates are turned into map pixels by adding the scroll offset,
						// and the map zooms in around that point.
						onZoom(true, frame.getScrollX() + (int) ev.getX(),
								frame.getScrollY() + (int) ev.getY());

						return true;
					}

					@Override
					public boolean onDown(final MotionEvent e) {

						// A touch stops a running fling at once, which also ends the scroller
						// thread.
						if (!scroller.isFinished()) {
							scroller.forceFinished(true);
						}

						return true;
					}

					@Override
					public boolean onFling(final MotionEvent e1,
							final MotionEvent e2, final float velocityX,
							final float velocityY) {

						// The fling is limited to scroll offsets that keep the frame inside the
						// map, with 0 as the upper bound when the map is smaller.
						int endX = map.getWidth() - frame.getWidth();
						if (endX < 0) {
							endX = 0;
						}

						int endY = map.getHeight() - frame.getHeight();
						if (endY < 0) {
							endY = 0;
						}

						scroller.fling(frame.getScrollX(), frame.getScrollY(),
								-(int) velocityX, -(int) velocityY, 0, endX, 0,
								endY);

						// A new thread is started for every fling. onDown or onZoom force the
						// previous Scroller to finish.
						new Thread(scrollerR).start();

						return true;
					}

					@Override
					public boolean onScroll(final MotionEvent e1,
							final MotionEvent e2, final float distanceX,
							final float distanceY) {

						int dx = MMath.round(distanceX);
						int dy = MMath.round(distanceY);

						int maxX = map.getWidth() - frame.getWidth();
						if (maxX < 0) {
							maxX = 0;
						}

						int maxY = map.getHeight() - frame.getHeight();
						if (maxY < 0) {
							maxY = 0;
						}

						// Scrolls by the drag distance and clamps the result. For example, a
						// scroll of 10 dragged by -30 becomes 0.
						int x = dx + frame.getScrollX();
						if (x < 0) {
							x = 0;
						} else if (x > maxX) {
							x = maxX;
						}

						int y = dy + frame.getScrollY();
						if (y < 0) {
							y = 0;
						} else if (y > maxY) {
							y = maxY;
						}

						frame.scrollTo(x, y);
						map.invalidate();

						return true;
					}
				});

		frame = new FrameLayout(this);

		frame.setVerticalFadingEdgeEnabled(false);
		frame.setVerticalScrollBarEnabled(false);
		frame.setFocusable(false);
		frame.setHorizontalFadingEdgeEnabled(false);
		frame.setHorizontalScrollBarEnabled(false);

		frame.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {

				// Touches pass through while no map exists, between onPause and the next init.
				if (map == null) {
					return false;
				}

				gestureDetector.onTouchEvent(event);

				return true;
			}
		});

		// The frame fills the holder, and its scroll offset is the visible window onto the larger
		// map view.
		mapHolder.addView(frame, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	protected Dialog onCreateDialog(final int type) {

		Dialog result = null;

		switch (type) {

		case DIALOG_LOAD_EXCEPTION:

			AlertDialog.Builder loadExceptionBuilder = new AlertDialog.Builder(this);

			loadExceptionBuilder.setMessage(R.string.load_exception).setPositiveButton(
					android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {

							// Yes clears the error flag, so later failures can show the dialog
							// again, and then reloads the map, or builds one if none exists.
							endDialog(DIALOG_LOAD_EXCEPTION);

							loadException = false;

							if (map != null) {
								map.reset();
							} else {
								init();
							}
						}
					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {

									endDialog(DIALOG_LOAD_EXCEPTION);
								}
							}).setOnDismissListener(
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(final DialogInterface arg0) {

									endDialog(DIALOG_LOAD_EXCEPTION);
								}
							}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {

									endDialog(DIALOG_LOAD_EXCEPTION);
								}
							}).setIcon(android.R.drawable.ic_dialog_alert);

			result = loadExceptionBuilder.create();

			break;
		case DIALOG_OUT_OF_MEMORY:

			throw new OutOfMemoryError("out of memory");

		case DIALOG_REFRESHING:

			ProgressDialog pd = new ProgressDialog(this);

			pd.setMessage(getText(R.string.refreshing));
			// The dialog cannot be cancelled, so only endDialog removes it.
			pd.setCancelable(false);

			result = pd;

			break;

		case DIALOG_COPYRIGHT:

			AlertDialog.Builder copyrightBuilder = new AlertDialog.Builder(this);

			// The text is read once, when the dialog is first built.
			synchronized (copyrightsSync) {

				copyrightBuilder.setMessage(copyrights);
			}

			copyrightBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(final DialogInterface dialog) {

					endDialog(DIALOG_COPYRIGHT);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					endDialog(DIALOG_COPYRIGHT);
				}
			}).setIcon(android.R.drawable.ic_dialog_info);

			result = copyrightBuilder.create();

			break;

		default:

			result = super.onCreateDialog(type);

			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Closed before the map is recycled. A map already recycled in onPause leaves map null
		// here.
		remotePreferences.close();

		if (map != null) {
			map.recycle();
		}

		map = null;
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		super.onNewIntent(intent);

		if (intent.hasExtra("widgetId")
				&& (intent.getIntExtra("widgetId", widgetId) != widgetId)) {
		}

		// The new intent only sets the flag, and the next init reads it.
		fromNotification = intent.hasExtra("notification")
				&& intent.getBooleanExtra("notification", false);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The centre before the map goes: for the next resume and for the saved state, which is
		// written after onPause.
		if (getCenter() != null) {
			previousCenter = getCenter();
		}

		// The map is dropped on every pause, and onResume builds a new one through guard and init.
		if (map != null) {
			map.recycle();
		}

		map = null;

		loadingCount.set(0);

		// A running refresh is cancelled, and its dialog is ended by hand.
		if ((clearCache != null) && (clearCache.getStatus() != AsyncTask.Status.FINISHED)) {
			clearCache.cancel(true);
			clearCache.endRefreshingDialog();
		}

		// next is false, so no queued dialog opens while the activity is pausing.
		endDialog(DIALOG_REFRESHING, false);

		releaseWakeLock();
	}

	@Override
	protected void onResume() {

		super.onResume();

		loadingCount.set(0);

		// The map is rebuilt from the current preferences.
		guard(true, true);

		// The widget id is passed to CloseNotis each time the activity resumes.
		new CloseNotis(this, widgetId).executeParallel();

		// The screen is kept dimmed but on while radar images load.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, getPackageName());

		try {

			wakeLock.acquire();
			// With reference counting off, one release call ends the lock however it was acquired.
			wakeLock.setReferenceCounted(false);

			// Posted on zoomHandler, so releaseWakeLock can remove it again.
			zoomHandler.postDelayed(wakeLockRelease, 120000); // 2 min

		} catch (SecurityException e) {

			Log.w("RainAlarm", e);

			wakeLock = null;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);

		// Recorded so that onCreate restarts the refresh.
		if ((clearCache != null) && (clearCache.getStatus() != AsyncTask.Status.FINISHED)) {

			outState.putBoolean("clearCache", true);
		}

		double[] center = getCenter();

		// After onPause the map is gone and getCenter returns null, so the centre kept in onPause
		// is saved instead.
		if ((center == null) && (previousCenter != null)) {

			center = previousCenter;
		}

		if (center != null) {

			outState.putDoubleArray(SAVE_CENTER, center);
		}

		outState.putBoolean("oldInstance", true);
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {

			synchronized (dialogs) {

				// Shows the queue head that arrived while the window had no focus.
				if ((currentDialog == -1) && (dialogs.size() >= 1)) {

					currentDialog = ((Integer) dialogs.get(0)).intValue();

					showDialog(((Integer) dialogs.get(0)).intValue());
				}
			}

			// Centring is tried each time focus returns, and it does nothing once it has
			// succeeded.
			center(false);
		}
	}

	/**
	 * Zoom to the next level and scroll relatively to the scroll position.
	 **/
	public void onZoom(final boolean plus) {

		// The zoom is centred on the middle of the visible frame, in map pixels.
		int x = frame.getScrollX();
		int x2 = x + (frame.getWidth() / 2);

		int y = frame.getScrollY();
		int y2 = y + (frame.getHeight() / 2);

		onZoom(plus, x2, y2);
	}

	float[] queryCurrentLocation() {

		SharedPreferences preferences = globalPreferences;

		float[] result = new float[2];

		// 360 in either coordinate means no location is stored.
		result[0] = preferences.getFloat("longitude_actual", 360.0F);

		result[1] = preferences.getFloat("latitude_actual", 360.0F);

		return result;
	}

	void releaseWakeLock() {

		// The two-minute timeout is cancelled, so it cannot run after a manual release.
		zoomHandler.removeCallbacks(wakeLockRelease);

		if (wakeLock != null) {

			try {

				wakeLock.release();

			} catch (SecurityException e) {
			}
			wakeLock = null;
		}
	}

	public void setCentered(final boolean centered) {

		synchronized (centeredLock) {

			this.centered = centered;

			// Records the map coordinates reached by this centring.
			if (centered) {
				center = getCenter();
			}
		}
	}

	@Override
	public void setCopyrights(String copyrights) {

		synchronized (copyrightsSync) {

			this.copyrights = copyrights;
		}
	}

	/**
	 * Sets the zoom, limited to the maximum zoom.
	 * 
	 * @param zoom
	 *            the new zoom level
	 */
	public void setZoom(final float zoom) {

		this.zoom = zoom;

		// The limit is the last ZOOMS entry, 12.
		if (zoom > getMaxZoom()) {

			this.zoom = getMaxZoom();
		}
	}

	public void showSingletonDialog(final int type) {

		synchronized (dialogs) {

			// contains and add box the int, so each id is queued at most once.
			if (!dialogs.contains(type)) {

				dialogs.add(type);
			}

			// Shown at once only if it is the sole entry and the window is focused. Otherwise it
			// waits its turn in the queue.
			if ((dialogs.size() == 1) && hasWindowFocus()) {

				currentDialog = type;

				showDialog(type);
			}
		}
	}

	void showSingletonDialogFirst(final int type) {

		synchronized (dialogs) {

			// Queued at the head, but it still does not replace a dialog already showing.
			if (!dialogs.contains(type)) {

				dialogs.add(0, type);
			}

			if ((dialogs.size() == 1) && hasWindowFocus()) {

				currentDialog = type;

				showDialog(type);
			}
		}
	}

	void toggleAnimation() {

		// Without a map, the button only shows the stopped state.
		if (map == null) {

			setAnimationChecked(false);

		} else {

			// The new state is stored, and start(false) resumes the animation while pause halts
			// it.
			setAnimationChecked(!animationChecked);

			editor.putBoolean("animate", animationChecked);
			editor.apply();

			if (animationChecked) {

				map.start(false);

			} else {

				map.pause();
			}
		}
	}
}
