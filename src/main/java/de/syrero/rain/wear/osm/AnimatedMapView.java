/*
 * Shows a tiled base map with a series of time-stepped overlay frames on top, one frame at a time,
 * and plays them as an animation. Per tile, objectMaps holds a MapObject for index 0 (base map)
 * and for each frame index 1..animationLength, where 1 is the newest frame. The ParallelDraw
 * thread reads the view's position and visible rectangle, runs findVisible to rebuild the tile
 * lists, and calls load, which builds image URLs and asks WearLoader2 for them. ImageLoadHandler
 * decodes each reply into its MapObject and requests a redraw, and tiles that scroll out of view
 * go to the Recycler thread, which cancels their requests and frees their bitmaps.
 * AnimationThread, ff, rew, first and last move index, and onDraw paints the base tiles, the
 * current frame, the radius and the heading arrow. Nested locks are taken in the order tiles, then
 * a MapObject, then loadObjects.
 */
package de.syrero.rain.wear.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.mutil.MMath;
import de.syrero.mutil.XYObject;
import de.syrero.rain.wear.CopyrightSetter;
import de.syrero.rain.wear.Main;
import de.syrero.rain.wear.R;
import de.syrero.rain.wear.WearConstants;
import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;
import de.syrero.rain.wear.WearUtil;
import de.syrero.rain.wear.util.SensorManagerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view measures itself at the size of the whole projected world map (width and height from
 * onZoom), so a scrolling parent shows only part of it; the visible tiles come from the view's
 * layout position and its local visible rectangle.
 */
public class AnimatedMapView extends View implements WearConstants {

	/**
	 * Keys of the Bundle attached to messages for loadHandler: maxLoading carries the request
	 * total computed in sendLoadHandler, outOfMemory is set by sendLoadHandlerOutOfMemory, and
	 * providerGroups is not written by this class.
	 */
	public static final String KEY_MAX_LOADING = "maxLoading";
	public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
	public static final String KEY_PROVIDER_GROUPS = "providerGroups";
	/**
	 * Pauses in milliseconds for AnimationThread: a normal step, a step during the first pass from
	 * the oldest frame, and the wait before the first load.
	 */
	static final int ANIMATION_PAUSE = 400;
	static final int ANIMATION_PAUSE_FIRST = 1600;

	static final int ANIMATION_PAUSE_INIT = 1000;
	/**
	 * Decode format for received tiles; both choices use 16 bits per pixel, and ARGB_4444 also
	 * keeps an alpha channel.
	 */
	static final Bitmap.Config CONF = WearUtil.getSdk() >= 21 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
	/**
	 * Highest zoom at which base-map tiles are requested; above it onZoom keeps this zoom and
	 * draws the tiles at twice their size.
	 */
	public static final int MAP_MAX_ZOOM = 11;
	/**
	 * Path prefix of base-map tiles, chosen in the constructor from the screen density (hd).
	 */
	public static final String MAP_PREFIX_HD = "hdmz/";
	public static final String MAP_PREFIX_ND = "mz/";
	/**
	 * A MapObject whose failure count reaches this value is not requested again until reset clears
	 * the counts; the value also travels as arg2 of every load message.
	 */
	static final int MAX_LOAD_EXCEPTIONS = 4;
	static final String PICTURE_URL_END = ".png";
	/**
	 * Message codes: lazyInvalidate posts INVALIDATE and lazyInvalidateHolder posts
	 * INVALIDATE_HOLDER to handler, and both only redraw; sensorHandler uses INVALIDATE for its
	 * delayed redraw.
	 */
	static final int INVALIDATE = 0;
	static final int INVALIDATE_HOLDER = 1;
	/**
	 * Tile edge in pixels before scaling; findVisible multiplies it by scale for frame tiles and
	 * by map_scale for base tiles.
	 */
	static final int TILE_HEIGHT = 256;

	static final int TILE_WIDTH = 256;
	Paint mPaint = new Paint();

	/**
	 * index is the frame on screen, from 1 (newest) to animationLength (oldest); previousIndex is
	 * the frame shown before the last step, drawn in onDraw while the new one is still loading.
	 * Both are changed under indexLock.
	 */
	volatile int index = 1;
	volatile int previousIndex = 1;
	Object indexLock = new Object();
	/**
	 * Guards the animation field; AnimationThread checks under it whether it is still the current
	 * thread before each step.
	 */
	Object animationLock = new Object();
	private AnimatedMapView.Recycler recycler = new AnimatedMapView.Recycler(this);
	private AnimatedMapView.ParallelDraw parallel = new AnimatedMapView.ParallelDraw(this);
	/**
	 * full is the view's layout rectangle in its parent and bounds its local visible rectangle;
	 * oldFull and oldBounds keep the last values ParallelDraw worked with, so a pass only redoes
	 * tiles when one of them changed.
	 */
	Rect full = new Rect(0, 0, 0, 0);
	Rect oldFull = new Rect(0, 0, 0, 0);
	Rect oldBounds = new Rect(0, 0, 0, 0);
	Rect bounds = new Rect(0, 0, 0, 0);
	/**
	 * Scratch lists reused by findVisible between calls: tempTiles collects the tiles of the last
	 * pass that are dropped, newTiles the grid of the new pass.
	 */
	private ArrayList tempTiles = new ArrayList(4);
	private ArrayList newTiles = new ArrayList(4);
	/**
	 * One map per index 0..animationLength from tile coordinates to MapObject; index 0 holds
	 * base-map tiles. Each map is its own monitor for lookups, inserts and removals.
	 */
	private HashMap[] objectMaps;
	/**
	 * Requests handed to WearLoader2, keyed by URL, so that a reply or failure that carries only
	 * the URL can be traced back to its tile and frame. Its monitor also guards loadObjectsLeft,
	 * recycle and recycled.
	 */
	HashMap<String, AnimatedMapView.LoadObject> loadObjects = new HashMap<String, AnimatedMapView.LoadObject>();
	/**
	 * Requests for frames older than the newest that cannot be built yet because latest is
	 * unknown; ImageLoadHandler.success sends them once a newest-frame date arrives.
	 */
	ArrayList<AnimatedMapView.LoadObject> loadObjectsLeft = new ArrayList<AnimatedMapView.LoadObject>();
	private float density = 1.0F;
	float rotation = 0.0F;
	/**
	 * Stored zoom is one below the zoom the callers pass in; realZoom is the zoom requested for
	 * frame tiles and scale the factor those tiles are drawn at (see onZoom).
	 */
	private int zoom = 7;
	int realZoom = 7;
	private float scale = 1.0F;
	/**
	 * Decode sample size expected for frame bitmaps; a cached bitmap whose sampleSize differs is
	 * requested again, which refresh uses by setting it to 0.
	 */
	int sampleSize = 1;
	/**
	 * Visible frame tiles, rebuilt by findVisible. Its monitor also guards map_tiles and is the
	 * outermost lock taken by load, onDraw, the Recycler and ImageLoadHandler.
	 */
	ArrayList tiles = new ArrayList(4);
	/**
	 * Base-map counterparts of realZoom, scale, sampleSize and tiles, plus pixels per km at
	 * map_realZoom, used by all pixel and geographic conversions.
	 */
	int map_realZoom = 7;
	double map_pixelPerKm;
	float map_scale;
	int map_sampleSize;
	private ArrayList map_tiles;
	boolean hd;
	String mapPrefix;
	private Bitmap arrow;
	private Bitmap emptyMap;
	/**
	 * Location as {longitude, latitude} in degrees: index 0 is checked against ±180 and passed as
	 * longitude to GeomagneticField, index 1 against ±85 as latitude. kmLocation is derived from
	 * it by GeoToolDouble.getKmDefault.
	 */
	private double[] location;
	private double[] kmLocation;
	private Handler loadHandler;
	int animationRate;
	int intervalInMins;
	/**
	 * latest is the time of the newest frame, rounded down to the interval; it stays null until
	 * ImageLoadHandler.success receives a dated newest-frame image, and is read and written under
	 * latestSync.
	 */
	Object latestSync;
	Calendar latest;
	AnimatedMapView.AnimationThread animation;
	/**
	 * Labels for the frames, times[i] belonging to index i + 1; sendTime publishes the label of
	 * the current index.
	 */
	String[] times;
	DateFormat prettyTimeFormat;
	/**
	 * Own location in full-map pixels at base-map scale, recomputed by calculatePixelLocation on
	 * zoom and location changes.
	 */
	private int[] pixelLoc;
	/**
	 * Magnetic declination in degrees at the location, added to the sensor heading when the arrow
	 * is rotated.
	 */
	private float declination;
	ArrayList copyrights;
	CopyrightSetter copyrightSetter;
	/**
	 * Alpha for overlay frames; the constructor turns a transparency percent into it, e.g. 40
	 * gives 255 - 255 * 40 / 100 = 153.
	 */
	private int mapAlpha;
	private int top;
	private int left;
	private int right;
	/**
	 * Size of the whole projected map in pixels; onMeasure reports it and findVisible clips edge
	 * tiles to it.
	 */
	private int width;
	private int height;
	/**
	 * radius is the radius in km as given, radiusEquator its value after
	 * GeoToolDouble.adaptRadius, and radiusPixel its on-screen length; -1 in these fields hides
	 * the circle.
	 */
	private int radiusPixel;
	private double radiusEquator;
	private float radius;
	private int radiusTransparency;
	/**
	 * Start angle in canvas degrees and sweep of the radius sector; a sweep of 0 makes onDraw draw
	 * a full circle.
	 */
	private int sectorFrom;
	private int sectorFromTo;
	private RectF oval;
	private boolean viewingDirection;
	private SensorEventListener sensorEventListener;
	private Sensor sensor;
	SensorManager sensorManager;
	/**
	 * When true, onDraw waits for a running ParallelDraw pass to finish instead of starting a new
	 * one, so the drawn tiles match the current geometry.
	 */
	private boolean shareMode;
	WearLoader2 wearLoader;
	private WearService2.LoadHandler wearLoadHandler;
	private Object sensorInvalidateSync;
	private Handler sensorHandler;
	DateFormat serverDateFormat;
	boolean initialLoad;
	private Rect bitmapR;
	/**
	 * recycle is set at the start of recycle() and makes load stop sending requests; recycled is
	 * set once teardown has finished.
	 */
	boolean recycle;
	boolean recycled;
	private Object invalidateSync;
	/**
	 * True while an invalidate message is pending; onDraw clears it, so lazyInvalidate and
	 * lazyInvalidateHolder post at most one redraw between two draws.
	 */
	private boolean draw;
	private Handler handler;
	/**
	 * pinchScale accumulates the pinch factor around the focus point (pinchX, pinchY) until
	 * resetPinchScale turns it into zoom steps.
	 */
	private float pinchScale;
	private float pinchX;
	private float pinchY;
	private Handler timeHandler;
	/**
	 * Queue of tiles that left the visible grid, filled by findVisible and drained by the Recycler
	 * thread; its monitor is also the Recycler's wait/notify object.
	 */
	ArrayList<AnimatedMapView.TileObject> recycling;
	/**
	 * load sends no request while this is false.
	 */
	AtomicBoolean wearConnected;
	int animationLength;
	/**
	 * Screen orientation in degrees (0, 90, 180 or 270) added to the sensor heading.
	 */
	int orientation;
	/**
	 * When true, load marks the tiles of the shown frame fresh, and that flag is passed to
	 * WearLoader2.loadImage with the next request.
	 */
	boolean fresh;
	String separator;
	String osmCopyright;

