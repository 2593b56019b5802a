package de.syrero.rain.plus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.MapOverlay;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.rain.wear.WearConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's map: as large as the whole map at its zoom, it draws the base map and the newest
 * rain layer of the part that its container shows, the location, and the radius as a circle or
 * sector. Tiles are fetched over HTTP in the background. The radius or sector and the map
 * copyright are shown as text by the holder.
 */
public class MapView extends View implements MapOverlay, WearConstants {

	static final int TILE_SIZE = 256;
	static final int MAP_MAX_ZOOM = 11;
	/**
	 * Rain tiles exist up to this zoom; above it they are drawn larger, as on the watch.
	 */
	static final int RAIN_MAX_ZOOM = 9;
	static final int MAX_LOAD_EXCEPTIONS = 4;
	static final int TIMEOUT = 15000;

	private final float[] location;
	/**
	 * The location that is drawn: location, or LocationUtil's when location is none.
	 */
	private final float[] own;
	private final double[] ownDouble;
	private final double[] kmLocation;
	private final Handler loadHandler;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean fresh;
	private final TouchableLinearLayout holder;
	private final float density;
	private final String mapPrefix;
	private final int mapLayerAlpha;
	private final Bitmap arrow;
	private final Bitmap emptyMap;
	private final String copyright;

	private int zoom;
	private int mapZoom;
	private float mapScale;
	private double pixelPerKm;
	private int rainZoom;
	private float rainScale;
	private int width;
	private int height;

	private float radius;
	private int radiusPixel;
	private boolean sector = false;
	private int sectorFrom;
	private int sectorTo;

	/**
	 * Tiles by URL; only the main thread uses these.
	 */
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private final Map<String, Integer> loadExceptions = new HashMap<String, Integer>();
	private final Set<String> loading = new HashSet<String>();
	private boolean recycled = false;
	private int reportedLoaded = -1;
	private int reportedTotal = -1;

	private final Paint paint = new Paint();
	private final Paint radiusPaint = new Paint();
	private final Rect visible = new Rect();
	private final Rect tileRect = new Rect();
	private final RectF oval = new RectF();

	/**
	 * This view shows the newest rain layer and no viewing direction, so intervalInMins,
	 * animationLength, animationRate, viewingDirection, orientation and timeHandler (the watch
	 * map's animation and sensor settings) are not used.
	 *
	 * @param location
	 *            { longitude, latitude }, 360 for none
	 * @param loadHandler
	 *            gets arg1 = visible tiles loaded or given up, arg2 = visible tiles
	 * @param radius
	 *            in km
	 * @param mapLayerAlpha
	 *            alpha of the rain layer over the opaque base map
	 * @param fresh
	 *            fetch the tiles bypassing caches
	 * @param zoom
	 *            the map's zoom, the whole map is 256 * 2^zoom pixels wide
	 * @param extraTop
	 *            move the text down below a bar
	 * @param holder
	 *            shows the text over the map
	 */
	public MapView(Context context, float[] location, Handler loadHandler,
			int intervalInMins, int animationLength, int animationRate, float radius,
			boolean viewingDirection, int orientation, int mapLayerAlpha, boolean fresh,
			int zoom, Handler timeHandler, boolean extraTop, TouchableLinearLayout holder) {
		super(context);
		this.location = location;
		this.own = location[0] < -180 || location[0] > 180 || location[1] < -85
				|| location[1] > 85 ? LocationUtil.getLocation(context) : location;
		this.ownDouble = new double[] { own[0], own[1] };
		this.kmLocation = GeoToolDouble.getKmDefault(ownDouble, null);
		this.loadHandler = loadHandler;
		this.fresh = fresh;
		this.holder = holder;
		this.density = context.getResources().getDisplayMetrics().density;
		this.mapPrefix = density >= MY_HDPI ? "hdmz/" : "mz/";
		this.mapLayerAlpha = mapLayerAlpha;
		this.arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		this.emptyMap = BitmapFactory.decodeResource(getResources(), R.drawable.tilebackground);
		this.copyright = context.getText(R.string.osm_copyright).toString();
		this.zoom = zoom;
		this.radius = radius;
		radiusPaint.setAntiAlias(true);
		radiusPaint.setColor(Color.BLACK);
		radiusPaint.setStrokeWidth(1.5F * density);
		radiusPaint.setStyle(Paint.Style.STROKE);
		onZoom();
		holder.configure(extraTop ? 4 + 48 : 4, 4, Color.WHITE, density);
		showText();
	}

