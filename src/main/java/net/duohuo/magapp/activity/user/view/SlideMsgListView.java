/*
 * A list whose rows can be dragged left to reveal a menu on their right, then snap fully open or
 * closed on release. dispatchTouchEvent records the down point and row, closes any other open row,
 * and measures the menu width. On a move it sets isSlide when the gesture is fast or mainly
 * horizontal. Once isSlide is set, onTouchEvent moves the row with the finger, and on release it
 * starts a Scroller animation that computeScroll applies frame by frame. Rows at positions below
 * the header count are never slid.
 */
package net.duohuo.magapp.activity.user.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import net.duohuo.magapp.view.MagListView;

public class SlideMsgListView extends MagListView {

	/**
	 * Measured in pixels per second, because getScrollVelocity asks the tracker for units of 1000
	 * ms.
	 */
	private final static int SNAP_VELOCITY = 600 ;//滚动显示和隐藏menu时，手指滑动需要达到的速度。
	private Scroller scroller ;
	private VelocityTracker velocityTracker ; // 用来获取速度
	private boolean isSlide = false ;
	private int mTouchSlop ;


	private int downX ;
	private int downY ;
	private int slidePosition ;
	private ViewGroup itemView ; //当前手势作用的item
	public enum RemoveDirection {RIGHT, LEFT , NONE}; // 用来判断当前显示还是隐藏menu
	private RemoveDirection removeDirection;
	private boolean isRemove = false ;
	private int screenWidth ;
	/**
	 * The width of the revealed menu, which is also the largest scrollX a row may reach. It is
	 * re-measured on each down event over a row.
	 */
	int rightmenuwidth = 0;

