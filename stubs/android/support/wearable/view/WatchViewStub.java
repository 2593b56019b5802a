/*
 * Stand-in for the wearable support library's WatchViewStub, which no registry serves: it
 * inflates its rect or round layout once it is attached, then tells its listener. See README.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
	private int rectLayout;
	private int roundLayout;
	private OnLayoutInflatedListener listener;
	private boolean inflated;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("rectLayout")) {
				rectLayout = attrs.getAttributeResourceValue(i, 0);
			} else if (attrs.getAttributeName(i).equals("roundLayout")) {
				roundLayout = attrs.getAttributeResourceValue(i, 0);
			}
		}
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!inflated) {
			inflated = true;
			boolean round = getResources().getConfiguration().isScreenRound();
			LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
			if (listener != null) {
				listener.onLayoutInflated(this);
			}
		}
	}

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}
}
