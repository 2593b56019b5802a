package de.syrero.rain.plus.config;

import android.view.MotionEvent;
import android.view.View;

import de.syrero.common.MathUtil;
import de.syrero.rain.plus.MapView;

/**
 * A touch on the radius map sets the radius to the distance from the location to the finger, in
 * whole km, at least 1.
 */
public class MapRadiusTouchListener implements View.OnTouchListener {

	private final MapRadius activity;

	public MapRadiusTouchListener(MapRadius activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MapView mapView = activity.mapView;
		// A pinch is the zoom's.
		if (mapView == null || event.getPointerCount() != 1) {
			return false;
		}
		int[] pixels = mapView.getPixelLocation();
		double dx = event.getX() + activity.container.getScrollX() - pixels[0];
		double dy = event.getY() + activity.container.getScrollY() - pixels[1];
		float radius = Math.max(1,
				MathUtil.toInt(mapView.convertRadius(MathUtil.toInt(Math.hypot(dx, dy)))));
		mapView.viewRadius(radius);
		activity.controls.saveRadius(radius);
		return true;
	}
}
