/*
 * Shares one reference-counted connection to the Wearable data layer and sends messages through it
 * to every connected node. getInstance hands out the single instance: it builds a new one that
 * starts connecting when none exists or the last was fully closed, and otherwise counts one more
 * holder. Each holder calls close once, and the close that brings the count to zero disconnects.
 * Sending methods first get node ids through getNodes, which waits in waitForConnection until
 * ConnectionListener2 reports, then fetches and caches them. Payloads are JSON arrays or plain
 * strings encoded as UTF-8.
 */
package de.syrero.rain.wear;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WearLoader2 {
	private static final String MESSAGE_LOAD_IMAGE = "loadImage";
	private static final String MESSAGE_STOP_IMAGE_LOADING = "stopImageLoading";
	private static final String MESSAGE_LOAD_IMAGE_START = "loadImageStart";
	private static final String MESSAGE_LOAD_IMAGE_STOP = "loadImageStop";
	private static final String MESSAGE_CLOSE_NOTIS = "closeNotis";

	/**
	 * Message paths, and the class names that getPreferences sends. A boxed value's
	 * getClass().getName() equals one of these; for example, Integer.valueOf(4) gives
	 * java.lang.Integer.
	 */
	public static final String MESSAGE_COPYRIGHTS = "copyrights";
	public static final String MESSAGE_GET_PREFERENCES = "getPreferences";
	public static final String CLASS_GET_PREFERENCES_BOOLEAN = "java.lang.Boolean";
	public static final String CLASS_GET_PREFERENCES_FLOAT = "java.lang.Float";
	public static final String CLASS_GET_PREFERENCES_INT = "java.lang.Integer";
	public static final String CLASS_GET_PREFERENCES_LONG = "java.lang.Long";
	public static final String MESSAGE_GET_PREFERENCE_BOOLEAN = "getPreference_boolean";
	public static final String MESSAGE_GET_PREFERENCE_FLOAT = "getPreference_float";
	public static final String MESSAGE_GET_PREFERENCE_INT = "getPreference_int";
	public static final String MESSAGE_GET_PREFERENCE_LONG = "getPreference_long";

	/**
	 * Replaced only under the class lock in getInstance, and only when it is absent or closed.
	 */
	private static WearLoader2 INSTANCE = null;

	/**
	 * connecting is true while an attempt is pending. connected's monitor guards both flags and
	 * carries the wait and notify between waitForConnection and the listener.
	 */
	AtomicBoolean connecting = new AtomicBoolean(false);
	AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Number of holders; the instance counts as closed at zero or below.
	 */
	private AtomicInteger acquired = new AtomicInteger(0);

	private GoogleApiClient client;
	private Context context;

	/**
	 * Cached node ids, and the lock for the cache and nodesReceived.
	 */
	ArrayList nodes = new ArrayList(1);

	boolean nodesReceived = false;

	/**
	 * The creator is the first holder. connecting is set before connect() so that a caller of
	 * waitForConnection waits instead of failing at once.
	 */
	private WearLoader2(Context context) {
		this.context = context;

		acquire();

		ConnectionListener2 connectionListener = new ConnectionListener2(this);

		connecting.set(true);

		client = new GoogleApiClient.Builder(context).addApi(Wearable.API)
				.addConnectionCallbacks(connectionListener)
				.addOnConnectionFailedListener(connectionListener).build();

		client.connect();
	}

	private void acquire() {
		// A count that was already negative, e.g. -1 rising to 0, means more closes than acquires.
		if (acquired.incrementAndGet() <= 0) {
			throw new IllegalStateException("aquired.incrementAndGet() <= 0");
		}
	}

	private boolean closed() {
		return acquired.get() <= 0;
	}

	public static synchronized WearLoader2 getInstance(Context context) {
		if (INSTANCE == null || INSTANCE.closed()) {
			INSTANCE = new WearLoader2(context);
		} else {
			INSTANCE.acquire();
		}

		return INSTANCE;
	}

	/**
	 * Sends the array's JSON text under the given path to each node. A NullPointerException from
	 * one send is logged and the loop moves on.
	 */
	private void getPreference(JSONArray data, String path)
			throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		String json = data.toString();

		byte[] bytes;

		try {
			bytes = json.getBytes(WearConstants.UTF8);
		} catch (UnsupportedEncodingException e) {
			bytes = json.getBytes();
		}

		for (String node : nodes) {
			try {
				Wearable.MessageApi.sendMessage(client, node, path, bytes);
			} catch (NullPointerException e) {
				Log.w(WearConstants.TAG, "NullPointer " + node + " "
						+ (client != null));
			}
		}
	}

	/**
	 * Waits in steps of 1000 ms while a connection is pending, and an interrupt ends the wait
	 * early. Returns only when connected; throws after a failure, after close, or when interrupted
	 * before connecting.
	 */
	private void waitForConnection() throws NoConnectionAvailableException2 {
		synchronized (connected) {
			try {
				while (connected.get() == false && connecting.get()) {
					connected.wait(1000);
				}
			} catch (InterruptedException e) {
				Log.w(WearConstants.TAG, "waiting for connected interrupted");
			}

			if (connected.get() == false) {
				throw new NoConnectionAvailableException2();
			}
		}
	}

	public void close() {
		int newValue;
		// Under getInstance's lock, so it cannot take up an instance that this call is closing.
		synchronized (WearLoader2.class) {
			newValue = acquired.decrementAndGet();
		}

		// The last holder clears both flags and notifies, so waiters stop and throw; it then
		// disconnects the client.
		if (newValue <= 0) {
			synchronized (connected) {
				connecting.set(false);
				connected.set(false);
				connected.notify();
			}

			if (client != null) {
				client.disconnect();
				client = null;
			}

			// A count below zero still disconnects before the exception reports the extra close.
			if (newValue < 0) {
				throw new IllegalStateException();
			}
		}
	}

	public void closeNotis(int id) throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		// The id travels as decimal text, e.g. 12 becomes the two bytes of "12".
		String json = Integer.toString(id);

		byte[] bytes;

		try {
			bytes = json.getBytes(WearConstants.UTF8);
		} catch (UnsupportedEncodingException e) {
			bytes = json.getBytes();
		}

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, MESSAGE_CLOSE_NOTIS,
					bytes);
		}
	}

	/**
	 * Blocks until connected and throws if the connection failed or was closed.
	 */
	public GoogleApiClient getClient() throws NoConnectionAvailableException2 {
		waitForConnection();

		return client;
	}

	public void getCopyrights() throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		for (String node : nodes) {
			Wearable.MessageApi
					.sendMessage(client, node, MESSAGE_COPYRIGHTS, null);
		}
	}

	/**
	 * Node ids are cached. The cache is fetched and an empty one refetched only off the main
	 * thread, since await() blocks. Throws if no node is reachable, or on the main thread before
	 * any fetch. The returned list is the shared cache itself.
	 */
	public Collection getNodes() throws NoConnectionAvailableException2 {
		synchronized (nodes) {
			// Off the main thread, a cached empty result is dropped so this call fetches again. On
			// the main thread it is kept, and the call throws below.
			if (nodesReceived && nodes.size() == 0
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				nodesReceived = false;
			}

			if (!nodesReceived) {
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					throw new NoConnectionAvailableException2("no nodes fetched yet");
				}

				waitForConnection();

				HashSet<String> n = new HashSet<String>();

				// await() blocks until the node query finishes.
				NodeApi.GetConnectedNodesResult result = Wearable.NodeApi
						.getConnectedNodes(client).await();

				for (Node node : result.getNodes()) {
					n.add(node.getId());
				}

				// The set drops duplicate ids before they enter the shared list.
				nodes.addAll(n);
				nodesReceived = true;
			}

			if (nodes.size() == 0) {
				throw new NoConnectionAvailableException2("no nodes available");
			}

			return nodes;
		}
	}

	/**
	 * The payload is [key, value] under the type's own path. For example, ("animationRate", 6) in
	 * the int form becomes ["animationRate",6] sent as getPreference_int. The other overloads
	 * differ only in type and path.
	 */
	public void getPreference(String key, float value)
			throws NoConnectionAvailableException2 {
		try {
			JSONArray data = new JSONArray();
			data.put(0, key);
			data.put(1, value);

			getPreference(data, MESSAGE_GET_PREFERENCE_FLOAT);
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	public void getPreference(String key, int value)
			throws NoConnectionAvailableException2 {
		try {
			JSONArray data = new JSONArray();
			data.put(0, key);
			data.put(1, value);

			getPreference(data, MESSAGE_GET_PREFERENCE_INT);
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	public void getPreference(String key, long value)
			throws NoConnectionAvailableException2 {
		try {
			JSONArray data = new JSONArray();
			data.put(0, key);
			data.put(1, value);

			getPreference(data, MESSAGE_GET_PREFERENCE_LONG);
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	public void getPreference(String key, boolean value)
			throws NoConnectionAvailableException2 {
		try {
			JSONArray data = new JSONArray();
			data.put(0, key);
			data.put(1, value);

			getPreference(data, MESSAGE_GET_PREFERENCE_BOOLEAN);
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Flattens the input into triples of key, class name and value. Keys {"animationRate"} with
	 * values {6} give ["animationRate","java.lang.Integer",6]. values must be at least as long as
	 * keys and hold no null entry, because getClass() is called on each.
	 */
	public void getPreferences(String[] keys, Object[] values)
			throws NoConnectionAvailableException2 {
		try {
			JSONArray data = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				data.put(i * 3, keys[i]);
				data.put(i * 3 + 1, values[i].getClass().getName());
				data.put(i * 3 + 2, values[i]);
			}

			getPreference(data, MESSAGE_GET_PREFERENCES);
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		synchronized (connected) {
			return connected.get();
		}
	}

	/**
	 * The payload order is picture id, zoom, index, fresh and hdpi, in slots 0 to 4.
	 */
	public void loadImage(String pictureId, int zoom, int index,
			boolean fresh, boolean hdpi)
			throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		try {
			JSONArray data = new JSONArray();
			data.put(0, pictureId);
			data.put(1, zoom);
			data.put(2, index);
			data.put(3, fresh);
			data.put(4, hdpi);

			String json = data.toString();

			byte[] bytes;

			try {
				bytes = json.getBytes(WearConstants.UTF8);
			} catch (UnsupportedEncodingException e) {
				bytes = json.getBytes();
			}

			for (String node : nodes) {
				try {
					Wearable.MessageApi.sendMessage(client, node,
							MESSAGE_LOAD_IMAGE, bytes);
				} catch (NullPointerException e) {
					Log.w(WearConstants.TAG, "NullPointer " + node + " "
							+ (client != null));
				}
			}
		} catch (JSONException e) {
			Log.w(WearConstants.TAG, "problem generating loadImage JSON "
					+ e.getMessage(), e);
		}
	}

	public void loadImageStart() throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		for (String node : nodes) {
			try {
				Wearable.MessageApi.sendMessage(client, node,
						MESSAGE_LOAD_IMAGE_START, null);
			} catch (NullPointerException e) {
				Log.w(WearConstants.TAG, "NullPointer " + node + " "
						+ (client != null));
			}
		}
	}

	public void loadImageStop() throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node,
					MESSAGE_LOAD_IMAGE_STOP, null);
		}
	}

	/**
	 * The picture id is sent as raw UTF-8 text, not as JSON.
	 */
	public void stopImageLoading(String pictureId)
			throws NoConnectionAvailableException2 {
		Collection<String> nodes = getNodes();

		byte[] bytes;

		try {
			bytes = pictureId.getBytes(WearConstants.UTF8);
		} catch (UnsupportedEncodingException e) {
			bytes = pictureId.getBytes();
		}

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node,
					MESSAGE_STOP_IMAGE_LOADING, bytes);
		}
	}

	/**
	 * Thrown when no connection is reached or no node is available.
	 */
	public static class NoConnectionAvailableException2 extends Exception {
		private static final long serialVersionUID = 1L;

		public NoConnectionAvailableException2() {
			super();
		}

		public NoConnectionAvailableException2(String reason) {
			super(reason);
		}
	}

	/**
	 * Each callback sets both flags and notifies under connected's monitor. Success and failure
	 * end the wait in waitForConnection. A suspension sets connecting again, so waiters keep
	 * waiting for a reconnect.
	 */
	private static class ConnectionListener2 implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {
		final WearLoader2 loader;

		ConnectionListener2(WearLoader2 loader) {
			this.loader = loader;
		}

		public void onConnected(Bundle connectionHint) {
			synchronized (loader.connected) {
				loader.connecting.set(false);
				loader.connected.set(true);
				loader.connected.notify();
			}
		}

		public void onConnectionFailed(ConnectionResult result) {
			synchronized (loader.connected) {
				loader.connecting.set(false);
				loader.connected.set(false);
				loader.connected.notify();
			}
		}

		public void onConnectionSuspended(int cause) {
			synchronized (loader.connected) {
				loader.connecting.set(true);
				loader.connected.set(false);
				loader.connected.notify();
			}
		}
	}
}
