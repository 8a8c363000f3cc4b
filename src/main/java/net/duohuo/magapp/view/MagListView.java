package net.duohuo.magapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;

/**
 * Paging list: a pull-to-refresh header (the first header view) and a "load more" footer, both
 * driven by the INetAdapter set with setAdapter. Any other adapter is shown without paging.
 */
public class MagListView extends ListView implements AbsListView.OnScrollListener {

	static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	LinearLayout headV, footV;
	INetAdapter netAdapter;
	OnScrollListener scrollListener;
	View emptyV;
	boolean autoLoad, hideTopBottom, loadingMore, loaded;
	int state = IDLE, refreshHeight;
	float startY = -1;

	INetAdapter.LoadSuccessCallBack loadCallBack = new INetAdapter.LoadSuccessCallBack() {
		@Override
		public void callBack(Response response) {
			onLoaded(response);
		}
	};

	// A load that never reports back (network error) must not leave the spinners running.
	Runnable timeout = new Runnable() {
		@Override
		public void run() {
			setHead(IDLE, 0);
			loadingMore = false;
			updateFoot();
		}
	};

	public MagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeight = DhUtil.dip2px(context, 60);
		headV = bar();
		addHeaderView(headV, null, false);
		setHead(IDLE, 0);
		super.setOnScrollListener(this);
	}

	LinearLayout bar() {
		Context c = getContext();
		LinearLayout outer = new LinearLayout(c);
		outer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout inner = new LinearLayout(c);
		inner.setGravity(Gravity.CENTER);
		inner.addView(new ProgressBar(c, null, android.R.attr.progressBarStyleSmall));
		TextView text = new TextView(c);
		text.setTextColor(0xff999999);
		text.setTextSize(14);
		text.setPadding(DhUtil.dip2px(c, 8), 0, 0, 0);
		inner.addView(text);
		outer.addView(inner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DhUtil.dip2px(c, 50)));
		return outer;
	}

	void setBar(LinearLayout bar, boolean progress, String text) {
		LinearLayout inner = (LinearLayout) bar.getChildAt(0);
		inner.getChildAt(0).setVisibility(progress ? VISIBLE : GONE);
		((TextView) inner.getChildAt(1)).setText(text);
	}

	void setHead(int state, int height) {
		this.state = state;
		setBar(headV, state == REFRESHING, state == REFRESHING ? "正在刷新..." : state == RELEASE ? "松开刷新" : "下拉刷新");
		View inner = headV.getChildAt(0);
		inner.getLayoutParams().height = height;
		inner.setVisibility(height > 0 ? VISIBLE : GONE);
		inner.requestLayout();
	}

	void updateFoot() {
		if (footV == null) {
			return;
		}
		boolean more = netAdapter != null && loaded && !hideTopBottom && Boolean.TRUE.equals(netAdapter.hasMore());
		footV.getChildAt(0).setVisibility(more ? VISIBLE : GONE);
		setBar(footV, loadingMore, loadingMore ? "正在加载..." : autoLoad ? "加载更多" : "点击加载更多");
	}

	void onLoaded(Response response) {
		loaded = true;
		if (emptyV != null && getEmptyView() == null) {
			super.setEmptyView(emptyV);
		}
		// A cached copy comes first; the header stays until the network reply.
		if (response == null || !response.isCache()) {
			removeCallbacks(timeout);
			if (state == REFRESHING) {
				setHead(IDLE, 0);
			}
			loadingMore = false;
		}
		updateFoot();
	}

	void loadMore() {
		if (netAdapter == null || loadingMore || state == REFRESHING) {
			return;
		}
		loadingMore = true;
		updateFoot();
		removeCallbacks(timeout);
		postDelayed(timeout, 20000);
		netAdapter.showNext();
	}

	void refreshNow() {
		setHead(REFRESHING, hideTopBottom ? 0 : refreshHeight);
		removeCallbacks(timeout);
		postDelayed(timeout, 20000);
		netAdapter.refresh();
	}

	protected ListAdapter wrap(ListAdapter adapter) {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (netAdapter != null) {
			netAdapter.removeOnLoadSuccess(loadCallBack);
		}
		netAdapter = adapter instanceof INetAdapter ? (INetAdapter) adapter : null;
		if (footV == null) {
			footV = bar();
			footV.getChildAt(0).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			addFooterView(footV, null, false);
		}
		// The adapter may already be loading (refresh before setAdapter) or hold rows.
		loaded = netAdapter == null || adapter.getCount() > 0;
		if (netAdapter != null) {
			netAdapter.setOnLoadSuccess(loadCallBack);
		}
		super.setAdapter(wrap(adapter));
		if (loaded && emptyV != null) {
			super.setEmptyView(emptyV);
		}
		updateFoot();
	}

	public INetAdapter getNetAdapter() {
		return netAdapter;
	}

	/** Shows the refreshing header and reloads the first page. */
	public void autoRefresh() {
		if (netAdapter == null) {
			return;
		}
		setSelection(0);
		refreshNow();
	}

	/** Loads the next page by itself when the end of the list is reached. */
	public void setAutoLoad() {
		autoLoad = true;
		updateFoot();
	}

	/** Hides the header and the footer; a pull at the top still refreshes. */
	public void hideTopBottom() {
		hideTopBottom = true;
		setHead(IDLE, 0);
		updateFoot();
	}

	/** The empty view shows only once a load has finished, not while the first page loads. */
	@Override
	public void setEmptyView(View emptyView) {
		emptyV = emptyView;
		if (loaded || emptyView == null) {
			super.setEmptyView(emptyView);
		} else {
			emptyView.setVisibility(GONE);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		if (autoLoad && total > 0 && first + visible >= total && footV != null
				&& footV.getChildAt(0).getVisibility() == VISIBLE) {
			loadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, first, visible, total);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (netAdapter != null && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= 0) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					int h = (int) ((ev.getY() - startY) / 2);
					if (h > 0) {
						if (state == IDLE) {
							// The list stops tracking the gesture once a pull begins.
							MotionEvent cancel = MotionEvent.obtain(ev);
							cancel.setAction(MotionEvent.ACTION_CANCEL);
							super.onTouchEvent(cancel);
							cancel.recycle();
						}
						setHead(h >= refreshHeight ? RELEASE : PULL, hideTopBottom ? 0 : h);
						return true;
					}
					if (state != IDLE) {
						setHead(IDLE, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state != IDLE) {
					// A pull is no tap: the list must not click the row under the finger.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					if (state == RELEASE) {
						refreshNow();
					} else {
						setHead(IDLE, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
