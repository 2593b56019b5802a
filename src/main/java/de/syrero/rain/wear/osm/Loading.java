/*
 * A horizontal progress bar view. setProgress stores a count and total under a lock and asks for a
 * redraw through lazyInvalidate, which queues at most one pending message on a Handler, so bursts
 * of updates from worker threads turn into a single redraw. onDraw clears the pending flag, takes
 * a snapshot of the values and paints the done share black from the right edge, with the rest
 * white on the left.
 */
package de.syrero.rain.wear.osm;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Loading extends View {

	/**
	 * Reused on every draw and filled by getLocalVisibleRect, so only the visible part of the view
	 * is painted.
	 */
	Rect bounds = new Rect(0, 0, 0, 0);
	private Paint mPaint = new Paint();
	private int loadingCount = 0;
	private int maxLoading = 0;
	private Object loadingSync = new Object();
	private Object invalidateSync = new Object();
	/**
	 * True from the moment an INVALIDATE message is queued until onDraw starts, so extra
	 * lazyInvalidate calls in between queue nothing.
	 */
	private boolean draw = false;
	static final int INVALIDATE = 0;

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that builds
	 * the view, and invalidate() runs on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case INVALIDATE:
				invalidate();
				break;
			}
			return true;
		}
	});

	public Loading(Context context) {
		super(context);
	}

	public Loading(Context context, AttributeSet atts) {
		super(context, atts);
	}

	@TargetApi(11)
	public Loading(Context context, AttributeSet atts, int def) {
		super(context, atts, def);
	}

	void lazyInvalidate() {
		synchronized(invalidateSync) {
			if (!draw) {
				if (!handler.hasMessages(INVALIDATE)) {
					draw = true;
					handler.sendEmptyMessage(INVALIDATE);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The flag is cleared before the values are read, so a setProgress arriving while drawing
		// queues another frame rather than being lost.
		synchronized (invalidateSync) {
			draw = false;
		}
		int count;
		int max;
		getLocalVisibleRect(bounds);

		Paint p = mPaint;
		synchronized (loadingSync) {
			count = loadingCount;
			max = maxLoading;
		}
		// Example: width 200, count 50, max 100 gives fillWidth 100, so half white and half black.
		// count 0 is all white; count equal to max is all black. Before any progress max is 0,
		// which draws all white.
		int fillWidth = bounds.right - bounds.left
				- (max == 0 ? 0 : (count * (bounds.right - bounds.left)) / max);

		p.setColor(Color.BLACK);
		canvas.drawRect(bounds.left + fillWidth, bounds.top, bounds.right,
				bounds.bottom, p);

		p.setColor(Color.WHITE);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + fillWidth,
				bounds.bottom, p);
	}

	/**
	 * A total of zero draws the bar all white.
	 */
	public void setProgress(int progress, int total) {
		synchronized (loadingSync) {
			loadingCount = progress;
			maxLoading = total;
		}
		lazyInvalidate();
	}
}
