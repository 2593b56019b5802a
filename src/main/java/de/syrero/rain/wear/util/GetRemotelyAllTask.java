/*
 * Requests many preference values in one background call. params[0] is the key array and params[1]
 * the matching default array, in the order RemotePreferences.getAll passes them. A missing
 * connection is only logged, and any return value is unused.
 */
package de.syrero.rain.wear.util;

import android.util.Log;

import de.syrero.rain.wear.WearLoader2.NoConnectionAvailableException2;

class GetRemotelyAllTask extends ParallelAsyncTask<Object, Void, Void> {

    final RemotePreferences preferences;

    GetRemotelyAllTask(RemotePreferences preferences) {
        super();
        this.preferences = preferences;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            preferences.wearLoader.getPreferences((String[]) params[0], (Object[]) params[1]);
        } catch (NoConnectionAvailableException2 e) {
            Log.w("RainAlarm", "no wear connection available", e);
        }

        return null;
    }
}