	public SlideMsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		scroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	}

	public SlideMsgListView(Context context){
		this(context , null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getAction() ;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("dispatch-->down") ;
			addVelocityTracker(ev);
			// A down event that arrives while a snap animation is still running is refused, so
			// that gesture is dropped.
			if (!scroller.isFinished()) {
				return false;
			}

			downX = (int) ev.getX();
			downY = (int) ev.getY();

			int position = pointToPosition(downX, downY);
			// INVALID_POSITION is -1, which is below any header count, so a touch outside every
			// row also returns here before slidePosition or itemView change.
			if(position<this.getHeaderViewsCount()){
				return super.dispatchTouchEvent(ev);
			}
			
            // Closes the previously touched row unless the touch lands on its menu. Example: row
            // width 720 and menu 160 means a touch at x < 560 closes it, while x ≥ 560 on the same
            // row leaves it open.
            if(itemView!=null&&(position !=  slidePosition|| downX < itemView.getWidth() - rightmenuwidth)){
                itemView.scrollTo(0,0);
            }
            
			slidePosition = position;
			if (slidePosition == AdapterView.INVALID_POSITION) {
				return super.dispatchTouchEvent(ev);
			}

			// getChildAt indexes only visible children. Example: position 12 with first visible 9
			// gives child 3.
			itemView = (ViewGroup) getChildAt(slidePosition- getFirstVisiblePosition());

			ViewGroup child = (ViewGroup) itemView.getChildAt(0);
			// Row layout rule: the row's first child must be a ViewGroup whose second child is the
			// menu.
			rightmenuwidth = child.getChildAt(1).getWidth();

			break;
		case  MotionEvent.ACTION_UP:
			recycleVelocityTracker();
			break;

		case MotionEvent.ACTION_MOVE:
			if (slidePosition < this.getHeaderViewsCount()) {
				return super.dispatchTouchEvent(ev);
			}
			int velocityX = getScrollVelocity();
			// Either a fling faster than 600 px/s, or a horizontal move past the touch slop that
			// stays within the slop vertically, starts a slide. isSlide is cleared only on
			// ACTION_UP in onTouchEvent.
			if (Math.abs(velocityX) > SNAP_VELOCITY || (Math.abs(ev.getX()- downX) > mTouchSlop && Math.abs(ev.getY() - downY) < mTouchSlop)) {
				isSlide = true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}



	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				if (itemView != null) {
					itemView.scrollTo(0, 0);
				}

			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				if (itemView != null) {
					itemView.scrollTo(0, 0);
				}
			}
			
		});
	}

	private void scrollLeft() {
		removeDirection = RemoveDirection.LEFT;
		// Remaining distance to full opening, which also serves as the duration in ms. Example:
		// menu 160 and scrollX 100 give delta 60 over 60 ms.
		final int delta = (rightmenuwidth- itemView.getScrollX());
		// 调用startScroll方法来设置一些滚动的参数，我们在computeScroll()方法中调用scrollTo来滚动item
		scroller.startScroll(itemView.getScrollX(), 0, delta, 0,
				Math.abs(delta));
		postInvalidate(); // 刷新itemView
	}

	private void scrollBack() {
		// Animates scrollX back to 0 over as many ms as there are pixels to travel.
		removeDirection = RemoveDirection.NONE ;
		// 调用startScroll方法来设置一些滚动的参数，我们在computeScroll()方法中调用scrollTo来滚动item
		scroller.startScroll(itemView.getScrollX(),0, -itemView.getScrollX(),0, Math.abs(itemView.getScrollX()));
		postInvalidate(); // 刷新itemView

	}

	private void scrollByDistanceX() {
		// Half the menu width decides the outcome. Example: with a 160 px menu, scrollX 80 opens
		// it and 79 closes it.
		if (itemView.getScrollX() >= rightmenuwidth / 2 ) {
			scrollLeft();
		} else {
			scrollBack();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isSlide && slidePosition != AdapterView.INVALID_POSITION) {
			System.out.println("touch-->开始") ;
			requestDisallowInterceptTouchEvent(true);
			addVelocityTracker(ev);
			final int action = ev.getAction();
			int x = (int) ev.getX();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				System.out.println("touch-->down") ;
				break;

			case MotionEvent.ACTION_MOVE:
				System.out.println("touch-->move") ;
				// A copy of the move, relabelled as cancel, goes back through this method. No case
				// matches cancel, so it reaches super.onTouchEvent and ends the list's own press
				// and scroll handling.
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL| (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				onTouchEvent(cancelEvent);

				// A positive delta means the finger moved left. Example: down at 500 and x at 420
				// gives 80; x at 300 gives 200, which is clamped to a 160 menu. Rightward drags
				// leave the row where it is.
				int deltaX = downX - x;

				if(deltaX>=0){
					if(deltaX>rightmenuwidth){//阻止左滑呈现
						deltaX=rightmenuwidth;
					}	
					itemView.scrollTo(deltaX, 0); // 滚动itemView
				}
				return true;

			case MotionEvent.ACTION_UP:
				isSlide = false ;
				getScrollVelocity() ;
				scrollByDistanceX();
				recycleVelocityTracker();
				return true;
			}

			
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Runs during drawing. While the scroller is active, each pass applies its offset to the row
	 * and posts another redraw for the next frame.
	 */
	@Override
	public void computeScroll() {
		// 调用startScroll的时候scroller.computeScrollOffset()返回true，
		if (scroller.computeScrollOffset()) {
			// 让ListView item根据当前的滚动偏移量进行滚动
			itemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());

			postInvalidate();

			if (scroller.isFinished()) {
				if (removeDirection == RemoveDirection.NONE) {
					return;
				}
			}
		}
	}

	/**
	 * The tracker is created on first use and collects every event passed in until it is recycled.
	 */
	private void addVelocityTracker(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * The tracker must exist here, which holds between a down event and the recycle on ACTION_UP.
	 */
	private int getScrollVelocity() {
		velocityTracker.computeCurrentVelocity(1000);
		return (int) velocityTracker.getXVelocity();
	}

	public interface RemoveListener {
		public void removeItem(RemoveDirection direction, int position);
	}

}
