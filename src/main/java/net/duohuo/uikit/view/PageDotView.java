/*
 * Shows one dot per gallery item and highlights the selected one. bindGallery builds the dots and
 * takes over the gallery's item-selected listener. select repaints every dot, either with the two
 * drawables from setCheckBg or, when none are set, with white ovals, the unselected ones half
 * transparent.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per gallery item, the selected one highlighted. A selection in the gallery
 * is reported as onPageSelected.
 */
public class PageDotView extends LinearLayout {

	int selectedRes = 0;
	int normalRes = 0;
	int current = 0;
	ViewPager.OnPageChangeListener onPageChangeListener;

	public PageDotView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public PageDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setCheckBg(int selectedRes, int normalRes) {
		this.selectedRes = selectedRes;
		this.normalRes = normalRes;
		// Repaints the existing dots with the new drawables at the current position.
		select(current);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}

	/**
	 * Replaces any item-selected listener the gallery already had, and any dots from an earlier
	 * binding.
	 */
	public void bindGallery(MyGallery gallery, int count) {
		removeAllViews();
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = size / 2;
			params.rightMargin = size / 2;
			ImageView dot = new ImageView(getContext());
			// The oval drawables are built without a size, so the minimum size makes each dot 6
			// dp, with 3 dp margins on each side.
			dot.setMinimumWidth(size);
			dot.setMinimumHeight(size);
			addView(dot, params);
		}
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				select(position);
				// The listener is read at each selection, so it can be set before or after
				// bindGallery.
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A gallery with no selection reports -1, which is shown as the first dot.
		select(Math.max(0, gallery.getSelectedItemPosition()));
	}

	void select(int position) {
		current = position;
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dot = (ImageView) getChildAt(i);
			if (selectedRes != 0) {
				dot.setImageResource(i == position ? selectedRes : normalRes);
			} else {
				// A new oval is built for each dot on every selection.
				GradientDrawable d = new GradientDrawable();
				d.setShape(GradientDrawable.OVAL);
				d.setColor(i == position ? 0xffffffff : 0x88ffffff);
				dot.setImageDrawable(d);
			}
		}
	}
}
