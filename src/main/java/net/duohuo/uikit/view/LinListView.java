/*
 * Adds one row view per adapter item as a plain child of a vertical LinearLayout, with optional
 * divider views between rows. A data set observer rebuilds all rows whenever the adapter reports a
 * change. Row clicks are passed on to an OnItemClickListener.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that does not scroll (for use inside another list): one row per adapter item, with
 * dividers between the rows.
 */
public class LinListView extends LinearLayout {

	ListAdapter adapter;
	AdapterView.OnItemClickListener onItemClickListener;
	int dividerColor = 0;
	int dividerLeft, dividerRight, dividerHeight = 0;
	DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindRows();
		}
	};

	public LinListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Dividers are only drawn by bindRows, so set them before setAdapter or before the next data
	 * change.
	 */
	public void setDivider(int color, int left, int right, int height) {
		dividerColor = color;
		dividerLeft = left;
		dividerRight = right;
		dividerHeight = height;
	}

	public void setAdapter(ListAdapter adapter) {
		// Stops listening to the old adapter so its changes no longer rebuild this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		bindRows();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Rebuilds every row from scratch with no convertView, so each change creates new views.
	 */
	void bindRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// A divider goes only between rows (not above the first) and only when its height is
			// above zero; the default colour 0 is transparent.
			if (i > 0 && dividerHeight > 0) {
				View line = new View(getContext());
				line.setBackgroundColor(dividerColor);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
				params.leftMargin = dividerLeft;
				params.rightMargin = dividerRight;
				addView(line, params);
			}
			final int position = i;
			final View row = adapter.getView(i, null, this);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// The parent argument is null because this view is not an AdapterView. The
						// listener is read at click time, so it may be set after setAdapter.
						onItemClickListener.onItemClick(null, row, position, adapter.getItemId(position));
					}
				}
			});
			addView(row);
		}
	}
}