	/**
	 * Base tiles exist up to MAP_MAX_ZOOM, rain tiles up to RAIN_MAX_ZOOM; above, the last ones
	 * are drawn larger.
	 */
	private void onZoom() {
		mapZoom = Math.min(zoom, MAP_MAX_ZOOM);
		mapScale = (float) Math.pow(2, zoom - mapZoom);
		pixelPerKm = PIXEL_PER_KMS[mapZoom];
		rainZoom = Math.min(zoom, RAIN_MAX_ZOOM);
		rainScale = (float) Math.pow(2, zoom - rainZoom);
		double minLongitude = -180D;
		double maxLongitude = 180D;
		width = (int) (Math.abs(minLongitude - maxLongitude) * GeoToolDouble.KM_PER_DEGREE * pixelPerKm
				* mapScale);
		height = (int) (Math.abs(GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1])
				- GeoToolDouble.mercator(-GeoToolDouble.REFERENCE[1]))
				* GeoToolDouble.KM_PER_DEGREE * pixelPerKm * mapScale);
		radiusPixel = MMath.round(GeoToolDouble.adaptRadius(ownDouble, kmLocation, radius)
				* pixelPerKm * mapScale);
	}

	/**
	 * The location that the map was created with, { longitude, latitude }.
	 */
	public float[] getLocation() {
		return location;
	}

	/**
	 * Pixel position of { longitude, latitude } in the whole map: x counts from longitude -180, y
	 * from the mercator value of REFERENCE[1].
	 */
	public int[] toPixels(float[] location) {
		double minLongitude = -180D;
		double dMinLongitude = Math.abs((minLongitude - location[0]) * GeoToolDouble.KM_PER_DEGREE);
		double dMinMercator = GeoToolDouble.mercator(GeoToolDouble.REFERENCE[1])
				- GeoToolDouble.mercator(location[1]);
		double dMinMercatorKm = Math.abs(dMinMercator * GeoToolDouble.KM_PER_DEGREE);
		int left = (int) (dMinLongitude * pixelPerKm * mapScale);
		int top = (int) (dMinMercatorKm * pixelPerKm * mapScale);
		return new int[] { left, top };
	}

	/**
	 * Pixel position of the drawn location in the whole map.
	 */
	public int[] getPixelLocation() {
		return toPixels(own);
	}

	/**
	 * A distance in pixels from the location as km on the ground.
	 */
	public float convertRadius(int radiusPixel) {
		double km = radiusPixel / (pixelPerKm * mapScale);
		return (float) GeoToolDouble.adaptRadiusKm(ownDouble, kmLocation, km);
	}

	/**
	 * Draws the radius in km.
	 */
	public void viewRadius(float radius) {
		this.radius = radius;
		radiusPixel = MMath.round(GeoToolDouble.adaptRadius(ownDouble, kmLocation, radius)
				* pixelPerKm * mapScale);
		showText();
		invalidate();
	}

	@Override
	public void viewSector(int sectorFrom, int sectorTo) {
		this.sector = true;
		this.sectorFrom = sectorFrom;
		this.sectorTo = sectorTo;
		showText();
		invalidate();
	}

	private void showText() {
		List<String> texts = new ArrayList<String>(2);
		if (!sector) {
			texts.add(getContext().getString(R.string.radius, MMath.round(radius)));
		} else if (sectorFrom == sectorTo) {
			texts.add(getContext().getString(R.string.sector_none));
		} else {
			texts.add(getContext().getString(R.string.sector, sectorFrom, sectorTo));
		}
		texts.add(copyright);
		holder.setText(texts);
		holder.invalidate();
	}

	public void setZoom(int zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			onZoom();
			// The size of the whole map changes with the zoom.
			requestLayout();
			invalidate();
		}
	}

	public int getIntrinsicWidth() {
		return width;
	}

	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	@Override
	public void recycle() {
		recycled = true;
		bitmaps.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (recycled || !getLocalVisibleRect(visible)) {
			return;
		}
		Set<String> wanted = new HashSet<String>();
		paint.setAlpha(255);
		int loaded = drawTiles(canvas, true, wanted);
		paint.setAlpha(mapLayerAlpha);
		loaded += drawTiles(canvas, false, wanted);
		paint.setAlpha(255);
		// Tiles that left the view are dropped.
		bitmaps.keySet().retainAll(wanted);
		loadExceptions.keySet().retainAll(wanted);
		if (loaded != reportedLoaded || wanted.size() != reportedTotal) {
			reportedLoaded = loaded;
			reportedTotal = wanted.size();
			loadHandler.sendMessage(loadHandler.obtainMessage(0, loaded, wanted.size()));
		}

		int[] pixels = getPixelLocation();
		// A sweep of 0 is no sector, so the whole circle is drawn. drawArc counts from 3 o'clock,
		// hence the 90 degrees.
		int sweep = (sectorTo - sectorFrom + 360) % 360;
		if (sweep == 0) {
			canvas.drawCircle(pixels[0], pixels[1], radiusPixel, radiusPaint);
		} else {
			oval.set(pixels[0] - radiusPixel, pixels[1] - radiusPixel,
					pixels[0] + radiusPixel, pixels[1] + radiusPixel);
			canvas.drawArc(oval, sectorFrom - 90, sweep, true, radiusPaint);
		}
		// The arrow's tip marks the location.
		canvas.drawBitmap(arrow, pixels[0] - arrow.getWidth() / 2,
				pixels[1] - arrow.getHeight(), paint);
	}

	/**
	 * Draws the visible tiles of the base map or the rain layer, asks for those still missing,
	 * adds their URLs to wanted and returns how many are loaded or given up.
	 */
	private int drawTiles(Canvas canvas, boolean map, Set<String> wanted) {
		int tileZoom = map ? mapZoom : rainZoom;
		float size = TILE_SIZE * (map ? mapScale : rainScale);
		int last = (1 << tileZoom) - 1;
		int loaded = 0;
		for (int x = Math.max(0, (int) (visible.left / size)),
				toX = Math.min(last, (int) ((visible.right - 1) / size)); x <= toX; x++) {
			for (int y = Math.max(0, (int) (visible.top / size)),
					toY = Math.min(last, (int) ((visible.bottom - 1) / size)); y <= toY; y++) {
				String url;
				if (map) {
					url = PICTURE_URL_START_OSM_NEW + mapPrefix + tileZoom + "/" + x + "/" + y
							+ ".png";
				} else {
					// Rain tiles lie in folders of 8 by 8.
					url = PICTURE_URL_START_NEW + "z" + tileZoom + "/" + x / 8 + "_" + y / 8
							+ "/" + x + "_" + y + ".png";
				}
				wanted.add(url);
				tileRect.set(MMath.round(x * size), MMath.round(y * size),
						MMath.round((x + 1) * size), MMath.round((y + 1) * size));
				Bitmap bitmap = bitmaps.get(url);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, null, tileRect, paint);
					loaded++;
					continue;
				}
				if (map && emptyMap != null) {
					canvas.drawBitmap(emptyMap, null, tileRect, paint);
				}
				Integer exceptions = loadExceptions.get(url);
				if (exceptions != null && exceptions >= MAX_LOAD_EXCEPTIONS) {
					loaded++;
				} else {
					load(url);
				}
			}
		}
		return loaded;
	}

	/**
	 * Fetches a tile in the background; the result is stored and drawn on the main thread.
	 */
	private void load(final String url) {
		if (!loading.add(url)) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url)
							.openConnection();
					connection.setUseCaches(!fresh);
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					try {
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = connection.getInputStream();
							bitmap = BitmapFactory.decodeStream(in);
							in.close();
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					Log.w(TAG, "failed loading " + url, e);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading.remove(url);
						if (recycled) {
							return;
						}
						if (result != null) {
							bitmaps.put(url, result);
						} else {
							Integer exceptions = loadExceptions.get(url);
							loadExceptions.put(url, exceptions == null ? 1 : exceptions + 1);
						}
						invalidate();
					}
				});
			}
		});
	}
}
