/*
 * Shows a MagListView in two columns by wrapping the caller's adapter in Rows.
 * MagListView.setAdapter hands the adapter to wrap(), which keeps it in `data` and returns the row
 * adapter. Rows.getView builds one FrameLayout cell per column and fills it from data.getView.
 * Scroll callbacks are converted from row positions to item positions with toItem before
 * MagListView.onScroll sees them. Cell taps turn the cell's tagged index back into an item click.
 */
package net.duohuo.magapp.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.etsy.android.grid.ColumnAware;

/**
 * Two-column paging grid: a MagListView whose rows each hold two items of the adapter. Items are
 * told their column (0 left, 1 right) through ColumnAware; item clicks are reported in item
 * positions (headers included), as for a list, and scroll positions likewise but without the
 * pull-to-refresh header, which the caller never added.
 */
public class MagGridView extends MagListView {

	/**
	 * Drives the rows count, the cells per row and the column index range of onColumn alike.
	 */
	static final int COLS = 2;

	ListAdapter data;

	public MagGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(null);
	}

	@Override
	protected ListAdapter wrap(ListAdapter adapter) {
		data = adapter;
		return adapter == null ? null : new Rows();
	}

	/**
	 * Maps a list position to an item position. Headers map one to one, each row spans COLS items
	 * (capped at h+n), and footers shift by n-rows. For example, with h=1, n=5 and rows=3: p=2
	 * gives 3, p=4 gives min(7,6)=6, and p=5 (the footer) gives 7.
	 */
	int toItem(int p) {
		int h = getHeaderViewsCount(), n = data == null ? 0 : data.getCount(), rows = (n + COLS - 1) / COLS;
		if (p <= h) {
			return p;
		}
		if (p <= h + rows) {
			return Math.min(h + (p - h) * COLS, h + n);
		}
		return h + n + p - h - rows;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		// The -1 removes the refresh header at position 0, and max keeps f at 0 while that header
		// is visible. With the example above and one footer, total 5 becomes 7-1=6, which is five
		// items plus the footer.
		int f = Math.max(0, toItem(first) - 1);
		super.onScroll(view, f, toItem(first + visible) - 1 - f, toItem(total) - 1);
	}

	OnClickListener cellClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the item index set in getView. Unused cells keep a tag past the count,
			// so the index is checked first.
			int i = (Integer) v.getTag();
			if (i < data.getCount()) {
				performItemClick(((ViewGroup) v).getChildAt(0), getHeaderViewsCount() + i, data.getItemId(i));
			}
		}
	};

	class Rows extends BaseAdapter {

		@Override
		public int getCount() {
			return (data.getCount() + COLS - 1) / COLS;
		}

		@Override
		public Object getItem(int position) {
			return data.getItem(position * COLS);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Rows take no clicks themselves; each cell reports its own item.
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The list observes the wrapped adapter directly, so its notifyDataSetChanged redraws
			// the rows.
			data.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			data.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(getContext());
				// The row's tag records, per column, the view type of the item view the cell now
				// holds.
				row.setTag(new int[COLS]);
				for (int c = 0; c < COLS; c++) {
					FrameLayout cell = new FrameLayout(getContext());
					cell.setOnClickListener(cellClick);
					row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				}
			}
			int[] types = (int[]) row.getTag();
			for (int c = 0; c < COLS; c++) {
				FrameLayout cell = (FrameLayout) row.getChildAt(c);
				int i = position * COLS + c;
				cell.setTag(i);
				if (i >= data.getCount()) {
					// INVISIBLE rather than GONE keeps a lone last item at half width.
					cell.setVisibility(INVISIBLE);
					continue;
				}
				cell.setVisibility(VISIBLE);
				int type = data.getItemViewType(i);
				// A child is offered for reuse only when the new item's view type matches the one
				// it was made for.
				View old = cell.getChildCount() > 0 && types[c] == type ? cell.getChildAt(0) : null;
				View v = data.getView(i, old, cell);
				if (v != old) {
					cell.removeAllViews();
					cell.addView(v);
				}
				types[c] = type;
				if (v instanceof ColumnAware) {
					((ColumnAware) v).onColumn(c);
				}
			}
			return row;
		}
	}
}
