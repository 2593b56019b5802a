/*
 * Requests one preference value in the background. params[0] is the key and params[1] a boxed
 * default whose runtime type selects the getPreference overload. A missing connection is only
 * logged.
 */
package de.syrero.rain.wear.util;

import android.util.Log;

import de.syrero.rain.wear.WearLoader2.NoConnectionAvailableException2;

class GetRemotelyTask extends ParallelAsyncTask<Object, Void, Void> {

    final RemotePreferences preferences;

    GetRemotelyTask(RemotePreferences preferences) {
        super();
        this.preferences = preferences;
    }

    @Override
    protected Void doInBackground(Object... params) {
        String key = (String) params[0];
        try {
            // RemotePreferences autoboxes its primitive default, so getLong(key, 5L, cb) arrives
            // as a Long and takes the second branch.
            if (params[1] instanceof Integer) {
                preferences.wearLoader.getPreference(key, ((Integer) params[1]).intValue());
            } else if (params[1] instanceof Long) {
                preferences.wearLoader.getPreference(key, ((Long) params[1]).longValue());
            } else if (params[1] instanceof Float) {
                preferences.wearLoader.getPreference(key, ((Float) params[1]).floatValue());
            } else if (params[1] instanceof Boolean) {
                preferences.wearLoader.getPreference(key, ((Boolean) params[1]).booleanValue());
            } else {
                // Any other type, such as a String or Double, throws with its class name. A null
                // default fails every instanceof check and then throws NullPointerException here.
                throw new IllegalStateException(params[1].getClass().getName());
            }
        } catch (NoConnectionAvailableException2 e) {
            Log.w("RainAlarm", "no wear connection available", e);
        }

        return null;
    }
}
