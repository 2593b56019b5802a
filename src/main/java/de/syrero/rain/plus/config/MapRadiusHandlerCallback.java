package de.syrero.rain.plus.config;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Takes MapRadius.zoomTo's message (what = old zoom, arg1/arg2 = new left/top): scrolls there
 * when the zoom changed and shows the map again, which zoomTo hid.
 */
public class MapRadiusHandlerCallback implements Handler.Callback {

	private final MapRadius activity;

	public MapRadiusHandlerCallback(MapRadius activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what != activity.controls.getZoom()) {
			activity.container.scrollTo(msg.arg1, msg.arg2);
		}
		if (activity.mapView != null) {
			activity.mapView.setVisibility(View.VISIBLE);
			activity.mapView.invalidate();
		}
		return true;
	}
}
