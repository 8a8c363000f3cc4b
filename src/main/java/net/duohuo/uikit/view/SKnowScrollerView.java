/*
 * Extends ScrollView to tell a listener of each scroll change and, 100 ms after the last change,
 * that scrolling has stopped. While scrolled to the top, it also turns a downward drag into a pull
 * ratio, reported on each move and once more on release. dispatchTouchEvent only observes touches
 * and always passes them on to ScrollView, so normal scrolling goes on alongside the pull. The
 * pull state is held in starty and lastupprocess, and both are reset when the gesture ends.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling (and when it stops), and, while at the top, a downward
 * pull as a growing process (pulled distance / half the width) and its release.
 */
public class SKnowScrollerView extends ScrollView {

	OnScrollListtener onScrollListtener;
	OnUpdateViewListener onUpdateViewListener;
	/**
	 * Y of the touch the pull is measured from, or -1 when there is none, such as when no gesture
	 * is active or the content is not at the top.
	 */
	float starty = -1;
	/**
	 * Last reported pull ratio. A value above zero marks a pull in progress: moves keep being
	 * reported even above the origin, and release fires onTopUp.
	 */
	float lastupprocess = 0;
	/**
	 * Posted after every scroll change and cancelled by the next one, so it runs only once the
	 * offsets stay unchanged for 100 ms.
	 */
	Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			if (onScrollListtener != null) {
				onScrollListtener.onScrollStop(getScrollX(), getScrollY());
			}
		}
	};

	public SKnowScrollerView(Context context) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public SKnowScrollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setOnScrollListtener(OnScrollListtener onScrollListtener) {
		this.onScrollListtener = onScrollListtener;
	}

	public void setOnUpdateViewListener(OnUpdateViewListener onUpdateViewListener) {
		this.onUpdateViewListener = onUpdateViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListtener != null) {
			onScrollListtener.onScroll(l, t, oldl, oldt);
		}
		// Removing the pending check before reposting it means a fling that changes offsets every
		// frame reports a stop only once, after its last change.
		removeCallbacks(stopCheck);
		postDelayed(stopCheck, 100);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can only start from a touch that lands while the content is at the top.
			starty = getScrollY() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolling away from the top drops the origin; returning to the top re-anchors it at
			// the current finger position, so the ratio starts from zero there.
			if (getScrollY() != 0) {
				starty = -1;
			} else if (starty < 0) {
				starty = ev.getY();
			} else if (ev.getY() > starty || lastupprocess > 0) {
				// The ratio is the pulled distance over half the width. On a 720 px wide view, a
				// 180 px drag gives 180 / 360 = 0.5 and a 360 px drag gives 1.0. There is no upper
				// bound.
				lastupprocess = Math.max(0, ev.getY() - starty) / (getWidth() / 2f);
				if (onUpdateViewListener != null) {
					onUpdateViewListener.onUpdateTop(lastupprocess);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// onTopUp fires only after a positive ratio; its boolean result is not used here.
			if (lastupprocess > 0 && onUpdateViewListener != null) {
				onUpdateViewListener.onTopUp(lastupprocess);
			}
			lastupprocess = 0;
			starty = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnScrollListtener {
		void onScrollStop(int scrollX, int scrollY);

		void onScroll(int scrollX, int scrollY, int oldX, int oldY);
	}

	public interface OnUpdateViewListener {
		void onUpdateTop(float process);

		boolean onTopUp(float process);
	}
}
