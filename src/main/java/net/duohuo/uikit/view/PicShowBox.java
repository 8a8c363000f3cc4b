/*
 * Builds one ImageView per shown picture and sizes and places them itself. setPics does the work:
 * it adjusts the children to the count, works out the column count, the cell size and, for a
 * single picture, its size. It also binds each picture and sets its tap. onMeasure and onLayout
 * then use those stored fields, so the sizing setters and showAll must be called before setPics.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.uikit.picpick.PhotoPagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pictures of a post ({url, tburl, width, height}): one picture large, two or four two by
 * two, others three to a row, in cells a third of initPicWidth. Lists show the first row only
 * unless showAll is called; a tap opens the pictures full screen unless setShowDetail(false).
 */
public class PicShowBox extends ViewGroup {

	/**
	 * Without showAll at most three pictures show, which fits one row of three.
	 */
	static final int LIST_MAX = 3;
	int picWidth = 0;
	int singleMaxWidth = 0;
	int singleWidth = 0;
	boolean showDetail = true;
	boolean all = false;
	JSONArray pics;
	/**
	 * Worked out by setPics and read by onMeasure and onLayout.
	 */
	int count, cols, cell, singleW, singleH;
	int gap;

	public PicShowBox(Context context) {
		this(context, null);
	}

	public PicShowBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = (int) (4 * getResources().getDisplayMetrics().density);
	}

	public void initPicWidth(int px) {
		picWidth = px;
	}

	public void singlePicMaxWidth(int px) {
		singleMaxWidth = px;
	}

	public void singlePicWidth(int px) {
		singleWidth = px;
	}

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	public void showAll() {
		all = true;
	}

	public void setPics(JSONArray array) {
		pics = array;
		int n = array == null ? 0 : array.length();
		// all is read here, so showAll only takes effect for later setPics calls.
		count = all ? n : Math.min(n, LIST_MAX);
		setVisibility(count == 0 ? GONE : VISIBLE);
		// Reuses existing image views and only adds or removes the difference; each call rebinds
		// them all.
		while (getChildCount() > count) {
			removeViewAt(getChildCount() - 1);
		}
		while (getChildCount() < count) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundColor(0xffeeeeee);
			addView(image);
		}
		if (count == 0) {
			return;
		}
		int width = picWidth > 0 ? picWidth : getResources().getDisplayMetrics().widthPixels;
		// Two or four pictures form a two by two block; any other count uses three columns. The
		// cell stays a third of the width either way: 1080 px with a 12 px gap gives 352 px.
		cols = count == 2 || count == 4 ? 2 : 3;
		cell = (width - 2 * gap) / 3;
		if (count == 1) {
			JSONObject jo = array.optJSONObject(0);
			int w = jo == null ? 0 : jo.optInt("width"), h = jo == null ? 0 : jo.optInt("height");
			// A fixed single width keeps the picture's aspect: width 300 with an 800x600 picture
			// gives height 225. Without known dimensions it is square.
			if (singleWidth > 0) {
				singleW = singleWidth;
				singleH = w > 0 && h > 0 ? singleW * h / w : singleW;
			} else {
				int max = singleMaxWidth > 0 ? singleMaxWidth : width;
				// Otherwise the longer side gets max: with max 600, an 800x600 picture is 600x450
				// and a 600x900 one is 400x600. Unknown dimensions give a 400x400 square.
				if (w <= 0 || h <= 0) {
					singleW = singleH = max * 2 / 3;
				} else if (w >= h) {
					singleW = max;
					singleH = max * h / w;
				} else {
					singleH = max;
					singleW = max * w / h;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			JSONObject jo = array.optJSONObject(i);
			String url = jo == null ? "" : jo.optString("url");
			// The thumbnail falls back to url when tburl is missing or empty.
			String tburl = jo == null ? "" : jo.optString("tburl", url);
			ImageView image = (ImageView) getChildAt(i);
			if (count == 1) {
				ViewUtil.bindView(image, url, "op_pic_box_one");
			} else {
				ViewUtil.bindView(image, tburl.length() > 0 ? tburl : url, "op_pic_box_big");
			}
			if (showDetail) {
				final int index = i;
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPics(index);
					}
				});
			} else {
				// Clearing clickable as well stops a reused view from taking taps.
				image.setOnClickListener(null);
				image.setClickable(false);
			}
		}
		requestLayout();
	}

	void openPics(int index) {
		// Sends only the urls to the pager. A non-object entry throws, and the list ends before
		// it.
		JSONArray list = new JSONArray();
		try {
			for (int i = 0; i < pics.length(); i++) {
				list.put(new JSONObject().put("url", pics.getJSONObject(i).optString("url")));
			}
		} catch (Exception e) {
		}
		Intent it = new Intent(getContext(), PhotoPagerActivity.class);
		it.putExtra("pics", list.toString());
		it.putExtra("piccurrent", index);
		getContext().startActivity(it);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0, h = 0;
		if (count == 1) {
			w = singleW;
			h = singleH;
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		} else if (count > 1) {
			int rows = (count + cols - 1) / cols;
			// Cells plus the gaps between them: two columns of 352 px with a 12 px gap give 716
			// px, and two rows give the same height.
			w = cols * cell + (cols - 1) * gap;
			h = rows * cell + (rows - 1) * gap;
			int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
			for (int i = 0; i < count; i++) {
				getChildAt(i).measure(spec, spec);
			}
		}
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < count && i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Columns and rows step by cell plus gap; a single picture sits at the top left
			// padding at its own measured size.
			int left = getPaddingLeft() + (count == 1 ? 0 : (i % cols) * (cell + gap));
			int top = getPaddingTop() + (count == 1 ? 0 : (i / cols) * (cell + gap));
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
