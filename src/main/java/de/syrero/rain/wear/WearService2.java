package de.syrero.rain.wear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import de.syrero.rain.wear.util.RemotePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Receives images, copyrights and preference values sent over the Wearable data layer.
 */
public class WearService2 extends WearableListenerService {
    public static final String KEY_LASTMODIFIED_PREFIX = "lastModified_";
    public static final String KEY_TIMESTAMP = "timestamp_";
    private static final String MESSAGE_LOAD_FAILURE = "loadFailure";
    private static final String MESSAGE_LOAD_OUTOFMEMORY = "loadOutOfMemory";
    private static final String MESSAGE_START = "start";
    private static final String MESSAGE_CONTEXTUAL_NOTIFICATION = "contextualNotification";
    /**
     * Static, so handlers registered from anywhere get events from whichever service instance is
     * running. Every access locks the list itself, so registering from another thread cannot
     * interleave with the iteration over the handlers.
     */
    private static ArrayList loadHandlers = new ArrayList();
    /**
     * Maps a preference key to a list of RemotePreferences.Callback. A key has an entry only while
     * at least one callback waits on it, because unregistering drops empty lists and a reply
     * removes the whole entry.
     */
    private static HashMap callbacks = new HashMap();
    private static AtomicBoolean copyrightsSync = new AtomicBoolean(false);
    /**
     * Created in onCreate and cleared after onDestroy; every use of global and globalEditor holds
     * global_sync.
     */
    SharedPreferences global;
    SharedPreferences.Editor globalEditor;
    Object global_sync = new Object();

    public static void onMessageReceivedImpl(final Context context, MessageEvent messageEvent) {
    }

    public static void registerLoadHandler(LoadHandler handler) {
        synchronized (loadHandlers) {
            loadHandlers.add(handler);
        }
    }

    /**
     * Several callbacks may wait on the same key. Registering the same callback twice adds it
     * twice, so it is called twice when the reply arrives.
     */
    public static void registerPreferenceCallback(String key, RemotePreferences.Callback callback) {
        synchronized (callbacks) {
            List list = (List) callbacks.get(key);

            if (list == null) {
                list = new ArrayList(1);
                callbacks.put(key, list);
            }

            list.add(callback);
        }
    }

    public static void unregisterLoadHandler(LoadHandler handler) {
        synchronized (loadHandlers) {
            loadHandlers.remove(handler);
        }
    }

    /**
     * Removes one occurrence of the callback. Removing the last one drops the key, so a later
     * reply for that key is logged as having no callbacks.
     */
    public static void unregisterPreferenceCallback(String key, RemotePreferences.Callback callback) {
        synchronized (callbacks) {
            List list = (List) callbacks.get(key);

            if (list != null) {
                list.remove(callback);
                if (list.isEmpty()) {
                    callbacks.remove(key);
                }
            }
        }
    }

