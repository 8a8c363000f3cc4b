/*
 * Extends ListView so that a drag past the first or last row becomes a pull progress value, and so
 * that each change of the first visible child's top is reported. onTouchEvent records a start Y
 * and converts the drag distance through moveToProcess. It passes that value to
 * OnUpdateViewListener while the finger moves and again on release. lastupprocess and
 * lastbottomprocess keep a started pull alive until ACTION_UP. onDraw feeds
 * OnFristViewTopChangeListener, and the built-in over-scroll is turned off both by mode and in
 * overScrollBy.
 */
package net.duohuo.uikit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class ScrollListView extends ListView {

	/**
	 * Y the pull is measured from; set on ACTION_DOWN only when the list is already at an edge, or
	 * on the first ACTION_MOVE of a gesture whose down was not seen.
	 */
	float starty = 0;
	/**
	 * True once a down, or a first move, has been seen in the current gesture; cleared on
	 * ACTION_UP.
	 */
	boolean hasdown = false;
	OnUpdateViewListener onUpdateViewListener;
	
	/**
	 * Last progress sent by onUpdateTop; a value above 0 makes ACTION_UP report a top release even
	 * if the list has since left the top.
	 */
	float lastupprocess = 0;
	float lastbottomprocess = 0;
	public static final String logTag = "ScrollListView";
	
	public void setOnFristViewTopChangeListener(
			OnFristViewTopChangeListener onFristViewTopChangeListener) {
		this.onFristViewTopChangeListener = onFristViewTopChangeListener;
	}

	public void setOnUpdateViewListener(OnUpdateViewListener onUpdateViewListener) {
		this.onUpdateViewListener = onUpdateViewListener;
	}

	public ScrollListView(Context context) {
		super(context);
		init();
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	Toast toast;
	/**
	 * First child's top at the previous draw; it starts at 0, so a first child laid out at top 0
	 * triggers no initial callback.
	 */
	int lastFristTop;
	OnFristViewTopChangeListener onFristViewTopChangeListener;

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (getChildAt(0) != null) {
			int top = getChildAt(0).getTop();
			// Notify before updating, so the old top is still passed as lastTop; e.g. a child
			// moving from 0 to -40 gives onTopChange(-40, 0).
			if (lastFristTop != top) {
				onFristViewTopChange(top);
				lastFristTop = top;
			}
		}
	}
	
	public void onFristViewTopChange(int top) {
		if (onFristViewTopChangeListener != null) {
			onFristViewTopChangeListener.onTopChange(top,lastFristTop);
		}

	}

	/**
	 * 初始化
	 */
	@SuppressLint("NewApi")
	public void init() {
		// 安卓2.3以后用来禁掉默认的的跨越过度动画
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	public boolean isTop() {
		// 没有子视图（列表为空）时视为处于顶部
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0
				&& (first == null || first.getTop() <= getPaddingTop());
	}

	public boolean isBottom() {

		// With an empty list both sides are -1, so this is also true; the touch handling tests
		// isTop first, so the top branch is taken.
		return getLastVisiblePosition() == getCount() - 1;
	}

	/*
	 * 在数据滑到顶部或者底部时会调用此方法
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		if (deltaY >= 0 && deltaY <= 0) {// 只有 deltaY 为 0 时交给父类处理
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
					scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
					isTouchEvent);
		} else { // 其余情况屏蔽越界滚动
			// Returning true without calling super leaves the scroll offset unchanged, so the
			// content never shifts past its edge.
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
            hasdown = true;
		    // In mid-list the start is not taken, because the drag cannot yet become a pull.
		    if (isTop() || isBottom()) {
                starty = ev.getY();
            }
            break;
		case MotionEvent.ACTION_MOVE:
		    if(!hasdown){
		        hasdown=true;
		        starty = ev.getY();
		    }
            if (isTop()) {
                // Positive means dragging down; e.g. start 100 and now 370 on a 1080-wide view
                // gives 270 / 540 = 0.5.
                float movey = ev.getY() - starty;
                if(movey>0){// 这里做了下优化 ,当是顶部,且是向下滑动时,可以直接跳回到顶部;也就是说如果适配器里面没有数据,当不是向下拉动的时候,listview不会有反应
                	 this.smoothScrollToPosition(0);
                     onUpdateTop(this.moveToProcess(movey));
                } 
            } else if (isBottom()) {
                // Sign flipped so that an upward drag is positive.
                float movey = -(ev.getY() - starty);
                if(movey>0){// 当是底部,且是向上拉动时,定位到底部
                	  this.setSelection(this.getCount() - 1);
                      onUpdateBottom(this.moveToProcess(movey));
                }
            }
            break;
		case MotionEvent.ACTION_UP:
		    hasdown = false;
            // lastupprocess above 0 means a top pull was reported in this gesture, so the release
            // is still sent after the list scrolls off the top.
            if (isTop()||lastupprocess>0) {
                float movey = ev.getY() - starty;
                lastupprocess = 0;
                onTopUp(this.moveToProcess(movey));
            } else if (isBottom()||lastbottomprocess>0) {
                float movey = -(ev.getY() - starty);
                lastbottomprocess = 0;
                onBottomUp(this.moveToProcess(movey));
            }
            break;
		}		
		// The event always reaches ListView, so normal scrolling and clicks run alongside the pull
		// reports.
		return super.onTouchEvent(ev);
	}

	/**
	 * Gives progress in units of half the view width: a drag of width/2 gives 1.0 and an opposite
	 * drag gives a negative value. Before layout the width is 0, so the result is infinite or NaN.
	 */
	public float moveToProcess(float movey){
		return movey/(getWidth()/2f);
	}
	
	/**
	 * Called on each qualifying ACTION_MOVE; it keeps the value so that ACTION_UP knows a top pull
	 * is under way.
	 */
	public void onUpdateTop(float process) {
		lastupprocess = process;
		if (onUpdateViewListener != null) {
			onUpdateViewListener.onUpdateTop(process);
		}

	}

	public void onUpdateBottom(float process) {
		lastbottomprocess = process;
		if (onUpdateViewListener != null) {
			onUpdateViewListener.onUpdateBottom(process);
		}

	}

	/**
	 * A release ends the pull, so no progress is kept for a later ACTION_UP.
	 */
	public boolean onTopUp(float process) {
		lastupprocess = 0;
		if (onUpdateViewListener != null) {
			return onUpdateViewListener.onTopUp(process);
		}
		return false;
	}

	/**
	 * Mirrors onTopUp for the bottom edge; it returns the listener's result, or false with no
	 * listener, and onTouchEvent ignores the result.
	 */
	public boolean onBottomUp(float process) {
		lastbottomprocess = 0;
		if (onUpdateViewListener != null) {
			return onUpdateViewListener.onBottomUp(process);
		}
		return false;
	}

	/**
	 * Gets the update methods during ACTION_MOVE and one Up method on ACTION_UP, each with a value
	 * from moveToProcess.
	 */
	public interface OnUpdateViewListener {

		void onUpdateTop(float process);

		void onUpdateBottom(float process);

		boolean onTopUp(float process);

		boolean onBottomUp(float process);
	}

	/**
	 * Gets the first child's new and previous top from onDraw each time it changes.
	 */
	public interface OnFristViewTopChangeListener {

		void onTopChange(int top, int lastTop);

	}
}
