package net.duohuo.magapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports every layout pass, also while INVISIBLE, so callers can tell from the moving top edge
 * whether the soft keyboard came up or went down.
 */
public class LayoutChangeLayout extends LinearLayout {

	public interface OnLayoutChangeListener {
		void onLayoutChange(boolean changed, int l, int t, int r, int b);
	}

	OnLayoutChangeListener onLayoutChangeListener;

	public LayoutChangeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutChangeListener(OnLayoutChangeListener onLayoutChangeListener) {
		this.onLayoutChangeListener = onLayoutChangeListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (onLayoutChangeListener != null) {
			onLayoutChangeListener.onLayoutChange(changed, l, t, r, b);
		}
	}
}
