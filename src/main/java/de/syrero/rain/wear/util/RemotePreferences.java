/*
 * Reads preferences through the wear loader. Each typed getter registers the callback with
 * WearService2 for its key, starts a background request and then straight away hands the callback
 * the locally cached value. A callback can therefore be called first with the cached value and
 * again for the same key later. close releases the loader.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;

public class RemotePreferences {

    /**
     * Package-private so the request tasks in this package can reach it.
     */
    WearLoader2 wearLoader;

    private SharedPreferences cache;

    public RemotePreferences(Context context, SharedPreferences cache) {
        this.cache = cache;
        wearLoader = WearLoader2.getInstance(context);
    }

    public void close() {
        wearLoader.close();
    }

    /**
     * keys and defValues are parallel arrays. Unlike the single getters, no cached values are
     * delivered here.
     */
    public void getAll(String[] keys, Object[] defValues, Callback callback) {
        for (int i = 0; i < keys.length; i++) {
            WearService2.registerPreferenceCallback(keys[i], callback);
        }

        // The two arrays become the two elements of the task's Object varargs, which
        // GetRemotelyAllTask casts back.
        new GetRemotelyAllTask(this).executeParallel(keys, defValues);
    }

    /**
     * Only unregisters callbacks and sends nothing remotely. Pass the same callback instance that
     * was registered.
     */
    public void removeAll(String[] keys, Callback callback) {
        for (int i = 0; i < keys.length; i++) {
            WearService2.unregisterPreferenceCallback(keys[i], callback);
        }
    }

    public void getInt(String key, int defValue, Callback callback) {
        WearService2.registerPreferenceCallback(key, callback);

        // defValue is autoboxed to Integer, which selects the int branch of GetRemotelyTask.
        new GetRemotelyTask(this).executeParallel(key, defValue);

        // Runs on the caller's thread, possibly before the background request has even started.
        callback.get(key, cache.getInt(key, defValue));
    }

    public void getLong(String key, long defValue, Callback callback) {
        WearService2.registerPreferenceCallback(key, callback);

        new GetRemotelyTask(this).executeParallel(key, defValue);

        callback.get(key, cache.getLong(key, defValue));
    }

    public void getFloat(String key, float defValue, Callback callback) {
        WearService2.registerPreferenceCallback(key, callback);

        new GetRemotelyTask(this).executeParallel(key, defValue);

        callback.get(key, cache.getFloat(key, defValue));
    }

    public void getBoolean(String key, boolean defValue, Callback callback) {
        WearService2.registerPreferenceCallback(key, callback);

        new GetRemotelyTask(this).executeParallel(key, defValue);

        callback.get(key, cache.getBoolean(key, defValue));
    }

    /**
     * The overloads are empty, so a subclass overrides only the types it asks for. Which overload
     * runs follows the static type of the value passed.
     */
    public static abstract class Callback {
        public void get(String key, int value) {

        }

        public void get(String key, long value) {

        }

        public void get(String key, float value) {

        }

        public void get(String key, boolean value) {

        }
    }
}