    public static boolean waitForCopyrights() {
        synchronized (copyrightsSync) {
            if (!copyrightsSync.get()) {
                try {
                    copyrightsSync.wait(5000);
                } catch (InterruptedException e) {
                    Log.w("RainAlarm", "interrupted");
                }
            }

            return copyrightsSync.get();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One editor is taken and reused for every preference reply; onMessageReceived uses it
        // under this same lock.
        synchronized (global_sync) {
            global = WearUtil.getPreferences(this);
            globalEditor = global.edit();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer events) {
        // The loader supplies the GoogleApiClient needed to open asset streams. The finally block
        // closes it however the loop ends, including the early return.
        WearLoader2 loader = WearLoader2.getInstance(this);

        try {
            // Fetched lazily on the first asset and reused for all later assets and events in this
            // buffer. If fetching fails it stays null and is tried again on the next asset.
            GoogleApiClient client = null;
            for (DataEvent event : events) {
                DataItem item = event.getDataItem();

                if (event.getType() == DataEvent.TYPE_CHANGED && item.getUri().getPath().equals("/image")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap map = dataMapItem.getDataMap();
                    Set keys = map.keySet();

                    // image and is stay null when the map holds no plain image key, and the
                    // handlers are still called with those nulls.
                    String image = null;
                    InputStream is = null;
                    Calendar lastModified = null;

                    // Every entry in an /image data map is read as an Asset. Keys starting with
                    // the lastModified prefix carry a date, keys starting with the timestamp
                    // prefix are ignored, and any other key names the image. If there are several
                    // image keys, the last one wins. Streams that are not handed on are closed.
                    for (String key : (Set<String>) keys) {
                        Asset asset = (Asset) map.get(key);

                        if (client == null) {
                            try {
                                client = loader.getClient();
                            } catch (WearLoader2.NoConnectionAvailableException2 e) {
                                Log.w("RainAlarm", e);
                            }
                        }

                        InputStream asyncIs;
                        try {
                            // await() blocks this listener thread until the asset's file
                            // descriptor is ready.
                            asyncIs = Wearable.DataApi.getFdForAsset(client, asset).await().getInputStream();
                        } catch (NullPointerException e) {
                            Log.w("RainAlarm", "problem getting asset stream", e);
                            // Returning here skips the remaining assets and events in the buffer;
                            // the finally block still closes the loader.
                            return;
                        }

                        if (key.startsWith(KEY_LASTMODIFIED_PREFIX)) {
                            // loadStream reads the stream to its end and closes it.
                            byte[] dateEnc = WearUtil.loadStream(asyncIs);

                            String dateText;

                            try {
                                dateText = new String(dateEnc, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                dateText = new String(dateEnc);
                            }

                            Date date;
                            try {
                                // The text is parsed with the server date format, shaped "EEE, dd
                                // MMM yyyy HH:mm:ss zzz". If parsing fails, the current time is
                                // used, so handlers still get a non-null lastModified.
                                date = WearUtil.getServerDateFormat().parse(dateText);
                            } catch (ParseException e) {
                                date = new Date();
                                Log.w("RainAlarm", "error parsing lastModified " + dateText + " - " + e.getMessage());
                            }

                            // setTime fixes the instant; the UTC zone only affects how later field
                            // reads on this Calendar are computed.
                            lastModified = Calendar.getInstance(WearConstants.UTC);
                            lastModified.setTime(date);
                        } else if (key.startsWith(KEY_TIMESTAMP)) {
                            try {
                                asyncIs.close();
                            } catch (IOException e) {
                            }
                            continue;
                        } else {
                            // Only the last image stream is handed on, so an earlier one is closed
                            // before it is replaced.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                            is = asyncIs;
                            image = key;
                        }
                    }

                    // Each handler receives the same stream object, so whatever one handler reads
                    // from it is no longer there for the next.
                    synchronized (loadHandlers) {
                        for (LoadHandler handler : (ArrayList<LoadHandler>) loadHandlers) {
                            handler.success(image, is, lastModified);
                        }
                    }
                } else if (event.getType() == DataEvent.TYPE_CHANGED && item.getUri().getPath().equals("/copyrights")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap map = dataMapItem.getDataMap();

                    String json = map.getString("copyrights");

                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        ArrayList list = new ArrayList(jsonArray.length() - 1);
                        for (int i = 0; i < jsonArray.length() - 1; i++) {
                            JSONArray innerArray = jsonArray.getJSONArray(i);
                            WearUtil.MyProvider provider = new WearUtil.MyProvider((float) innerArray.getDouble(0), (float) innerArray.getDouble(1), (float) innerArray.getDouble(2), (float) innerArray.getDouble(3), innerArray.getString(4));
                            list.add(provider);
                        }
                        // Providers are replaced before the flag is set, so a thread woken by
                        // notifyAll already sees the new list.
                        WearUtil.setProviders(list);
                        synchronized (copyrightsSync) {
                            copyrightsSync.set(true);
                            copyrightsSync.notifyAll();
                        }
                    } catch (JSONException e) {
                        Log.w("RainAlarm", "problem parsing copyrights JSON " + e.getMessage() + " - " + json);
                    }
                }
            }
        } finally {
            loader.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing is posted with no delay to the looper of the thread running onDestroy, so it
        // runs after the current message there. It takes global_sync, so it cannot interleave with
        // a preference reply that is still using globalEditor.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (global_sync) {
                    global = null;
                    globalEditor = null;
                }
            }
        }, 0);
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Paths are compared by exact string equality; any other path is ignored.
        String path = messageEvent.getPath();

