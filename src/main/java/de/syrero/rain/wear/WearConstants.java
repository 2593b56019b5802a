/*
 * Constants shared by the wear code, which Main2 uses unqualified by implementing this interface.
 * They cover the log tag, a charset name and the UTC zone, state codes, preference key names and
 * their defaults, URL prefixes, a pixels-per-kilometre table and intent extra keys.
 */
package de.syrero.rain.wear;

import java.util.TimeZone;

public interface WearConstants {
	public static final String TAG = "RainAlarm";

	public static final boolean TESTING = false;
	public static final boolean TESTING_URL = false;

	/**
	 * Charset name for the message payloads WearLoader2 encodes; WearLoader2 falls back to the
	 * platform default if this name is unsupported.
	 */
	public static final String UTF8 = "UTF-8";

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Zero means success, and each failure state is a distinct negative code.
	 */
	public static final int STATE_OK = 0;
	public static final int STATE_NO_CONNECTIVITY = -1;
	public static final int STATE_OUT_OF_REACH = -2;
	public static final int STATE_NO_LOCATION = -3;
	public static final int STATE_TEMPORARY_DOWN = -4;

	/**
	 * Key names for preference values; Main2 requests ten of them, each paired with a default.
	 */
	public static final String PREFERENCES_ANIMATE = "animate";
	public static final String PREFERENCES_ANIMATION_INTERVAL = "animationLength";
	public static final String PREFERENCES_ANIMATION_RATE = "animationRate";
	public static final String PREFERENCES_VIEWING_DIRECTION = "viewingDirection";
	public static final String PREFERENCES_TRANSPARENCY = "transparency";
	public static final String PREFERENCES_LONGITUDE_ACTUAL = "longitude_actual";
	public static final String PREFERENCES_LATITUDE_ACTUAL = "latitude_actual";
	public static final String PREFERENCES_ALARMS_ENABLED_TIME = "alarmsEnabledTime";
	public static final String PREFERENCES_ALARMS_DISABLED_TIME = "alarmsDisabledTime";
	public static final String PREFERENCES_ALARM = "alarm";
	public static final String PREFERENCES_SHOW_RADIUS = "showRadius";
	public static final String PREFERENCES_RADIUS_NEW = "radiusNew";
	public static final String PREFERENCES_SECTOR_FROM = "sectorFrom";
	public static final String PREFERENCES_SECTOR_TO = "sectorTo";
	public static final String PREFERENCES_ZOOM_FLOAT = "zoomF";

	/**
	 * Main2 boxes several of these defaults into the values it sends along with the keys.
	 */
	public static final int DEFAULT_ANIMATION_RATE = 6;
	public static final int DEFAULT_INTERVAL = 5;
	public static final boolean DEFAULT_NETWORK_LOCATION = true;
	public static final int DEFAULT_ANIMATION_INTERVAL = 4;
	public static final boolean DEFAULT_VIEWING_DIRECTION = true;

	public static final int DEFAULT_MAX_ANIMATION_LENGTH = 13;

	public static final float DEFAULT_RADIUS = 75f;
	public static final boolean DEFAULT_SHOW_RADIUS = false;
	public static final int DEFAULT_SECTOR_FROM = 0;
	public static final int DEFAULT_SECTOR_TO = 0;

	public final static float MY_HDPI = 1.33f;

	public static final String PICTURE_URL_START_NEW = "http://images.radar-service.example/rain/g2/";
	public static final String PICTURE_URL_START_OSM_NEW = "http://osm.radar-service.example/rain/g2/";

	/**
	 * Index 0 holds 0, and from index 2 on every entry is twice the one before it, e.g. 0.0256
	 * after 0.0128.
	 */
	public static final double[] PIXEL_PER_KMS = new double[] {
			0,
			0.012798976081913445,
			0.02559795216382689,
			0.05119590432765378,
			0.10239180865530756,
			0.20478361731061512,
			0.40956723462123024,
			0.8191344692424605,
			1.638268938484921,
			3.276537876969842,
			6.553075753939684,
			13.106151507879368,
			26.212303015758735,
			52.42460603151747,
			104.84921206303494,
			209.69842412606988,
			419.39684825213976,
			838.7936965042795,
			1677.587393008559,
			3355.174786017118,
			6710.349572034236,
			13420.699144068472,
			26841.398288136945,
			53682.79657627389,
			107365.59315254778,
			214731.18630509556,
			429462.3726101911,
			858924.7452203822,
			1.7178494904407645E6,
			3.435698980881529E6,
			6.871397961763058E6,
	};

	/**
	 * Intent extra names that Main2 copies, when present, from its own intent onto the one that
	 * opens Main.
	 */
	public static final String KEY_WIDGET_ID = "widgetId";

	public static final String KEY_NOTIFICATION = "notification";
}