	/**
	 * Same as the main constructor with fresh set to false.
	 */
	public AnimatedMapView(Context context, double[] location,
						   Handler loadHandler, int intervalInMins, int animationLength,
						   int animationRate, float density, boolean viewingDirection, int orientation, int zoom,
						   int transparencyMap, Handler timeHandler, boolean extraTop,
						   CopyrightSetter copyrightSetter) {
		this(context, location, loadHandler, intervalInMins, animationLength,
				animationRate, density, viewingDirection, orientation, zoom, transparencyMap, timeHandler, extraTop, false,
				copyrightSetter);
	}

	public AnimatedMapView(Context context, double[] location,
						   Handler loadHandler, int intervalInMins, int animationLength,
						   int animationRate, float density, boolean viewingDirection, int orientation, int zoom,
						   int transparencyMap, Handler timeHandler, boolean extraTop, boolean fresh, CopyrightSetter copyrightSetter) {
		super(context);
		// Defaults matching zoom 7; onZoom later replaces them for the requested zoom.
		this.map_pixelPerKm = PIXEL_PER_KMS[7];
		this.map_scale = 1.0F;
		this.map_sampleSize = 1;
		this.map_tiles = new ArrayList(4);
		this.hd = false;
		this.latestSync = new Object();
		this.kmLocation = new double[2];
		this.pixelLoc = new int[] { -1, -1 };
		this.declination = 0.0F;
		this.copyrights = new ArrayList(0);
		this.mapAlpha = 120;
		this.top = 4;
		this.left = 4;
		this.right = 4;
		this.radiusPixel = -1;
		this.radiusTransparency = -1;
		this.oval = new RectF();
		this.shareMode = false;
		// Registering this handler lets WearService2 deliver replies for the URLs this view
		// requests.
		this.wearLoadHandler = new AnimatedMapView.ImageLoadHandler(this);
		this.sensorInvalidateSync = new Object();
		// Separate handler for sensor-driven redraws, so the delayed sensor redraw and tile
		// redraws do not suppress each other's pending messages.
		this.sensorHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				invalidate();
				return true;
			}

		});
		this.serverDateFormat = WearUtil.getServerTimeFormat();
		this.initialLoad = false;
		this.bitmapR = new Rect();
		this.recycle = false;
		this.recycled = false;
		this.invalidateSync = new Object();
		this.draw = false;
		this.handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				// INVALIDATE and INVALIDATE_HOLDER both redraw this view
				invalidate();
				return true;
			}
		});
		this.pinchScale = 1.0F;
		this.pinchX = 0.0F;
		this.pinchY = 0.0F;
		this.recycling = new ArrayList(10);
		this.wearConnected = new AtomicBoolean(false);
		this.wearLoader = WearLoader2.getInstance(context);
		WearService2.registerLoadHandler(this.wearLoadHandler);
		this.copyrightSetter = copyrightSetter;
		this.arrow = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.arrow);
		this.emptyMap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.tilebackground);
		this.location = location;
		this.kmLocation = GeoToolDouble.getKmDefault(location, this.kmLocation);
		// Declination is only computed for a location inside the range GeomagneticField is given
		// here; otherwise it stays 0.
		if (location != null && location[0] >= -180D && location[0] <= 180D
				&& location[1] >= -85D && location[1] <= 85D) {
			GeomagneticField geomagneticField = new GeomagneticField(
					(float) location[1], (float) location[0], 0.0F,
					System.currentTimeMillis());
			this.declination = geomagneticField.getDeclination();
		}
		// Zoom is clamped to the lowest entry of Main.ZOOMS and then stored one lower; setZoom
		// uses the same offset, and resetPinchScale adds it back.
		if (zoom < Main.ZOOMS[0]) {
			zoom = Main.ZOOMS[0];
		}
		this.zoom = zoom - 1;
		this.loadHandler = loadHandler;
		this.sampleSize = this.getSampleSize(this.scale);
		// Frame count is clamped to 1..DEFAULT_MAX_ANIMATION_LENGTH; objectMaps gets one extra
		// slot so index 0 can hold the base map.
		if (animationLength < 1) {
			animationLength = 1;
		} else if (animationLength > DEFAULT_MAX_ANIMATION_LENGTH) {
			animationLength = DEFAULT_MAX_ANIMATION_LENGTH;
		}
		this.animationLength = animationLength;
		this.animationRate = animationRate;
		this.intervalInMins = intervalInMins;
		this.objectMaps = new HashMap[animationLength + 1];
		for (int i = 0; i <= animationLength; i++) {
			this.objectMaps[i] = new HashMap();
		}
		this.density = density;
		// Density decides between the two base-map path prefixes.
		this.hd = density >= MY_HDPI;
		this.mapPrefix = this.hd ? MAP_PREFIX_HD : MAP_PREFIX_ND;
		this.mPaint.setTextSize(8.0F * density);
		this.mPaint.setTypeface(Typeface.DEFAULT);
		this.mPaint.setColor(Color.BLACK);
		this.times = new String[animationLength];
		this.prettyTimeFormat = WearUtil.getPrettyTimeFormat(context);
		Calendar calendar = Calendar.getInstance();
		// This rounds down to the last interval boundary and then
		// goes back one more interval. Example: 10:37 with a 5-minute interval gives 10:30.
		// times[0] belongs to index 1, the newest frame.
		calendar.add(Calendar.MINUTE,
				-(calendar.get(Calendar.MINUTE) % intervalInMins) - intervalInMins);
		// Each older label lies animationRate intervals before the previous one; with a 5-minute
		// interval, rate 2 and a start of 10:30 the labels are 10:30, 10:20, 10:10. They are
		// overwritten once latest is known.
		for (int i = 0; i < animationLength; i++) {
			this.times[i] = this.prettyTimeFormat.format(calendar.getTime());
			calendar.add(Calendar.MINUTE, -intervalInMins * animationRate);
		}
		this.mapAlpha = 255 - 255 * transparencyMap / 100;
		// Rotation codes 0 to 3 map to degrees; any other code leaves orientation at 0.
		if (orientation == 0) {
			this.orientation = 0;
		} else if (orientation == 1) {
			this.orientation = 90;
		} else if (orientation == 2) {
			this.orientation = 180;
		} else if (orientation == 3) {
			this.orientation = 270;
		}
		this.sensorManager = SensorManagerHelper.getSensorManager(context);
		this.setViewingDirection(viewingDirection);
		// onZoom computes scales, map size, pixel location and radius before the first measure and
		// draw.
		this.onZoom();
		this.timeHandler = timeHandler;
		this.separator = context.getText(R.string.separator).toString();
		// Adds 48 to the top padding when extraTop is set.
		if (extraTop) {
			this.top += 48;
		}
		this.fresh = fresh;
		this.osmCopyright = this.getContext().getText(R.string.osm_copyright)
				.toString();
		// Both threads start waiting: the Recycler for tiles in recycling, ParallelDraw until
		// setRunning wakes it from onDraw.
		this.recycler.start();
		this.parallel.start();
		// Passes TRUE to WearLoaderPower on the thread pool; recycle passes FALSE in its finally
		// block.
		new WearLoaderPower(this).executeParallel(Boolean.TRUE);
		this.sendTime();
	}

	/**
	 * x is the east-west distance from longitude -180 and y the Mercator distance below the
	 * reference latitude, both turned into km with KM_PER_DEGREE and then into pixels with
	 * map_pixelPerKm * map_scale.
	 */
	private void calculatePixelLocation() {
		double minLongitude = -180D;
		double dMinLongitude = Math.abs((minLongitude - this.location[0]) * GeoToolDouble.KM_PER_DEGREE);
		double dMinMercator = GeoToolDouble
				.mercator(GeoToolDouble.REFERENCE[1])
				- GeoToolDouble.mercator(this.location[1]);

		double dMinMercatorKm = Math.abs(dMinMercator * GeoToolDouble.KM_PER_DEGREE);
		this.pixelLoc[0] = (int) (dMinLongitude * this.map_pixelPerKm * this.map_scale);
		this.pixelLoc[1] = (int) (dMinMercatorKm * this.map_pixelPerKm * this.map_scale);
	}

	/**
	 * Returns null for an index outside 0..animationLength; otherwise creates an empty MapObject
	 * on first access, so drawing and loading register entries that the Recycler later removes
	 * with the tile.
	 */
	private AnimatedMapView.MapObject getAndCreate(XYObject xy, int index) {
		AnimatedMapView.MapObject mapObject = null;
		if ((index >= 0) && (index < this.objectMaps.length)) {
			synchronized (this.objectMaps[index]) {
				mapObject = (AnimatedMapView.MapObject) this.objectMaps[index]
						.get(xy);
				if (mapObject == null) {
					mapObject = new AnimatedMapView.MapObject();
					this.objectMaps[index].put(xy, mapObject);
				}
			}
		}
		return mapObject;
	}

	/**
	 * Picks the largest even power of two not above floor(1 / scale), or 1. Example: scale 0.3
	 * gives floor 3, lowered to the even 2, which is a power of two, so 2; scale 0.15 gives 6,
	 * which is not, then 4. For scale 1 or more the loop does not run and the result is 1.
	 */
	private int getSampleSize(float scale) {
		int sample = 1;
		int maxScale = (int) Math.floor(1.0F / scale);
		if (maxScale % 2 == 1) {
			maxScale--;
		}
		for (; maxScale > 0; maxScale -= 2) {
			if (isPowerOfTwo(maxScale)) {
				sample = maxScale;
				break;
			}
		}
		return sample;
	}

	private static boolean isPowerOfTwo(int num) {
		// Subtracting 1 clears the lowest set bit only for a power of two: 4 & 3 = 0, while 6 & 5
		// = 4.
		return ((num - 1) & num) == 0 && num > 0;
	}

	/**
	 * Base layer: above MAP_MAX_ZOOM the zoom itself is pinned to MAP_MAX_ZOOM + 1 and tiles at
	 * MAP_MAX_ZOOM are drawn at twice their size. Frame layer: from zoom 10 up, tiles at zoom 9
	 * are scaled by 2^(zoom - 9), so at zoom 12 a frame tile is 256 * 8 = 2048 pixels, the width
	 * of 4 base tiles of 512 pixels. Below 10 on screens denser than 2, one zoom lower at double
	 * size is used.
	 */
	private void onZoom() {
		if (this.zoom > MAP_MAX_ZOOM) {
			this.zoom = MAP_MAX_ZOOM + 1;
			this.map_realZoom = MAP_MAX_ZOOM;
			this.map_pixelPerKm = PIXEL_PER_KMS[this.map_realZoom];
			this.map_scale = 2.0F;
		} else {
			this.map_realZoom = this.zoom;
			this.map_pixelPerKm = PIXEL_PER_KMS[this.map_realZoom];
			this.map_scale = 1.0F;
		}
		this.map_sampleSize = this.getSampleSize(this.map_scale);
		if (this.zoom >= 10) {
			this.realZoom = 9;
			this.scale = (float) Math.pow(2.0D, this.zoom - 9);
		} else {
			this.realZoom = this.zoom;
			this.scale = 1.0F;
			if (this.density > 2.0F) {
				--this.realZoom;
				this.scale *= 2.0F;
			}
		}
		this.sampleSize = this.getSampleSize(this.scale);
		// Pixel location, map size and radius all depend on map_pixelPerKm and map_scale, so they
		// are recomputed here after both change.
		this.calculatePixelLocation();
        double minLongitude = -180D;
        double maxLongitude = 180D;
		// Width spans 360 degrees of longitude and height the Mercator range between plus and
		// minus the reference latitude, both converted to pixels at base-map scale.
		this.width = (int) (Math.abs(minLongitude - maxLongitude) * GeoToolDouble.KM_PER_DEGREE
                *this.map_pixelPerKm * this.map_scale);
		this.height = (int) (Math.abs(
				GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1])
						- GeoToolDouble
								.mercator(-GeoToolDouble.REFERENCE[1]))
				* GeoToolDouble.KM_PER_DEGREE * this.map_pixelPerKm * this.map_scale);
		// A hidden radius (radiusEquator -1) stays negative here, so onDraw still skips it.
		this.radiusPixel = MMath.round(this.radiusEquator * this.map_pixelPerKm
				* this.map_scale);
	}

	/**
	 * Unlike get, there is no range check; the Recycler calls it with 0 for base tiles and
	 * 1..animationLength for frame tiles.
	 */
	final AnimatedMapView.MapObject remove(XYObject xy, int index) {
		synchronized (this.objectMaps[index]) {
			return (AnimatedMapView.MapObject) this.objectMaps[index]
					.remove(xy);
		}
	}

	/**
	 * Sends the label of the current frame as the message object with what = -1.
	 */
	final void sendTime() {
		if (this.timeHandler != null) {
			Message message = this.timeHandler.obtainMessage(-1,
					this.times[this.index - 1]);
			this.timeHandler.sendMessage(message);
		}
	}

	/**
	 * Same conversion as calculatePixelLocation(), for any location and without storing the
	 * result.
	 */
	public int[] calculatePixelLocation(double[] location) {
		double minLongitude = -180D;
		double dMinLongitude = Math.abs((minLongitude - location[0]) * GeoToolDouble.KM_PER_DEGREE);
		double dMinMercator = GeoToolDouble
				.mercator(GeoToolDouble.REFERENCE[1])
				- GeoToolDouble.mercator(location[1]);

		double dMinMercatorKm = Math.abs(dMinMercator * GeoToolDouble.KM_PER_DEGREE);
		int left = (int) (dMinLongitude * this.map_pixelPerKm * this.map_scale);
		int top = (int) (dMinMercatorKm * this.map_pixelPerKm * this.map_scale);
		return new int[] { left, top };
	}

	/**
	 * Inverse of calculatePixelLocation: pixels are divided by pixels per degree, x is offset from
	 * -180, and y is subtracted from the Mercator value of the reference latitude before
	 * inverseMercator gives the latitude.
	 */
	public double[] convertPixelLocation(int[] pixelLocation) {
        double minLongitude = -180D;
		double longitude = minLongitude
				+ pixelLocation[0]
				/ (this.map_pixelPerKm * GeoToolDouble.KM_PER_DEGREE * this.map_scale);
		double dMinMercator = GeoToolDouble
				.mercator(GeoToolDouble.REFERENCE[1])
				- pixelLocation[1]
				/ (this.map_pixelPerKm * GeoToolDouble.KM_PER_DEGREE * this.map_scale);

		double latitude = GeoToolDouble.inverseMercator(dMinMercator);
		return new double[] { longitude, latitude };
	}

	/**
	 * Turns a pixel length into km at base-map scale and lets GeoToolDouble.adaptRadiusKm adjust
	 * it for the location.
	 */
	public float convertRadius(int radiusPixel) {
		double km = radiusPixel / (this.map_pixelPerKm * this.map_scale);
		return (float) GeoToolDouble.adaptRadiusKm(this.location,
				this.kmLocation, km);
	}

	// fast forward
	public void ff() {
		// Steps one frame toward the newest; from index 1 it wraps to the oldest frame.
		synchronized (this.indexLock) {
			this.previousIndex = this.index;
			if (this.index == 1) {
				this.index = this.animationLength;
			} else {
				--this.index;
			}
		}

		this.sendTime();
		this.load();
		this.lazyInvalidate();
	}

	/**
	 * Frame tiles are the grid cells of size TILE_WIDTH * scale covering visible, measured from
	 * full's origin; with 256-pixel tiles and visible from 600 to 900 pixels past full.left,
	 * columns (600 / 256) = 2 to (899 / 256) = 3 are needed. A tile equal to one of the old list
	 * with the same zoom is removed from that list, so what remains are dropped tiles, which go to
	 * the Recycler.
	 */
	void findVisible(Rect full, Rect visible) {
		ArrayList list = this.tempTiles;
		ArrayList newTiles = this.newTiles;

		synchronized (this.tiles) {
			list.addAll(this.tiles);
		}

		float width = TILE_WIDTH * this.scale;
		float height = TILE_HEIGHT * this.scale;

		int fromX = (int) ((visible.left - full.left) / width);
		int toX = (int) ((visible.right - full.left - 1) / width);
		int fromY = (int) ((visible.top - full.top) / height);
		int toY = (int) ((visible.bottom - full.top - 1) / height);
		int x = fromX;

        TileObject tile;
		while (x <= toX) {
			int y = fromY;

			while (y <= toY) {
				int left = full.left + MMath.round(x * width);
				int top = full.top + MMath.round(y * height);
				int right = full.left + MMath.round((x + 1) * width);
				if (right > this.width) {
					right = this.width;
				}

				int bottom = full.top + MMath.round((y + 1) * height);
				if (bottom > this.height) {
					bottom = this.height;
				}

				tile = new TileObject(false, x, y, this.realZoom, left, top,
						right, bottom);
				newTiles.add(tile);
				int index = list.indexOf(tile);
				if ((index >= 0)
						&& (tile.zoom == ((AnimatedMapView.TileObject) list
								.get(index)).zoom)) {
					list.remove(index);
				}
				++y;
			}
			++x;
		}

		// The new grid replaces the old one under the tiles lock, so load and onDraw never walk a
		// half-built list.
		synchronized (this.tiles) {
			this.tiles.clear();
			this.tiles.addAll(newTiles);
			newTiles.clear();
			if (list.size() > 0) {
				synchronized (this.recycling) {
					this.recycling.addAll(list);
					this.recycling.notifyAll();
				}
				list.clear();
			}
			// The base layer is handled the same way with map_scale and map_realZoom, reusing the
			// emptied scratch list.
			list.addAll(this.map_tiles);
			this.map_tiles.clear();
			float map_width = TILE_WIDTH * this.map_scale;
			float map_height = TILE_HEIGHT * this.map_scale;
			int fromX2 = (int) ((visible.left - full.left) / map_width);
			int toX2 = (int) ((visible.right - full.left - 1) / map_width);
			int fromY2 = (int) ((visible.top - full.top) / map_height);
			int toY2 = (int) ((visible.bottom - full.top - 1) / map_height);
			x = fromX2;
			while (x <= toX2) {
				int y = fromY2;
				while (y <= toY2) {
					int left = full.left + MMath.round(x * map_width);
					int top = full.top + MMath.round(y * map_height);
					int right = full.left + MMath.round((x + 1) * map_width);
					if (right > this.width) {
						right = this.width;
					}

					int bottom = full.top + MMath
							.round((y + 1) * map_height);
					if (bottom > this.height) {
						bottom = this.height;
					}

					tile = new TileObject(true, x, y, this.map_realZoom,
							left, top, right, bottom);
					this.map_tiles.add(tile);
					int index = list.indexOf(tile);
					if ((index >= 0)
							&& (tile.zoom == ((AnimatedMapView.TileObject) list
									.get(index)).zoom)) {
						list.remove(index);
					}
					y++;
				}

				x++;
			}

			if (list.size() > 0) {
				synchronized (this.recycling) {
					this.recycling.addAll(list);
					this.recycling.notifyAll();
				}
				list.clear();
			}
		}
	}

	public void first() {
		// Jumps to the oldest frame.
		synchronized (this.indexLock) {
			this.previousIndex = this.index;
			this.index = this.animationLength;
		}

		this.sendTime();
		this.load();
		this.lazyInvalidate();
	}

	AnimatedMapView.MapObject get(XYObject xy, int index) {
		AnimatedMapView.MapObject mapObject = null;
		if ((index >= 0) && (index < this.objectMaps.length)) {
			synchronized (this.objectMaps[index]) {
				mapObject = (AnimatedMapView.MapObject) this.objectMaps[index]
						.get(xy);
			}
		}
		return mapObject;
	}

	public int getIntrinsicHeight() {
		return this.height;
	}

	public int getIntrinsicWidth() {
		return this.width;
	}

	public double[] getLocation() {
		return this.location;
	}

	public int[] getPixelLocation() {
		return this.pixelLoc;
	}

	public void hideRadius() {
		this.radius = -1.0F;
		this.radiusEquator = -1.0D;
		this.radiusPixel = -1;
		this.lazyInvalidate();
	}

	public int index() {
		synchronized (this.indexLock) {
			return this.index - 1;
		}
	}

	/**
	 * Reports loading until the first load call, then while any request is sent or parked, and
	 * otherwise while any visible frame tile or base tile has its loading flag set.
	 */
	public boolean isLoading() {
		if (!this.initialLoad) {
			return true;
		}
		boolean result = false;
		synchronized (this.loadObjects) {
			if ((this.loadObjects.size() > 0)
					|| (this.loadObjectsLeft.size() > 0)) {
				result = true;
			}
		}

		if (!result) {
			synchronized (this.tiles) {
				for (int i = 1; i <= this.animationLength; ++i) {
					Iterator iter = this.tiles.iterator();
					while (iter.hasNext()) {
						AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
								.next();
						AnimatedMapView.MapObject mapObject = this.get(tile, i);
						if (mapObject != null) {
							synchronized (mapObject) {
								if (mapObject.loading) {
									result = true;
									break;
								}
							}
						}
					}
				}

				if (!result) {
					Iterator iter = this.map_tiles.iterator();
					while (iter.hasNext()) {
						AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
								.next();
						AnimatedMapView.MapObject mapObject = this.get(tile, 0);
						if (mapObject != null) {
							synchronized (mapObject) {
								if (mapObject.loading) {
									result = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks only one layer: index 0 walks the base tiles, any other index the frame tiles of that
	 * frame.
	 */
	boolean isLoading(int index) {
		boolean result = false;
		synchronized (this.tiles) {
			if (!this.initialLoad) {
				return true;
			}
			Iterator iter =
					(index == 0 ? this.map_tiles : this.tiles).iterator();
			while (iter.hasNext()) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();
				AnimatedMapView.MapObject mapObject = this.get(tile, index);
				if (mapObject != null) {
					synchronized (mapObject) {
						if (mapObject.loading) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public boolean isRunning() {
		synchronized (this.animationLock) {
			return (this.animation != null) && (this.animation.isAlive());
		}
	}

	public void last() {
		// Jumps to the newest frame.
		synchronized (this.indexLock) {
			this.previousIndex = this.index;
			this.index = 1;
		}

		this.sendTime();
		this.load();
		this.lazyInvalidate();
	}

	/**
	 * Posts INVALIDATE only when no redraw is pending, so many tile replies in a row cost one
	 * redraw.
	 */
	void lazyInvalidate() {
		synchronized (this.invalidateSync) {
			if (!this.draw && !this.handler.hasMessages(INVALIDATE)
					&& !this.handler.hasMessages(INVALIDATE_HOLDER)) {
				this.draw = true;
				this.handler.sendEmptyMessage(INVALIDATE);
			}
		}
	}

	/**
	 * Used by ParallelDraw; it posts INVALIDATE_HOLDER even if INVALIDATE is queued, as long as
	 * onDraw has cleared draw.
	 */
	void lazyInvalidateHolder() {
		synchronized (this.invalidateSync) {
			if (!this.draw && !this.handler.hasMessages(INVALIDATE_HOLDER)) {
				this.draw = true;
				this.handler.sendEmptyMessage(INVALIDATE_HOLDER);
			}
		}
	}

	/**
	 * Request order: base-map tiles first, then one newest-frame tile while its time is still
	 * unknown (older frame URLs depend on it), then the current frame. While animating, the loop
	 * then walks from the current frame down to 1 and then from the oldest down, which is the
	 * order playback decrements the index. The tile lists are walked under their lock, so
	 * findVisible cannot change them meanwhile.
	 */
	void load() {
		// The first call sets initialLoad, after which isLoading reports real request state
		// instead of always true.
		boolean force = false;
		synchronized (this.tiles) {
			if (!this.initialLoad) {
				this.initialLoad = true;
			}
			force = this.fresh;

			for (Iterator iter = this.map_tiles.iterator(); iter.hasNext();) {
				TileObject tile = (TileObject) iter.next();
				MapObject mapObject = this.getAndCreate(tile, 0);
				if (mapObject != null) {
					synchronized (mapObject) {
						// A tile is requested when it has no bitmap or its bitmap was decoded with
						// another sample size; refresh forces this by setting sampleSize to 0.
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.map_sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, 0, tile.zoom);
						}

					}
				}
			}

			boolean hasLatest = false;
			synchronized (this.latestSync) {
				hasLatest = this.latest != null;
			}

			if (!this.isRunning() && (this.index != 1) && !hasLatest
					&& (this.tiles.size() > 0)) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) this.tiles
						.get(0);
				AnimatedMapView.MapObject mapObject = this.getAndCreate(tile, 1);
				if (mapObject != null) {
					synchronized (mapObject) {
						// force marks the tile fresh under its lock; load(...) clears the flag
						// again once the request has been sent.
						if (force) {
							mapObject.fresh = true;
						}
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, 1, tile.zoom);
						}
					}
				}
			}
			for (Iterator iter = this.tiles.iterator(); iter.hasNext();) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();
				AnimatedMapView.MapObject mapObject = this.getAndCreate(tile,
						this.index);
				if (mapObject != null) {
					synchronized (mapObject) {
						if (force) {
							mapObject.fresh = true;
						}
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, this.index,
									tile.zoom);
						}
					}
				}
			}

			// Only while the animation runs are all frames prefetched; a paused view loads just
			// the base map and the shown frame.
			if (this.isRunning()) {
				int index = this.index;
				for (int i = index; i >= 1; --i) {
					Iterator iter = this.tiles.iterator();
					while (iter.hasNext()) {
						AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
								.next();
						AnimatedMapView.MapObject mapObject = this.getAndCreate(
								tile, i);
						if (mapObject != null) {
							synchronized (mapObject) {
								if ((mapObject.bitmap == null)
										|| (mapObject.bitmap.bitmap == null)
										|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
									this.load(mapObject, tile.x, tile.y, i,
											tile.zoom);
								}
							}
						}
					}
				}

				for (int i = this.animationLength; i > index; --i) {
					Iterator iter = this.tiles.iterator();
					while (iter.hasNext()) {
						AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
								.next();
						AnimatedMapView.MapObject mapObject = this.getAndCreate(
								tile, i);
						if (mapObject != null) {
							synchronized (mapObject) {
								if ((mapObject.bitmap == null)
										|| (mapObject.bitmap.bitmap == null)
										|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
									this.load(mapObject, tile.x, tile.y, i,
											tile.zoom);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reports the new request to loadHandler as one more pending load.
	 */
	void load(AnimatedMapView.MapObject mapObject, int x, int y, int index,
			int zoom) {
		this.load(mapObject, x, y, index, zoom, true);
	}

	/**
	 * Every caller in this class holds the MapObject's monitor. Nothing is sent while
	 * disconnected, while a request for the tile is already out, or after MAX_LOAD_EXCEPTIONS
	 * failures; loading is set first so a second caller skips the tile.
	 */
	void load(AnimatedMapView.MapObject mapObject, int x, int y, int index,
			int zoom, boolean checkLoading) {
		if (this.wearConnected.get()) {
			if (!mapObject.loading
					&& mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS) {
				mapObject.loading = true;
				synchronized (this.loadObjects) {
					AnimatedMapView.LoadObject loadObject = null;
					try {
						// recycle is read under the loadObjects lock that recycle() uses to set
						// it, so no request starts once teardown has begun.
						if (this.recycle) {
							mapObject.loading = false;
							return;
						}
						loadObject = new AnimatedMapView.LoadObject(x, y,
								index, this.map_sampleSize, zoom);
						String url;
						// Base tiles use the zoom/x/y path; frame tiles are grouped in directories
						// of 8 by 8 tiles, so x 137 and y 85 fall under 17_10.
						if (loadObject.index == 0) {
							url = "http://osm.tiles.example/rain/g2/"
									+ this.mapPrefix + loadObject.realZoom + "/"
									+ loadObject.x + "/" + loadObject.y
									+ PICTURE_URL_END;
						} else if (loadObject.index == 1) {
							url = "http://images.tiles.example/rain/g2/z"
									+ loadObject.realZoom + "/" + loadObject.x
									/ 8 + "_" + loadObject.y / 8 + "/"
									+ loadObject.x + "_" + loadObject.y
									+ PICTURE_URL_END;
						} else {
							Calendar calendar = null;
							synchronized (this.latestSync) {
								if (this.latest != null) {
									calendar = (Calendar) this.latest.clone();
								}
							}
							// older images need the time of the newest one
							if (calendar == null) {
								// The parked request keeps loading true and is counted as pending
								// now; returning here skips the count at the end, so it is counted
								// once.
								this.loadObjectsLeft.add(loadObject);
								if (checkLoading) {
									this.sendLoadHandler(
											1, 0);
								}
								return;
							}
							// Older frames are dated back from latest by (index - 1) *
							// animationRate intervals; with latest 10:35, a 5-minute interval and
							// rate 2, index 3 asks for 10:15.
							calendar.add(Calendar.MINUTE,
									-this.intervalInMins
											* ((loadObject.index - 1) * this.animationRate));
							String date = this.serverDateFormat.format(calendar
									.getTime());

							url = "http://images.tiles.example/rain/g2/z"
									+ loadObject.realZoom + "/" + loadObject.x
									/ 8 + "_" + loadObject.y / 8 + "/"
									+ loadObject.x + "_" + loadObject.y + "_"
									+ date + PICTURE_URL_END;
						}
						// The URL is registered before loadImage, so a reply that arrives at once
						// finds its LoadObject.
						loadObjects.put(url, loadObject);
						this.wearLoader.loadImage(url, zoom, index,
								mapObject.fresh, this.hd);
						// fresh applies to one request only.
						if (mapObject.fresh) {
							mapObject.fresh = false;
						}
					} catch (WearLoader2.NoConnectionAvailableException2 e) {
						Log.w("RainAlarm", "no wear connection available");
						// The request was not sent, so it is not waited for.
						this.loadObjects.values().remove(loadObject);
						// The outer call must not count a request that was not sent; the retry
						// below counts its own.
						checkLoading = false;
						int loadExceptions;
						synchronized (mapObject) {
							++mapObject.loadExceptions;
							mapObject.loading = false;
							loadExceptions = mapObject.loadExceptions;
						}

						// Each failed send increments loadExceptions before retrying, so with
						// MAX_LOAD_EXCEPTIONS 4 there are at most four attempts, and every failure
						// reports its count to loadHandler.
						if (loadExceptions < MAX_LOAD_EXCEPTIONS) {
							synchronized (mapObject) {
								this.load(mapObject, loadObject.x, loadObject.y,
										loadObject.index, loadObject.realZoom);
							}
							this.sendLoadHandler(0, loadExceptions);
						} else {
							this.sendLoadHandler(0, loadExceptions);
						}
					}

				}
				// One more pending request for loadHandler.
				if (checkLoading) {
					this.sendLoadHandler(1, 0);
				}
			}
		}
	}

	/**
	 * Same requests as load() for every frame, whether or not the animation runs, and without
	 * marking tiles fresh.
	 */
	public void loadAll() {
		synchronized (this.tiles) {
			for (Iterator iter = this.map_tiles.iterator(); iter.hasNext();) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();
				AnimatedMapView.MapObject mapObject = this.getAndCreate(tile, 0);
				if (mapObject != null) {
					synchronized (mapObject) {
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.map_sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, 0, tile.zoom);
						}
					}
				}
			}

			boolean hasLatest = false;
			synchronized (this.latestSync) {
				hasLatest = this.latest != null;
			}

			// Unlike load(), the newest-frame tile is requested here even while the animation
			// runs.
			if ((this.index != 1) && !hasLatest && (this.tiles.size() > 0)) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) this.tiles
						.get(0);
				AnimatedMapView.MapObject mapObject = this.getAndCreate(tile, 1);
				if (mapObject != null) {
					synchronized (mapObject) {
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, 1, tile.zoom);
						}
					}
				}
			}
			for (Iterator iter = this.tiles.iterator(); iter.hasNext();) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();
				AnimatedMapView.MapObject mapObject = this.getAndCreate(tile,
						this.index);
				if (mapObject != null) {
					synchronized (mapObject) {
						if ((mapObject.bitmap == null)
								|| (mapObject.bitmap.bitmap == null)
								|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
							this.load(mapObject, tile.x, tile.y, this.index,
									tile.zoom);
						}
					}
				}
			}

			int index = this.index;
			for (int i = index; i >= 1; --i) {
				Iterator iter = this.tiles.iterator();
				while (iter.hasNext()) {
					AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
							.next();
					AnimatedMapView.MapObject mapObject = this.getAndCreate(tile, i);
					if (mapObject != null) {
						synchronized (mapObject) {
							if ((mapObject.bitmap == null)
									|| (mapObject.bitmap.bitmap == null)
									|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
								this.load(mapObject, tile.x, tile.y, i, tile.zoom);
							}
						}
					}
				}
			}

			for (int i = this.animationLength; i > index; --i) {
				Iterator iter = this.tiles.iterator();
				while (iter.hasNext()) {
					AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
							.next();
					AnimatedMapView.MapObject mapObject = this.getAndCreate(tile, i);
					if (mapObject != null) {
						synchronized (mapObject) {
							if ((mapObject.bitmap == null)
									|| (mapObject.bitmap.bitmap == null)
									|| (this.sampleSize != mapObject.bitmap.sampleSize)) {
								this.load(mapObject, tile.x, tile.y, i, tile.zoom);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clearing draw first lets a tile arriving during this draw post the next redraw.
		synchronized (invalidateSync) {
			draw = false;
		}
		// In share mode the draw waits for a running pass so it paints the current tiles;
		// otherwise it starts a pass, which setRunning only does when the geometry changed.
		if (shareMode && parallel.isRunning()) {
			parallel.block();
		} else {
			if (!parallel.isRunning()) {
				parallel.setRunning();
			}
		}

		synchronized (indexLock) {
			Paint paint = mPaint;

			// The pinch offset keeps the focus point in place: with pinchX 100 and pinchScale 1.5
			// the offset is 50, so the edge at 100 is drawn at 150 - 50 = 100.
			int pinchX = (int) (this.pinchX * this.pinchScale - this.pinchX);
			int pinchY = (int) (this.pinchY * this.pinchScale - this.pinchY);

			WearService2.CachedBitmap bitmapObject;

			synchronized (tiles) {
				// Base tiles are drawn opaque, with the tile background image where none is
				// loaded.
				paint.setAlpha(255);
				for (Iterator iter = map_tiles.iterator(); iter.hasNext();) {
					TileObject tile = (TileObject) iter.next();
					if (pinchScale != 1.0F) {
						bitmapR.top = (int) (tile.top * pinchScale) - pinchY;
						bitmapR.bottom = (int) (tile.bottom * pinchScale)
								- pinchY;
						bitmapR.left = (int) (tile.left * pinchScale) - pinchX;
						bitmapR.right = (int) (tile.right * pinchScale)
								- pinchX;
					} else {
						bitmapR.top = tile.top;
						bitmapR.bottom = tile.bottom;
						bitmapR.left = tile.left;
						bitmapR.right = tile.right;
					}

					MapObject mapObject = getAndCreate(tile, 0);
					if (mapObject == null) {
						if (emptyMap != null) {
							canvas.drawBitmap(emptyMap, null, bitmapR, paint);
						}
						continue;
					}

					synchronized (mapObject) {
						bitmapObject = mapObject.bitmap;
						if (bitmapObject != null && bitmapObject.bitmap != null && map_sampleSize == mapObject.bitmap.sampleSize) {
							if (bitmapObject != null
									&& bitmapObject.bitmap != null) {
								canvas.drawBitmap(bitmapObject.bitmap, null,
										bitmapR, paint);
							} else {
								if (emptyMap != null) {
									canvas.drawBitmap(emptyMap, null, bitmapR,
											paint);
								}
							}
						} else {
							// A missing or outdated base tile starts load() from within the draw;
							// the lock order tiles then MapObject is kept because both are already
							// held.
							if (!mapObject.loading
									&& mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS) {
								load();
							}
							if (bitmapObject != null
									&& bitmapObject.bitmap != null) {
								canvas.drawBitmap(bitmapObject.bitmap, null,
										bitmapR, paint);
							} else {
								if (emptyMap != null) {
									canvas.drawBitmap(emptyMap, null, bitmapR,
											paint);
								}
							}
						}
					}

				}

				// Frame tiles are drawn with mapAlpha so the base map shows through.
				paint.setAlpha(mapAlpha);
				for (Iterator iter = tiles.iterator(); iter.hasNext();) {
					TileObject tile = (TileObject) iter.next();

					if (pinchScale != 1.0F) {
						bitmapR.top = (int) (tile.top * pinchScale) - pinchY;
						bitmapR.bottom = (int) (tile.bottom * pinchScale)
								- pinchY;
						bitmapR.left = (int) (tile.left * pinchScale) - pinchX;
						bitmapR.right = (int) (tile.right * pinchScale)
								- pinchX;
					} else {
						bitmapR.top = tile.top;
						bitmapR.bottom = tile.bottom;
						bitmapR.left = tile.left;
						bitmapR.right = tile.right;
					}

					MapObject mapObject = getAndCreate(tile, index);
					if (mapObject != null) {
						synchronized (mapObject) {
							bitmapObject = mapObject.bitmap;
							if (bitmapObject == null
									|| bitmapObject.bitmap == null
									|| sampleSize != bitmapObject.sampleSize) {
								if (!mapObject.loading
										&& mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS) {
									load();
								}
								if (bitmapObject != null
										&& bitmapObject.bitmap != null) {
									canvas.drawBitmap(bitmapObject.bitmap,
											null, bitmapR, paint);
								} else {
									// keep showing the previous frame until this one is loaded
									if (index != previousIndex) {
										MapObject oldMapObject = getAndCreate(
												tile, previousIndex);
										if (oldMapObject != null
												&& oldMapObject.bitmap != null
												&& oldMapObject.bitmap.bitmap != null) {
											try {
												canvas .drawBitmap(oldMapObject.bitmap.bitmap, null, bitmapR, paint);
											} catch (RuntimeException e) {
											}
										}
									}
								}
							} else {
								if (bitmapObject != null
										&& bitmapObject.bitmap != null) {
									canvas.drawBitmap(bitmapObject.bitmap, null,
											bitmapR, paint);
								}
							}
						}
					}
				}
			}

			paint.setAlpha(255);

			int ownX;
			int ownY;

			boolean withArrow;

			// The own position is drawn only for a location in range; outside it, the radius is
			// centred on the visible rectangle and no arrow is shown.
			if (location[0] >= -180D && location[0] <= 180D
					&& location[1] >= -85D && location[1] <= 85D) {
				ownX = (int) (pixelLoc[0] * pinchScale) - pinchX;
				ownY = (int) (pixelLoc[1] * pinchScale) - pinchY;
				// pixelLoc is scaled by the pinch factor and, when it lies within the map, moved
				// by full's offset.
				if ((ownX >= 0) && (ownX < this.width) && (ownY >= 0)
						&& (ownY < this.height)) {
					ownX += this.full.left;
					ownY += this.full.top;
					withArrow = true;
				} else {
					withArrow = false;
				}
			} else {
				ownX = this.bounds.centerX();
				ownY = this.bounds.centerY();
				withArrow = false;
			}

			// A sweep of 0 draws a full circle; otherwise a pie slice from sectorFrom. Paint
			// settings are put back afterwards because the same Paint draws the tiles.
			if (this.radiusPixel >= 0) {
				int radius =
						MMath.round(this.radiusPixel * this.pinchScale);
				float oldStroke = paint.getStrokeWidth();
				Paint.Style oldStyle = paint.getStyle();

				paint.setAntiAlias(true);
				paint.setStrokeWidth(1.5F * this.density);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAlpha(this.radiusTransparency);
				if (sectorFromTo == 0) {
					canvas.drawCircle(ownX, ownY, radius, paint);
				} else {
					this.oval.left = ownX - radius;
					this.oval.right = ownX + radius;
					this.oval.top = ownY - radius;
					this.oval.bottom = ownY + radius;
					canvas.drawArc(this.oval, sectorFrom, sectorFromTo, true,
							paint);
				}
				paint.setStyle(oldStyle);
				paint.setStrokeWidth(oldStroke);
				paint.setAntiAlias(false);
				paint.setAlpha(255);
			}

			if (withArrow) {
				paint.setAlpha(255);
				float angle = 0.0F;
				// Rotates around the own position by heading plus declination; the arrow's bottom
				// centre sits on the position, and the canvas is rotated back.
				if (this.viewingDirection) {
					angle = this.rotation + this.declination;
				}
				canvas.rotate(angle, ownX, ownY);
				canvas.drawBitmap(this.arrow, ownX - this.arrow.getWidth() / 2,
						ownY - this.arrow.getHeight(), paint);
				canvas.rotate(-angle, ownX, ownY);
			}
		}
	}

	/**
	 * Measures the view with the full map size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getIntrinsicWidth(), getIntrinsicHeight());
	}

	public void pause() {
		// Interrupting the sleeping AnimationThread makes its run return, and its finally clears
		// animation.
		synchronized (this.animationLock) {
			if ((this.animation != null) && (this.animation.isAlive())) {
				this.animation.interrupt();
			}
		}

		this.sendTime();
		this.lazyInvalidate();

		int localIndex;
		synchronized (this.indexLock) {
			localIndex = this.index;
		}

		// Requests for frames other than the shown one are cancelled with WearLoader2 and each is
		// reported as one pending load fewer; parked requests for other frames are dropped too.
		synchronized (this.tiles) {
			synchronized (this.loadObjects) {
				Iterator iter = this.loadObjects.entrySet().iterator();

				AnimatedMapView.LoadObject loadObject;

				while (iter.hasNext()) {
					Map.Entry e = (Map.Entry) iter.next();
					loadObject = (AnimatedMapView.LoadObject) e.getValue();
					if (loadObject.index != localIndex) {
						iter.remove();
						this.sendLoadHandler(-1,
								0);
						AnimatedMapView.MapObject mapObject = this.get(
								new XYObject(loadObject.x, loadObject.y),
								loadObject.index);
						if (mapObject != null) {
							mapObject.loading = false;
						}
						try {
							this.wearLoader.stopImageLoading(
									(String) e.getKey());
						} catch (WearLoader2.NoConnectionAvailableException2 e1) {
							Log.w("RainAlarm", "no wear connection available");
						}
					}
				}

				iter = this.loadObjectsLeft.iterator();
				while (iter.hasNext()) {
					loadObject = (AnimatedMapView.LoadObject) iter.next();
					if (loadObject.index != localIndex) {
						iter.remove();
						this.sendLoadHandler(-1,
								0);
						AnimatedMapView.MapObject mapObject = this.get(
								new XYObject(loadObject.x, loadObject.y),
								loadObject.index);
						if (mapObject != null) {
							mapObject.loading = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Teardown order: set recycle so load stops, stop the animation, unregister the sensor off the
	 * UI thread, cancel every request, stop both threads and free every bitmap. The finally block
	 * unregisters the reply handler and passes FALSE to WearLoaderPower even if a step throws.
	 */
	public void recycle() {
		try {
			synchronized (this.loadObjects) {
				recycle = true;
			}

			this.pause();

			if (this.sensorManager != null && this.sensorEventListener != null) {
				AnimatedMapView.UnregisterTask task = new AnimatedMapView.UnregisterTask(
						this);
				// UnregisterTask2 waits for the unregister task and logs its failure.
				AnimatedMapView.UnregisterTask2 task2 = new AnimatedMapView.UnregisterTask2();
				task.executeParallel(this.sensorEventListener, this.sensor,
						task2);
				task2.executeParallel(task);
				this.sensorEventListener = null;
				this.sensor = null;
			}

			synchronized (this.loadObjects) {
				try {
					Iterator iter = this.loadObjects.keySet().iterator();
					String key;
					while (iter.hasNext()) {
						key = (String) iter.next();
						wearLoader.stopImageLoading(key);
					}
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w("RainAlarm", "no wear connection available", e);
				}
				this.loadObjects.clear();
				this.loadObjectsLeft.clear();
			}

			this.recycler.interrupt();

			if (this.parallel != null) {
				this.parallel.recycle();
			}

			for (int index = 0; index <= this.animationLength; ++index) {
				synchronized (this.objectMaps[index]) {
					Iterator iter = this.objectMaps[index].values().iterator();
					while (iter.hasNext()) {
						AnimatedMapView.MapObject mapObject = (AnimatedMapView.MapObject) iter
								.next();
						synchronized (mapObject) {
							mapObject.loading = false;

							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}
						}
					}
					objectMaps[index].clear();
				}
			}
		} finally {
			WearService2.unregisterLoadHandler(wearLoadHandler);
			new WearLoaderPower(this).executeParallel(
					Boolean.FALSE);
			synchronized (this.loadObjects) {
				this.recycled = true;
			}
		}
	}

	/**
	 * Forgets latest, so older frames wait again for a new newest-frame date; cancels everything
	 * pending and reports the count as negative. Setting each frame bitmap's sampleSize to 0 makes
	 * load request it again while onDraw keeps showing the old bitmap until the new one arrives.
	 * Base-map tiles are left as they are.
	 */
	public void refresh() {
		synchronized (this.latestSync) {
			this.latest = null;
		}

		int cancelled = 0;
		synchronized (this.loadObjects) {
			cancelled = this.loadObjects.size();
			Iterator iter = this.loadObjects.keySet().iterator();
			String key;
			while (iter.hasNext()) {
				key = (String) iter.next();
				try {
					wearLoader.stopImageLoading(key);
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w("RainAlarm", "no wear connection available");
				}
			}
			this.loadObjects.clear();
			cancelled += this.loadObjectsLeft.size();
			this.loadObjectsLeft.clear();
		}

		this.sendLoadHandler(-cancelled, 0);

		synchronized (this.tiles) {
			for (Iterator iter = this.tiles.iterator(); iter.hasNext();) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();

				for (int index = 1; index <= this.animationLength; ++index) {
					AnimatedMapView.MapObject mapObject = this.getAndCreate(
							tile, index);
					if (mapObject != null) {
						synchronized (mapObject) {
							if ((mapObject.bitmap != null)
									&& (mapObject.bitmap.bitmap != null)) {
								mapObject.bitmap.sampleSize = 0;
							}
							mapObject.loading = false;
						}
					}
				}
			}
		}

		this.lazyInvalidate();
	}

	/**
	 * Same as refresh, and additionally marks every newest-frame tile fresh, so its next request
	 * is sent with fresh true.
	 */
	public void refreshCertainly() {
		synchronized (this.latestSync) {
			this.latest = null;
		}

		int cancelled = 0;
		synchronized (this.loadObjects) {
			cancelled = this.loadObjects.size();
			Iterator iter = this.loadObjects.keySet().iterator();
			String key;
			while (iter.hasNext()) {
				key = (String) iter.next();
				try {
					wearLoader.stopImageLoading(key);
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w("RainAlarm", "no wear connection available");
				}
			}
			this.loadObjects.clear();
			cancelled += this.loadObjectsLeft.size();
			this.loadObjectsLeft.clear();
		}

		this.sendLoadHandler(-cancelled, 0);

		synchronized (this.tiles) {
			for (Iterator iter = this.tiles.iterator(); iter.hasNext();) {
				AnimatedMapView.TileObject tile = (AnimatedMapView.TileObject) iter
						.next();

				AnimatedMapView.MapObject mapObject = this
						.getAndCreate(tile, 1);
				if (mapObject != null) {
					synchronized (mapObject) {
						if ((mapObject.bitmap != null)
								&& (mapObject.bitmap.bitmap != null)) {
							mapObject.bitmap.sampleSize = 0;
						}
						mapObject.loading = false;
						mapObject.fresh = true;
					}
				}
				for (int index = 2; index <= this.animationLength; ++index) {
					AnimatedMapView.MapObject mapObject2 = this.getAndCreate(
							tile, index);
					if (mapObject2 != null) {
						synchronized (mapObject2) {
							if ((mapObject2.bitmap != null)
									&& (mapObject2.bitmap.bitmap != null)) {
								mapObject2.bitmap.sampleSize = 0;
							}
							mapObject2.loading = false;
						}
					}
				}
			}
		}
		this.lazyInvalidate();
	}

	/**
	 * Clears failure counts everywhere, so tiles that reached MAX_LOAD_EXCEPTIONS are requested
	 * again by the load that follows.
	 */
	public void reset() {
		for (int index = 0; index <= this.animationLength; ++index) {
			synchronized (this.objectMaps[index]) {
				Iterator iter = this.objectMaps[index].values().iterator();
				while (iter.hasNext()) {
					AnimatedMapView.MapObject mapObject = (AnimatedMapView.MapObject) iter
							.next();
					synchronized (mapObject) {
						mapObject.loadExceptions = 0;
					}
				}
			}

		}

		this.load();
	}

	/**
	 * Turns the accumulated pinch into whole zoom steps, one per halving or doubling, and returns
	 * the zoom in the caller's terms. Example: stored zoom 6 (caller zoom 7) and pinchScale 3.2:
	 * 3.2 gives 8 and 1.6, 1.6 gives 9 and 0.8, so 9 is returned. The zoom is not applied here;
	 * pinchScale returns to 1.
	 */
	public int resetPinchScale() {
		int newZoom = (this.zoom + 1);

		if (this.pinchScale > 1.0F) {
			int max = Main.ZOOMS[Main.ZOOMS.length - 1];
			while ((this.pinchScale >= 1.5D) && (newZoom < max)) {
				++newZoom;
				this.pinchScale /= 2.0F;
			}
		} else if (this.pinchScale < 1.0F) {
			int min = Main.ZOOMS[0];
			while ((this.pinchScale < 0.75D) && (newZoom > min)) {
				--newZoom;
				this.pinchScale *= 2.0F;
			}
		}
		this.pinchScale = 1.0F;
		return newZoom;
	}

	// rewind
	public void rew() {
		// Steps one frame toward the oldest; from the oldest it wraps to index 1.
		synchronized (this.indexLock) {
			this.previousIndex = this.index;
			if (this.index == this.animationLength) {
				this.index = 1;
			} else {
				++this.index;
			}
		}
		this.sendTime();
		this.load();
		this.lazyInvalidate();
	}

	/**
	 * what is the change in pending requests, arg1 a failure count or 0, arg2 MAX_LOAD_EXCEPTIONS.
	 * maxLoading counts every frame only while animating: 6 frame tiles, 4 base tiles and 8 frames
	 * give 52 when running and 10 when paused.
	 */
	void sendLoadHandler(int delta, int status) {
		Message message = this.loadHandler.obtainMessage(delta,
				status, MAX_LOAD_EXCEPTIONS);
		Bundle data = new Bundle();
		synchronized (this.tiles) {
			data.putInt(
					KEY_MAX_LOADING,
					(this.isRunning() ? this.tiles.size()
							* this.animationLength : this.tiles.size())
							+ this.map_tiles.size());
		}
		message.setData(data);
		this.loadHandler.sendMessage(message);
	}

	void sendLoadHandlerOutOfMemory() {
		Message message = this.loadHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean(KEY_OUT_OF_MEMORY, true);
		message.setData(data);
		this.loadHandler.sendMessage(message);
	}

	/**
	 * At most one sensor redraw is queued, 50 ms after the first reading, so fast sensor updates
	 * are coalesced.
	 */
	void sensorInvalidate() {
		synchronized (this.sensorInvalidateSync) {
			if (!this.sensorHandler.hasMessages(INVALIDATE)) {
				this.sensorHandler.sendEmptyMessageDelayed(INVALIDATE, 50L);
			}
		}
	}

	/**
	 * Both the current and the new location are dereferenced before the range check, so neither
	 * may be null. When a radius is shown it is recomputed for the new location before the pixel
	 * location and the redraw.
	 */
	public void setLocation(double[] location) {
		if ((this.location[0] != location[0])
				|| (this.location[1] != location[1])) {
			this.location = location;

			this.kmLocation = GeoToolDouble.getKmDefault(location,
					this.kmLocation);
			if (this.radius > 0) {
				this.radiusEquator = GeoToolDouble.adaptRadius(location,
						this.kmLocation, this.radius);
				this.radiusPixel = MMath.round(this.radiusEquator * this.map_pixelPerKm
						* this.map_scale);
			}

			if (location != null && location[0] >= -180D && location[0] <= 180D
					&& location[1] >= -85D && location[1] <= 85D) {
				GeomagneticField geomagneticField = new GeomagneticField(
						(float) location[1], (float) location[0], 0.0F,
						System.currentTimeMillis());
				this.declination = geomagneticField.getDeclination();
			}
			this.calculatePixelLocation();
			this.lazyInvalidate();
		}
	}

	public void setPinchScale(float scale) {
		// Factors multiply, so pinch steps of 1.2 and 1.25 give 1.5.
		this.pinchScale *= scale;
		this.lazyInvalidate();
	}

	public void setPinchXY(float pinchX, float pinchY) {
		// No redraw here; the next setPinchScale redraws with this focus point.
		this.pinchX = pinchX;
		this.pinchY = pinchY;
	}

	public void setPixelLocation(int[] location) {
		this.setLocation(this.convertPixelLocation(location));
	}

	public void setShareMode(boolean shareMode) {
		this.shareMode = shareMode;
	}

	/**
	 * Registers an orientation listener only once; if the device has no such sensor,
	 * viewingDirection keeps its value and the arrow stays unrotated.
	 */
	public void setViewingDirection(boolean active) {
		if (this.sensorManager != null) {
			if (active && this.sensorEventListener == null) {
				this.sensor = this.sensorManager
						.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				if (this.sensor != null) {
					this.viewingDirection = active;
					this.sensorEventListener = new SensorEventListener() {
						@Override
						public void onSensorChanged(SensorEvent event) {
							// Heading plus screen rotation; the arrow adds declination when drawn.
							rotation = event.values[0] + orientation;
							sensorInvalidate();
						}

						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}
					};
					this.sensorManager.registerListener(
							this.sensorEventListener, this.sensor,
							SensorManager.SENSOR_DELAY_UI);
				}
			} else if (!active && this.sensorEventListener != null) {
				this.viewingDirection = active;
				this.sensorManager.unregisterListener(this.sensorEventListener,
						this.sensor);
				this.sensorEventListener = null;
				this.sensor = null;
				this.lazyInvalidate();
			}
		}
	}

	/**
	 * Uses the same clamp and offset as the constructor; onZoom and a new layout run only when the
	 * stored zoom changes, and onMeasure then reports the new map size.
	 */
	public void setZoom(int zoom) {
		int minZoom = Main.ZOOMS[0];
		if (zoom < minZoom) {
			zoom = minZoom;
		}
		zoom -= 1;
		if (this.zoom != zoom) {
			this.zoom = zoom;
			this.onZoom();
			this.requestLayout();
		}
	}

	/**
	 * A new AnimationThread is created only when none is alive; its constructor sets the starting
	 * index.
	 */
	public void start(boolean firstWild) {
		synchronized (this.animationLock) {
			if ((this.animation == null) || (!animation.isAlive())) {
				this.animation = new AnimatedMapView.AnimationThread(this,
						firstWild);
				animation.start();
			}
		}
	}

	public void viewRadius(float radius, int radiusTransparency,
			int radiusBegin, int radiusEnd) {
		this.radius = radius;
		this.radiusEquator = GeoToolDouble.adaptRadius(this.location,
				this.kmLocation, radius);
		this.radiusPixel = MMath.round(this.radiusEquator * this.map_pixelPerKm
				* this.map_scale);
		this.radiusTransparency = radiusTransparency;
		// The sweep is taken modulo 360 and the start moved by -90 degrees to canvas angles, where
		// 0 points right. Example: begin 300, end 30 gives sweep 90 and sectorFrom 210; equal
		// begin and end give sweep 0, a full circle.
		int sweep = radiusEnd - radiusBegin;
		if (sweep < 0) {
			sweep += 360;
		}
		this.sectorFrom = radiusBegin - 90;
		if (this.sectorFrom < 0) {
			this.sectorFrom += 360;
		} else if (this.sectorFrom >= 360) {
			this.sectorFrom -= 360;
		}
		this.sectorFromTo = sweep;
		this.lazyInvalidate();
	}

	/**
	 * Runs tasks on AsyncTask's thread pool, so they do not queue behind other tasks on the serial
	 * executor.
	 */
	abstract static class ParallelTask<Params> extends AsyncTask<Params, Void, Void> {

		@SafeVarargs
		final void executeParallel(Params... params) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	/**
	 * Takes dropped tiles off view.recycling one at a time, removes their MapObjects, cancels
	 * requests still out for them and frees their bitmaps.
	 */
	static class Recycler extends Thread {
	    final AnimatedMapView	view;
	    private boolean			interrupted	= false;

	    public Recycler(AnimatedMapView view) {
	        super("Recycler");
	        this.view = view;
	        setPriority(getThreadGroup().getMaxPriority());
	    }

	    @Override
	    public void interrupt() {
	        super.interrupt();
	        interrupted = true;
	    }

	    @Override
	    public boolean isInterrupted() {
	        return interrupted || super.isInterrupted();
	    }

	    @Override
	    public void run() {
	        try {
	            while (!isInterrupted()) {
	                TileObject tileObject;
	                synchronized (view.recycling) {
	                    while (view.recycling.size() == 0)
	                        view.recycling.wait();
	                    tileObject = view.recycling.remove(0); }

	                // A base tile has only index 0; a frame tile has one MapObject per frame.
	                if (tileObject.map) {
	                    MapObject mapObject = view.remove(tileObject, 0);
	                    boolean cancel = false;

	                    if (mapObject != null) {
	                        // Locks are taken in the order tiles, MapObject, loadObjects, the same
	                        // order load uses.
	                        synchronized (view.tiles) {
	                            synchronized (mapObject) {
	                                if (mapObject.loading) {

	                                    // LoadObject equality ignores sampleSize, so the 1 given
	                                    // here still matches the registered request; a match is
	                                    // cancelled, otherwise a parked copy is removed, and
	                                    // either counts as one pending load fewer.
	                                    LoadObject loadObject = new LoadObject(tileObject.x, tileObject.y, 0, 1, tileObject.zoom);
	                                    synchronized (view.loadObjects) {
	                                        Iterator<Map.Entry<String, LoadObject>> it = view.loadObjects.entrySet().iterator();

	                                        while (it.hasNext()) {
	                                            Map.Entry<String, LoadObject> entry = it.next();

	                                            if (entry.getValue().equals(loadObject)) {
	                                                it.remove();

	                                                try {
	                                                    view.wearLoader.stopImageLoading(entry.getKey());
	                                                    cancel = true;
	                                                } catch (WearLoader2.NoConnectionAvailableException2 ex) {
	                                                    Log.w("RainAlarm", "no wear connection available");
	                                                    cancel = true;
	                                                }
	                                            }
	                                        }

	                                        if (!cancel) {
	                                            cancel = view.loadObjectsLeft.remove(loadObject);
	                                        }
	                                    }

	                                    mapObject.loading = false;
	                                }
	                                if (mapObject.bitmap != null) {
	                                    mapObject.bitmap.recycle();
	                                    mapObject.bitmap = null;
	                                }
	                            }
	                        }
	                    }

	                    if (cancel)
	                        view.sendLoadHandler(-1, 0);
	                } else {
	                    for (int i = 1; i <= view.animationLength; i++) {
	                        MapObject mapObject = view.remove(tileObject, i);
	                        boolean cancel = false;

	                        if (mapObject != null) {
	                            synchronized (view.tiles) {
	                                synchronized (mapObject) {
	                                    if (mapObject.loading) {
	                                        LoadObject loadObject = new LoadObject(tileObject.x, tileObject.y, i, 1, tileObject.zoom);

	                                        synchronized (view.loadObjects) {
	                                            Iterator<Map.Entry<String, LoadObject>> it = view.loadObjects.entrySet().iterator();

	                                            while (it.hasNext()) {
	                                                Map.Entry<String, LoadObject> entry = it.next();

	                                                if (entry.getValue().equals(loadObject)) {
	                                                    it.remove();

	                                                    try {
	                                                        view.wearLoader.stopImageLoading(entry.getKey());
	                                                        cancel = true;
	                                                    } catch (WearLoader2.NoConnectionAvailableException2 ex) {
	                                                        Log.w("RainAlarm", "no wear connection available");
	                                                        cancel = true;
	                                                    }
	                                                }
	                                            }

	                                            if (!cancel) {
	                                                cancel = view.loadObjectsLeft.remove(loadObject);
	                                            }
	                                        }

	                                        mapObject.loading = false;
	                                    }
	                                    if (mapObject.bitmap != null) {
	                                        mapObject.bitmap.recycle();
	                                        mapObject.bitmap = null;
	                                    }
	                                }
	                            }
	                        }

	                        if (cancel)
	                            view.sendLoadHandler(-1, 0);
	                    }
	                }
	            }
	        } catch (InterruptedException ex) {
	        }
	    }
	}

	static class ParallelDraw extends Thread {
	    final AnimatedMapView	view;
	    Boolean					running		= false;
	    Object					runningSync	= new Object();
	    boolean					recycle		= false;

	    public ParallelDraw(AnimatedMapView view) {
	        super("ParallelDraw");
	        this.view = view;
	    }

	    /**
	     * Waits in one-second steps while a pass runs, and returns early on interrupt or recycle.
	     */
	    public void block() {
	        synchronized (runningSync) {
	            while (running && !recycle) {
	                try {
	                    runningSync.wait(1000);
	                } catch (InterruptedException ex) {
	                    return;
	                }

	                if (recycle)
	                    return;
	            }

	            runningSync.notify();
	        }
	    }

	    public boolean isRunning() {
	        synchronized (runningSync) {
	            return running;
	        }
	    }

	    /**
	     * Wakes a waiting run loop so it returns, and interrupts a running pass.
	     */
	    public void recycle() {
	        synchronized (runningSync) {
	            recycle = true;
	            runningSync.notify();
	            if (running)
	                interrupt();
	        }
	    }

	    @Override
	    public void run() {
	        Boolean	premature;

	        synchronized (runningSync) {
	            premature = !recycle;
	        }

	        while (premature) {
	            Paint paint = new Paint(view.mPaint);
	            // run keeps the exact Boolean object that started this pass; setRunning stores a
	            // new object, so the finally block clears running only if no newer pass was
	            // requested, and otherwise the loop runs again at once.
	            Boolean	run = null;
	            try {
	                synchronized (runningSync) {
	                    while (!running && !recycle) {

	                        try {
	                            runningSync.wait(1000);
	                        } catch (InterruptedException ex) {
	                            return;
	                        }

	                        if (recycle)
	                            return;
	                    }

	                    run = running;
	                    // Clears an interrupt left from setRunning before the pass starts.
	                    interrupted();
	                }

	                Rect full = view.full;

	                full.left = view.getLeft();
	                full.top = view.getTop();
	                full.right = view.getRight();
	                full.bottom = view.getBottom();

	                Rect bounds = view.bounds;

	                view.getLocalVisibleRect(bounds);

	                boolean load = false;
	                boolean invalidate = false;

	                if (!full.equals(view.oldFull) || !bounds.equals(view.oldBounds)) {
	                    invalidate = true;
	                    load = true;

	                    view.oldFull.set(full);
	                    view.oldBounds.top = bounds.top;
	                    view.oldBounds.bottom = bounds.bottom;
	                    view.oldBounds.left = bounds.left;
	                    view.oldBounds.right = bounds.right;

	                    view.findVisible(full, bounds);

	                    // Turns pixel bounds into longitude and latitude. Km per degree times
	                    // pixels per km times scale gives pixels per degree, and latitude goes through
	                    // Mercator from the reference point.
	                    ArrayList newCopyrights = WearUtil.getProviderCopyrights(view.getContext(), -180d + bounds.left / (GeoToolDouble.KM_PER_DEGREE * view.map_pixelPerKm * view.map_scale), GeoToolDouble.inverseMercator(
	                            GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1]) - bounds.top / (GeoToolDouble.KM_PER_DEGREE * view.map_pixelPerKm * view.map_scale)), -180d + bounds.right / (GeoToolDouble.KM_PER_DEGREE * view.map_pixelPerKm * view.map_scale), GeoToolDouble.inverseMercator(
	                            GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1]) - bounds.bottom / (GeoToolDouble.KM_PER_DEGREE * view.map_pixelPerKm * view.map_scale)));

	                    if (newCopyrights.size() != view.copyrights.size() || !newCopyrights.equals(view.copyrights)) {
	                        view.copyrights = newCopyrights;
	                        String copyrightText = view.osmCopyright + WearUtil.getSource(view.getContext(), newCopyrights, view.separator);
	                        paint.setAntiAlias(false);
	                        view.copyrightSetter.setCopyrights(copyrightText);
	                    }
	                }

	                synchronized (view.tiles) {
	                    if (load)
	                        view.load();
	                }

	                // A newer pass was requested meanwhile, so its redraw replaces this one; the
	                // finally block still runs.
	                if (interrupted())
	                    continue;

	                if (invalidate) {
	                    view.lazyInvalidateHolder();
	                }
	            } finally {
	                synchronized (runningSync) {
	                    if (running == run)
	                        running = false;
	                    premature = !recycle;
	                    interrupted();
	                    runningSync.notify();
	                }
	            }
	        }
	    }

	    /**
	     * Called from onDraw; it compares the current geometry with the last pass and, if it
	     * changed, sets running and wakes the thread, interrupting a pass already in progress so
	     * it is repeated. Returns whether a pass was requested.
	     */
	    public boolean setRunning() {
	        synchronized (runningSync) {
	            boolean result;

	            Rect full = new Rect(view.full);
	            full.left = view.getLeft();
	            full.top = view.getTop();
	            full.right = view.getRight();
	            full.bottom = view.getBottom();

	            Rect bounds = new Rect(view.bounds);

	            view.getLocalVisibleRect(bounds);

	            result = !full.equals(view.oldFull) || !bounds.equals(view.oldBounds);

	            if (result) {
	                boolean wasRunning = running;

	                running = new Boolean(true);

	                runningSync.notify();

	                if (wasRunning) {
	                    interrupt();
	                }
	            }

	            return result;
	        }
	    }

	}

	/**
	 * Unregisters a sensor listener on a pool thread; params are the listener and the sensor.
	 */
	static class UnregisterTask extends ParallelTask<Object> {
		private final AnimatedMapView mapView;

		UnregisterTask(AnimatedMapView mapView) {
			this.mapView = mapView;
		}

		@Override
		protected Void doInBackground(Object... params) {
			mapView.sensorManager.unregisterListener(
					(SensorEventListener) params[0], (Sensor) params[1]);
			return null;
		}
	}

	/**
	 * Waits for each unregister task with get and logs an exception instead of passing it on.
	 */
	static class UnregisterTask2 extends ParallelTask<UnregisterTask> {

		@Override
		protected Void doInBackground(UnregisterTask... tasks) {
			for (UnregisterTask task : tasks) {
				try {
					task.get();
				} catch (Exception e) {
					Log.w("RainAlarm", "unregister sensor listener", e);
				}
			}
			return null;
		}
	}

	/**
	 * Plays the frames from the shown index toward index 1, wrapping to the oldest. After each
	 * sleep it checks that it is still mapView.animation and ends if not, so start after pause or
	 * recycle does not leave two threads stepping.
	 */
	static class AnimationThread extends Thread {
		private boolean first;
		private AnimatedMapView mapView;

		AnimationThread(AnimatedMapView animated, boolean firstWild) {
			super("AnimatedMapView$AnimationThread");
			// With firstWild the first pass starts at the oldest frame and uses the longer pause;
			// otherwise playback starts at the newest.
			if (firstWild) {
				animated.index =
						(animated.previousIndex =
								(animated.animationLength));
			} else {
				animated.index = 1;
				animated.previousIndex = 1;
			}
			this.first = firstWild;
			this.mapView = animated;
		}

        @Override
		public void run() {
			try {
				try {
					sleep(ANIMATION_PAUSE_INIT);
				} catch (InterruptedException e) {
					return;
				}
				mapView.load();

				for (;;) {
					synchronized (mapView.animationLock) {
						if (mapView.animation != this) {
							return;
						}
					}
					// While the shown frame is still loading it waits ANIMATION_PAUSE * density
					// first, e.g. 600 ms at density 1.5.
					boolean loading = mapView.isLoading(mapView.index);
					if (loading && MMath.round(ANIMATION_PAUSE * mapView.density) > 0) {
						try {
							sleep(MMath.round(ANIMATION_PAUSE * mapView.density));
						} catch (InterruptedException e) {
							return;
						}
					}
					synchronized (mapView.animationLock) {
						if (mapView.animation != this) {
							return;
						}
					}
					// The first pass ends when index 1 is reached. With 3 frames it goes 3, 2, 1
					// with the longer pause and then wraps to 3.
					if (first) {
						if (mapView.index == 1) {
							first = false;
						}
					}
					synchronized (mapView.indexLock) {
						mapView.previousIndex = mapView.index;
						if (first) {
							--mapView.index;
						} else if (mapView.index == 1) {
							mapView.index = mapView.animationLength;
						} else {
							--mapView.index;
						}
					}
					mapView.sendTime();
					mapView.lazyInvalidate();
					loading = first ? mapView.isLoading(mapView.index)
							: mapView.isLoading();
					// While loading, a step waits twice the normal pause (800 ms), during the
					// first pass 1600 ms, else 400 ms.
					int pause;
					if (loading) {
						pause = ANIMATION_PAUSE * 2;
					} else if (first) {
						pause = ANIMATION_PAUSE_FIRST;
					} else {
						pause = ANIMATION_PAUSE;
					}
					if (pause > 0) {
						try {
							sleep(pause);
						} catch (InterruptedException e) {
							return;
						}
					}
					synchronized (mapView.animationLock) {
						if (mapView.animation != this) {
							return;
						}
					}
					// Prefetches after every step unless teardown has begun.
					if (!mapView.recycle) {
						mapView.load();
					}
				}
			} finally {
				// Clears the field only if no newer thread replaced this one.
				synchronized (mapView.animationLock) {
					if (mapView.animation == this) {
						mapView.animation = null;
					}
				}
			}
		}
	}

	/**
	 * State of one tile in one frame, guarded by its own monitor: the decoded bitmap, the count of
	 * failed requests, the one-shot fresh flag, and loading, which is true from sending a request
	 * until its reply, failure or cancellation.
	 */
	private static class MapObject {
		WearService2.CachedBitmap bitmap;

		int loadExceptions;
		boolean fresh;
		boolean loading;

		MapObject() {
			this.loading = false;
		}
	}

	/**
	 * One request for tile x/y of a frame at a zoom, with the sample size used to decode the
	 * reply.
	 */
	static class LoadObject {
	    int	x;
	    int	y;
	    int	index;
	    int	sampleSize;
	    int	realZoom;

	    public LoadObject(int x, int y, int index, int sampleSize, int realZoom) {
	        this.x = x;
	        this.y = y;
	        this.index = index;
	        this.sampleSize = sampleSize;
	        this.realZoom = realZoom;
	    }

	    @Override
	    public boolean equals(Object o) {
	        if (o != null && o instanceof LoadObject) {
	            LoadObject loadObject = (LoadObject) o;

	            // sampleSize is not compared, so the Recycler can match a request without knowing
	            // the sample size it was sent with.
	            return x == loadObject.x && y == loadObject.y && index == loadObject.index && realZoom == loadObject.realZoom;
	        }

	        return false;
	    }

	}

	/**
	 * Receives WearService2 results and matches them by URL to the requests in loadObjects.
	 */
	static class ImageLoadHandler implements WearService2.LoadHandler {
	    final AnimatedMapView	view;

	    ImageLoadHandler(AnimatedMapView view) {
	        this.view = view;
	    }

	    /**
	     * Removes the URL from loadObjects and counts one pending load fewer in every branch. A
	     * known tile gets its failure counted and is requested again, under the tiles then
	     * MapObject lock order, until MAX_LOAD_EXCEPTIONS is reached.
	     */
	    @Override
	    public void failure(String url) {
	        LoadObject loadObject = null;
	        synchronized (view.loadObjects) {
	            loadObject = view.loadObjects.remove(url);
	        }
	        if (loadObject != null) {
	            MapObject mapObject = view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index);
	            if (mapObject != null) {
	                int loadExceptions;
	                synchronized (mapObject) {
	                    mapObject.loadExceptions++;
	                    mapObject.loading = false;
	                    loadExceptions = mapObject.loadExceptions;
	                }
	                if (loadExceptions < MAX_LOAD_EXCEPTIONS) {
	                    // In the lock order tiles, mapObject, as load takes the tiles lock too.
	                    synchronized (view.tiles) {
	                        synchronized (mapObject) {
	                            view.load(mapObject, loadObject.x, loadObject.y, loadObject.index, loadObject.realZoom);
	                        }
	                    }
	                    view.sendLoadHandler(-1, loadExceptions);
	                } else {
	                    view.sendLoadHandler(-1, loadExceptions);
	                }
	            } else
	                view.sendLoadHandler(-1, 0);
	        } else {
	            view.sendLoadHandler(-1, 0);
	        }
	    }

	    @Override
	    public void outOfMemory() {
	        view.sendLoadHandlerOutOfMemory();
	    }

	    /**
	     * Decodes the reply at the request's sample size and format and closes the stream. A
	     * newest-frame reply with a date updates latest and the labels and releases parked
	     * requests; the bitmap is then stored, or dropped if the tile was removed or its request
	     * cancelled.
	     */
	    @Override
	    public void success(String url, InputStream is, Calendar date) {
	        LoadObject loadObject = null;
	        synchronized (view.loadObjects) {
	            loadObject = view.loadObjects.remove(url);
	        }
	        if (loadObject != null) {
	            BitmapFactory.Options option = new BitmapFactory.Options();
	            option.inSampleSize = loadObject.sampleSize;
	            option.inPreferredConfig = AnimatedMapView.CONF;
	            Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);

	            try {
	                is.close();
	            } catch (IOException ex) {
	                Log.w("RainAlarm", ex);
	            }

	            MapObject mapObject = view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index);

	            if (mapObject != null) {
	                int loadExceptions;
	                synchronized (mapObject) {
	                    loadExceptions = mapObject.loadExceptions;
	                }

	                if (loadObject.index == 1 && date != null) {
	                    int min = date.get(Calendar.MINUTE);

	                    // round down to the animation interval
	                    if ((min % view.intervalInMins) != 0)
	                        date.add(Calendar.MINUTE, -(min % view.intervalInMins));

	                    boolean fire = false;

	                    synchronized (view.latestSync) {
	                        // Only a newer date replaces latest; from latest 10:35 with a 5-minute
	                        // interval and rate 2 the labels become 10:30, 10:20, 10:10.
	                        if (view.latest == null || date.after(view.latest)) {
	                            view.latest = date;
	                            Calendar current = (Calendar) view.latest.clone();

	                            current.add(Calendar.MINUTE, -view.intervalInMins);

	                            for (int j = 0; j < view.animationLength; j++) {
	                                view.times[j] = view.prettyTimeFormat.format(current.getTime());
	                                current.add(Calendar.MINUTE, -view.intervalInMins * view.animationRate);
	                            }

	                            fire = true;

	                            view.sendTime();

	                        } else if (view.latest != null)
	                            fire = true;
	                    }

	                    // Parked requests are sent now that older dates can be built; checkLoading
	                    // is false because they were counted as pending when parked.
	                    if (fire) {
	                        List<LoadObject> loadObjectList = null;

	                        synchronized (view.loadObjects) {
	                            if (view.loadObjectsLeft.size() > 0) {
	                                loadObjectList = new ArrayList<>(view.loadObjectsLeft);
	                                view.loadObjectsLeft.clear();
	                            }
	                        }

	                        if (loadObjectList != null) {
	                            for (LoadObject o : loadObjectList) {
	                                MapObject leftObject = view.get(new XYObject(o.x, o.y), o.index);

	                                if (leftObject != null) {
	                                    synchronized (view.tiles) {
	                                        synchronized (leftObject) {
	                                            leftObject.loading = false;
	                                            view.load(leftObject, o.x, o.y, o.index, o.realZoom, false);
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }

	                boolean cancel;
	                synchronized (mapObject) {
	                    // loading is cleared by pause, refresh and the Recycler, so a cleared flag
	                    // means the request was cancelled while in flight.
	                    cancel = !mapObject.loading;
	                }

	                if (view.get(new XYObject(loadObject.x, loadObject.y), loadObject.index) == null || cancel) {
	                    if (bitmap != null)
	                        bitmap.recycle();

	                    synchronized (mapObject) {
	                        if (mapObject.bitmap != null) {
	                            mapObject.bitmap.recycle();
	                            mapObject.bitmap = null;
	                        }
	                        mapObject.loading = false;
	                    }
	                } else {
	                    // The previous bitmap is recycled before being replaced by the new one.
	                    synchronized (mapObject) {
	                        mapObject.loading = false;
	                        if (mapObject.bitmap != null)
	                            mapObject.bitmap.recycle();
	                        if (bitmap != null)
	                            mapObject.bitmap = new WearService2.CachedBitmap(bitmap, date, loadObject.sampleSize);
	                        mapObject.loadExceptions = loadExceptions;
	                    }

	                    boolean current;

	                    synchronized (view.indexLock) {
	                        // Redraw only when the tile is visible now: base tiles always, frame
	                        // tiles only if their frame is on screen.
	                        current = bitmap != null && (loadObject.index == 0 || view.index == loadObject.index);
	                    }

	                    if (current)
	                        view.lazyInvalidate();

	                    view.sendLoadHandler(-1, loadExceptions);
	                }
	            }
	        } else if (is != null) {
	            // A reply for an unknown URL, e.g. one cancelled meanwhile, is only closed.
	            try {
	                is.close();
	            } catch (IOException ex) {
	                Log.w("RainAlarm", ex);
	            }
	        }
	    }
	}

	/**
	 * A grid cell; x and y from XYObject identify the tile in objectMaps and loadObjects, map
	 * tells the Recycler which layer it belongs to, and left..bottom is its rectangle in full-map
	 * pixels.
	 */
	static class TileObject extends XYObject {
		boolean map;
		int bottom;
		int left;
		int right;
		int top;
		int zoom;

		TileObject(boolean isMap, int x, int y, int zoom,
				int left, int top, int right, int bottom) {
			super(x, y);
			this.map = isMap;
			this.zoom = zoom;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
