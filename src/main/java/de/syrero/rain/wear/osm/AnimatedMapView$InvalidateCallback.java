/*
 * Handler callback that answers every message by calling the view's lazyInvalidate and returns
 * true to mark it handled.
 */
package de.syrero.rain.wear.osm;

import android.os.Handler;
import android.os.Message;

class AnimatedMapView$InvalidateCallback implements Handler.Callback {
    final AnimatedMapView	view;

    AnimatedMapView$InvalidateCallback(AnimatedMapView view) {
        this.view = view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        view.lazyInvalidate();

        return true;
    }
}