        if (path.equals(MESSAGE_LOAD_FAILURE)) {
            // The payload is the failure reason as UTF-8 text, passed unchanged to every handler.
            byte[] data = messageEvent.getData();

            String failureReason;

            try {
                failureReason = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                failureReason = new String(data);
            }

            synchronized (loadHandlers) {
                for (LoadHandler handler : (ArrayList<LoadHandler>) loadHandlers) {
                    handler.failure(failureReason);
                }
            }
        } else if (path.equals(MESSAGE_LOAD_OUTOFMEMORY)) {
            synchronized (loadHandlers) {
                for (LoadHandler handler : (ArrayList<LoadHandler>) loadHandlers) {
                    handler.outOfMemory();
                }
            }
        } else if (path.equals("getPreference_boolean") || path.equals("getPreference_int") || path.equals("getPreference_long") || path.equals("getPreference_float")) {
            synchronized (global_sync) {
                byte[] data = messageEvent.getData();

                String jsonData;
                try {
                    jsonData = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    jsonData = new String(data);
                }

                try {
                    JSONArray jsonArray = new JSONArray(jsonData);
                    String key = jsonArray.getString(0);
                    List list;

                    synchronized (callbacks) {
                        list = (List) callbacks.remove(key);
                    }

                    if (list == null) {
                        Log.w("RainAlarm", "no callbacks available for received preferences");
                    } else {
                        if (path.equals("getPreference_boolean")) {
                            boolean value = jsonArray.getBoolean(1);
                            // The value is stored and applied before any callback runs, so a
                            // callback reading the shared preferences already sees it.
                            globalEditor.putBoolean(key, value);
                            globalEditor.apply();
                            for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                callback.get(key, value);
                            }
                        } else if (path.equals("getPreference_int")) {
                            int value = jsonArray.getInt(1);
                            globalEditor.putInt(key, value);
                            globalEditor.apply();
                            for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                callback.get(key, value);
                            }
                        } else if (path.equals("getPreference_long")) {
                            long value = jsonArray.getLong(1);
                            globalEditor.putLong(key, value);
                            globalEditor.apply();
                            for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                callback.get(key, value);
                            }
                        } else if (path.equals("getPreference_float")) {
                            float value = (float) jsonArray.getDouble(1);
                            globalEditor.putFloat(key, value);
                            globalEditor.apply();
                            for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                callback.get(key, value);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + jsonData);
                }
            }
        } else if (path.equals("getPreferences")) {
            synchronized (global_sync) {
                byte[] data = messageEvent.getData();

                String jsonData;
                try {
                    jsonData = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    jsonData = new String(data);
                }

                // The array is a flat list of triples [key, className, value, ...]; a length of 6
                // gives two entries, at indexes 0 and 3. The length must be a multiple of 3, since
                // the arrays hold length / 3 slots and the loop visits every third index.
                try {
                    JSONArray jsonArray = new JSONArray(jsonData);
                    String[] keys = new String[jsonArray.length() / 3];
                    String[] types = new String[jsonArray.length() / 3];
                    Object[] values = new Object[jsonArray.length() / 3];

                    for (int i = 0; i < jsonArray.length(); i += 3) {
                        String key = jsonArray.getString(i);
                        String className = jsonArray.getString(i + 1);

                        keys[i / 3] = key;
                        types[i / 3] = className;

                        // An unmatched class name leaves the value null. Such an entry matches no
                        // type in the second pass, so its callbacks are removed without being
                        // called and nothing is stored.
                        if (className.equals("java.lang.Boolean")) {
                            boolean value = jsonArray.getBoolean(i + 2);
                            values[i / 3] = value;
                        } else if (className.equals("java.lang.Integer")) {
                            int value = jsonArray.getInt(i + 2);
                            values[i / 3] = value;
                        } else if (className.equals("java.lang.Long")) {
                            long value = jsonArray.getLong(i + 2);
                            values[i / 3] = value;
                        } else if (className.equals("java.lang.Float")) {
                            float value = (float) jsonArray.getDouble(i + 2);
                            values[i / 3] = value;
                        }
                    }

                    // Everything is parsed before any callback is removed, so a JSONException
                    // anywhere leaves both preferences and callbacks untouched.
                    for (int i = 0; i < keys.length; i++) {
                        List list;

                        synchronized (callbacks) {
                            list = (List) callbacks.remove(keys[i]);
                        }

                        if (list == null) {
                            Log.w("RainAlarm", "no callbacks available for received preferences");
                        } else {
                            if (types[i].equals("java.lang.Boolean")) {
                                boolean value = (Boolean) values[i];
                                globalEditor.putBoolean(keys[i], value);
                                for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                    callback.get(keys[i], value);
                                }
                            } else if (types[i].equals("java.lang.Integer")) {
                                int value = (Integer) values[i];
                                globalEditor.putInt(keys[i], value);
                                for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                    callback.get(keys[i], value);
                                }
                            } else if (types[i].equals("java.lang.Float")) {
                                float value = (Float) values[i];
                                globalEditor.putFloat(keys[i], value);
                                for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                    callback.get(keys[i], value);
                                }
                            } else if (types[i].equals("java.lang.Long")) {
                                long value = (Long) values[i];
                                globalEditor.putLong(keys[i], value);
                                for (RemotePreferences.Callback callback : (List<RemotePreferences.Callback>) list) {
                                    callback.get(keys[i], value);
                                }
                            }
                        }
                    }

                    // There is one apply for the whole batch, after the callbacks have run, so
                    // during the callbacks the batch values are not yet in the shared preferences.
                    globalEditor.apply();
                } catch (JSONException e) {
                    Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + jsonData);
                }
            }
        } else if (path.equals(MESSAGE_START)) {
            // The payload is a decimal widget id as text. Integer.parseInt throws
            // NumberFormatException for anything else, and that exception escapes this method.
            byte[] data = messageEvent.getData();

            String id;

            try {
                id = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                id = new String(data);
            }

            Intent intent = new Intent(this, Main2.class);
            // Required when starting an activity from a service context rather than from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetId", Integer.parseInt(id));
            intent.putExtra("notification", true);
            startActivity(intent);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        String action = intent.getAction();

        StringBuilder sb = new StringBuilder();

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            while (it.hasNext()) {
                String key = it.next();
                sb.append(key).append(" ").append(bundle.get(key).getClass().getName()).append(" ").append(bundle.get(key));
            }
        }
    }

    /**
     * Reference-counted bitmap holder: the constructor takes the first reference, each acquire
     * adds one and each recycle releases one. When the count falls to zero, the bitmap is recycled
     * and set to null.
     */
    public static class CachedBitmap {
        public Bitmap bitmap;
        public Calendar lastModified;
        public int sampleSize;
        AtomicInteger acquired = new AtomicInteger(0);

        public CachedBitmap(Bitmap bitmap, Calendar lastModified, int sampleSize) {
            super();
            this.bitmap = bitmap;
            this.lastModified = lastModified;
            this.sampleSize = sampleSize;
            acquire();
        }

        public synchronized void acquire() {
            // Throws only when the count was negative before the increment. For example, from 1,
            // one recycle gives 0 and nulls the bitmap, and acquire then goes back to 1 without
            // throwing. After a second recycle the count is -1, and acquire reaches 0 and throws.
            if (acquired.incrementAndGet() <= 0) {
                throw new IllegalStateException("aquired.incrementAndGet() <= 0");
            }
        }

        public synchronized void recycle() {
            // The null check keeps further recycles below zero from recycling the bitmap again.
            if (acquired.decrementAndGet() <= 0 && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Called on the service's listener thread while loadHandlers is locked, so registering or
     * unregistering from another thread waits until every handler has returned.
     */
    public interface LoadHandler {
        /**
         * url receives the data-map key of the image asset; url and is are both null when the item
         * held no image key.
         */
        public void success(String url, InputStream is, Calendar lastModified);
        public void failure(String reason);
        public void outOfMemory();
    }

    public interface PreferencesHandler {
        public void get(Object value);
    }
}
