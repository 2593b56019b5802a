package de.syrero.rain.plus.config;

import android.view.MotionEvent;
import android.view.View;

import de.syrero.common.MathUtil;
import de.syrero.rain.plus.MapView;

/**
 * A touch on the sector map sets the sector: it begins at the direction from the location to
 * where the finger went down and ends at the direction to where it is, clockwise. Directions are
 * whole degrees clockwise from north; a tap leaves both equal, which is no sector.
 */
public class MapSectorTouchListener implements View.OnTouchListener {

	private final MapSector activity;
	private int sectorFrom;

	public MapSectorTouchListener(MapSector activity) {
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
		// North is up, so it is -y; east is +x.
		int direction = (MathUtil.toInt(Math.toDegrees(Math.atan2(dx, -dy))) + 360) % 360;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			sectorFrom = direction;
		}
		mapView.viewSector(sectorFrom, direction);
		activity.controls.saveSector(sectorFrom, direction);
		return true;
	}
}
