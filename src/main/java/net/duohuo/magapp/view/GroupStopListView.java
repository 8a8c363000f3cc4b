package net.duohuo.magapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.nineoldandroids.view.ViewHelper;

/**
 * MagListView with a floating section header: the group view stays over the top of the list and
 * is pushed up by the next row's own header (the child with the group id) as it scrolls in.
 */
public class GroupStopListView extends MagListView {

	ViewGroup groupV;
	int groupid;

	public GroupStopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroupView(ViewGroup groupV) {
		this.groupV = groupV;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		super.onScroll(view, first, visible, total);
		if (groupV == null || groupV.getVisibility() != VISIBLE) {
			return;
		}
		int dy = 0;
		View next = getChildAt(1);
		View nextGroup = next == null ? null : next.findViewById(groupid);
		if (nextGroup != null && nextGroup.getVisibility() == VISIBLE) {
			int top = 0;
			for (View v = nextGroup; v != this; v = (View) v.getParent()) {
				top += v.getTop();
			}
			if (top < groupV.getHeight()) {
				dy = top - groupV.getHeight();
			}
		}
		ViewHelper.setTranslationY(groupV, dy);
	}
}
