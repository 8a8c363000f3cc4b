package net.duohuo.magapp.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.duohuo.forums.haianw.R;

/**
 * Turns the children of a ViewGroup into tabs: the first starts selected, a tap on another one
 * selects it (link colour, selected state) and is passed on to the listener with that child.
 */
public class NaviTab {

	ViewGroup tabsV;
	View current;
	int colorLink, colorNormal;

	public NaviTab(ViewGroup tabsV) {
		this.tabsV = tabsV;
		colorLink = tabsV.getResources().getColor(R.color.link);
		colorNormal = tabsV.getResources().getColor(R.color.grey_light);
		select(tabsV.getChildAt(0));
	}

	public void setOnClickListener(final View.OnClickListener listener) {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == current) {
					return;
				}
				select(v);
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
		for (int i = 0; i < tabsV.getChildCount(); i++) {
			tabsV.getChildAt(i).setOnClickListener(click);
		}
	}

	void select(View v) {
		current = v;
		for (int i = 0; i < tabsV.getChildCount(); i++) {
			View tab = tabsV.getChildAt(i);
			tab.setSelected(tab == v);
			if (tab instanceof ViewGroup && ((ViewGroup) tab).getChildCount() > 0) {
				tab = ((ViewGroup) tab).getChildAt(0);
			}
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(tabsV.getChildAt(i) == v ? colorLink : colorNormal);
			}
		}
	}
}
