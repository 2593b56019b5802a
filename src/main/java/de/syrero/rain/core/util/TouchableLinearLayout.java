/*
 * LinearLayout that hands each intercepted touch event to an optional scale helper and an optional
 * listener without consuming it, and draws a list of text lines over its children. configure sets
 * the text position and the paint. setText swaps the list under the lock that draw also holds, so
 * a swap never happens halfway through drawing.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.List;

public class TouchableLinearLayout extends LinearLayout {

	private ScaleGestureHelper scaleGestureDetector = null;
	private OnTouchListener touchListener = null;
	private Paint paint = new Paint();
	private float scale;
	private int offsetX;
	private int offsetY;
	private List texts;
	private Object lock = new Object();

	public TouchableLinearLayout(Context context) {
		super(context);
	}

	public TouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void configure(int offsetY, int offsetX, int waterColor,
			float scale) {
		this.offsetY = offsetY;
		this.offsetX = offsetX;
		this.scale = scale;
		paint.setTextSize(8 * scale);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Color.BLACK);
		// After setColor, which sets the alpha too.
		paint.setAlpha(200);
		paint.setAntiAlias(true);
		// Lets the overridden draw run even when the layout has no background.
		setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		synchronized (lock) {
			if (texts != null && texts.size() > 0) {
				// Example: offsetX 5, offsetY 20 and scale 1.5 give x 7 and baselines at 40, 55
				// and 70. Each element must be a String or the cast throws.
				int x = (int) (offsetX * scale);
				int y = (int) (offsetY * scale + 10);
				for (int i = 0, size = texts.size(); i < size; i++) {
					canvas.drawText((String) texts.get(i), x,
							(int) (scale * 10 * i) + y, paint);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scaleGestureDetector != null)
			scaleGestureDetector.onTouchEvent(ev);
		if (touchListener != null)
			touchListener.onTouch(null, ev);
		// Returning false leaves every event for the children; the listener receives a null view.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Stored here instead of being passed to the base View, so the listener is called only from
	 * onInterceptTouchEvent.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		this.touchListener = listener;
	}

	public void setScaleGestureDetector(ScaleGestureHelper detector) {
		this.scaleGestureDetector = detector;
	}

	public void setText(List texts) {
		synchronized (lock) {
			this.texts = texts;
		}
	}
}
