/*
 * Asks the wear connection on a background thread to close the notifications for one widget id,
 * then closes the loader it obtained.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.util.Log;

import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearLoader2.NoConnectionAvailableException2;

public class CloseNotis extends ParallelAsyncTask<Void, Void, Void> {
    Context context;
    int widgetId;

    public CloseNotis(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @Override
    protected Void doInBackground(Void... v) {
        WearLoader2 wearLoader = WearLoader2.getInstance(context);
        try {
            wearLoader.closeNotis(widgetId);
        } catch (NoConnectionAvailableException2 e) {
            Log.w("RainAlarm", "no wear connection available", e);
        }

        // Reached whether or not closeNotis reported a missing connection, because that exception
        // is caught and only logged above.
        wearLoader.close();

        return null;
    }
}
