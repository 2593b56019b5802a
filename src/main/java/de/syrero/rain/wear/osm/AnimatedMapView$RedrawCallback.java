/*
 * Handler callback that calls invalidate on the view for messages whose what is 0 or 1. It ignores
 * other codes and returns true for every message.
 */
package de.syrero.rain.wear.osm;

import android.os.Handler;
import android.os.Message;

class AnimatedMapView$RedrawCallback implements Handler.Callback {
    final AnimatedMapView	view;

    AnimatedMapView$RedrawCallback(AnimatedMapView view) {
        this.view = view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            view.invalidate();
        } else if (msg.what == 1) {
            view.invalidate();
        }

        return true;
    }
}
