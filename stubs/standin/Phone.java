/*
 * Stand-in for the phone, the other device of the wearable data layer: it connects itself as a
 * node, answers the watch's messages from the phone's stored settings, its provider list and the
 * tile server, and records every message. See README, "Stand-ins".
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import de.syrero.rain.wear.WearService2;
import de.syrero.rain.wear.WearUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Phone implements NodeApi.Peer {
	private final SharedPreferences preferences;

	/** Every message received, as "path payload". */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	/** Radar providers: { top, left, bottom, right } in degrees and their copyright. */
	public final List<Object[]> providers = new ArrayList<Object[]>();

	private Phone(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		providers.add(new Object[] { 55.5, 2.5, 45.5, 18.5, "Radar: Example Weather Service Europe" });
		providers.add(new Object[] { 50.0, -125.0, 25.0, -65.0, "Radar: Example Weather Service America" });
	}

	/** Connects a phone whose settings are the default preferences of context. */
	public static Phone connect(Context context) {
		Phone phone = new Phone(context);
		Wearable.NodeApi.connectPeer(phone);
		return phone;
	}

	public void disconnect() {
		Wearable.NodeApi.disconnectPeer(this);
	}

	@Override
	public String getId() {
		return "phone";
	}

	@Override
	public void onMessage(String path, byte[] data) {
		String text = data == null ? "" : new String(data, StandardCharsets.UTF_8);
		received.add(path + " " + text);
		try {
			if (path.equals("getPreferences")) {
				JSONArray request = new JSONArray(text);
				JSONArray answer = new JSONArray();
				for (int i = 0; i < request.length(); i += 3) {
					answer.put(request.getString(i)).put(request.getString(i + 1))
							.put(stored(request.getString(i + 1), request.getString(i), request.get(i + 2)));
				}
				answer(path, answer.toString());
			} else if (path.startsWith("getPreference_")) {
				JSONArray request = new JSONArray(text);
				String type = path.substring("getPreference_".length());
				type = "java.lang." + (type.equals("int") ? "Integer" : Character.toUpperCase(type.charAt(0)) + type.substring(1));
				answer(path, new JSONArray().put(request.getString(0))
						.put(stored(type, request.getString(0), request.get(1))).toString());
			} else if (path.equals("copyrights")) {
				JSONArray list = new JSONArray();
				for (Object[] provider : providers) {
					list.put(new JSONArray().put(provider[0]).put(provider[1]).put(provider[2]).put(provider[3]).put(provider[4]));
				}
				// The watch reads all elements but the last one.
				list.put(0);
				DataMap map = new DataMap();
				map.putString("copyrights", list.toString());
				WearableListenerService.dispatchDataChanged(new DataEvent(DataEvent.TYPE_CHANGED, new DataItem("/copyrights", map)));
			} else if (path.equals("loadImage")) {
				loadImage(new JSONArray(text).getString(0));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	private Object stored(String type, String key, Object defaultValue) {
		if (!preferences.contains(key)) {
			return defaultValue;
		} else if (type.equals("java.lang.Boolean")) {
			return preferences.getBoolean(key, false);
		} else if (type.equals("java.lang.Integer")) {
			return preferences.getInt(key, 0);
		} else if (type.equals("java.lang.Long")) {
			return preferences.getLong(key, 0);
		}
		return (double) preferences.getFloat(key, 0);
	}

	private void answer(String path, String json) {
		WearableListenerService.dispatchMessage(new MessageEvent(path, json.getBytes(StandardCharsets.UTF_8)));
	}

	/** Fetches the tile and sends it as an /image item, or its URL as loadFailure. */
	private void loadImage(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			byte[] image;
			try (InputStream in = connection.getInputStream()) {
				image = in.readAllBytes();
			}
			long modified = connection.getLastModified();
			String date = WearUtil.getServerDateFormat().format(new Date(modified == 0 ? System.currentTimeMillis() : modified));
			DataMap map = new DataMap();
			map.putAsset(url, Asset.createFromBytes(image));
			map.putAsset(WearService2.KEY_LASTMODIFIED_PREFIX + url, Asset.createFromBytes(date.getBytes(StandardCharsets.UTF_8)));
			WearableListenerService.dispatchDataChanged(new DataEvent(DataEvent.TYPE_CHANGED, new DataItem("/image", map)));
		} catch (java.io.IOException e) {
			answer("loadFailure", url);
		}
	}
}
