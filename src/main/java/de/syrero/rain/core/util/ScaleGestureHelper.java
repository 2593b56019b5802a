package de.syrero.rain.core.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.syrero.rain.core.MapCallbacks;

/**
 * Turns a pinch into one zoom step: spreading to 1.5 times or more zooms in, pinching to less
 * than 0.75 zooms out (the thresholds of the watch map's pinch).
 */
public class ScaleGestureHelper {

	private final ScaleGestureDetector detector;
	private float scale = 1.0F;

	public ScaleGestureHelper(Context context, final MapCallbacks callbacks) {
		detector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						scale = 1.0F;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						scale *= detector.getScaleFactor();
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						if (scale >= 1.5F) {
							callbacks.zoomAtCenter(true);
						} else if (scale < 0.75F) {
							callbacks.zoomAtCenter(false);
						}
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
