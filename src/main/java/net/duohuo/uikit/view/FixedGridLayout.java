/*
 * Arranges visible children in fixed-size cells, filling each row left to right before starting
 * the next. onMeasure measures each child at exactly the cell size and works out the rows.
 * onLayout places the children with the same column count, skipping GONE children in both.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in cells of one fixed size, wrapping into as many rows as
 * they need.
 */
public class FixedGridLayout extends ViewGroup {

	/**
	 * Cell size in pixels; it must stay above zero, since columns divides by cellWidth.
	 */
	int cellWidth = 100;
	int cellHeight = 100;

	public FixedGridLayout(Context context) {
		super(context);
	}

	public FixedGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCellWidth(int px) {
		cellWidth = px;
		requestLayout();
	}

	public void setCellHeight(int px) {
		cellHeight = px;
		requestLayout();
	}

	int columns(int width) {
		// At least one column: a width of 350 with no padding and 100 px cells gives 3.
		return Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / cellWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = 0;
		int cellW = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int cellH = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(cellW, cellH);
				count++;
			}
		}
		// With no width limit all children go in one row; otherwise the view takes the full given
		// width, even under AT_MOST.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? count * cellWidth + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
		int cols = columns(width);
		// Rounds up: 7 children in 3 columns need 3 rows, so with no padding the height is 300.
		int rows = (count + cols - 1) / cols;
		int height = rows * cellHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cols = columns(r - l);
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// The 5th visible child (index 4) with 3 columns sits in column 1, row 1, at 100,100
			// for 100 px cells.
			int left = getPaddingLeft() + (index % cols) * cellWidth;
			int top = getPaddingTop() + (index / cols) * cellHeight;
			child.layout(left, top, left + cellWidth, top + cellHeight);
			index++;
		}
	}
}
