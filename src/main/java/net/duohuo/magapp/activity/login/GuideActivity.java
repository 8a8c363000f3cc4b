/*
 * Builds the guide pages in code rather than from layouts: one coloured page per entry of titles,
 * using the same index into colors. The pages go to a ViewPager through SimplePageAdapter. The
 * enter button is appended only to the last page, and its tap goes through enter, which reads the
 * isback extra.
 */
package net.duohuo.magapp.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.adapter.SimplePageAdapter;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;

/**
 * Guide pages, shown on the first run of a new version (isback true) and from the settings. The
 * button on the last page opens the home screen when isback is set, otherwise it only closes.
 */
public class GuideActivity extends MagBaseActivity {

	/**
	 * def makes a missing extra read as false.
	 */
	@InjectExtra(name = "isback", def = "false")
	Boolean isback;

	@InjectView(id = R.id.guide_pager)
	ViewPager pagerV;

	/**
	 * titles and colors are read with the same index, so they must keep the same length; a shorter
	 * colors array throws while the pages are built.
	 */
	int[] titles = { R.string.tab_info_title, R.string.tab_discuss_title, R.string.tab_show_title };
	int[] colors = { 0xFF3D8DF5, 0xFF2EB88A, 0xFFF08A3C };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setContentView(R.layout.guide_activity);
		View[] pages = new View[titles.length];
		for (int i = 0; i < titles.length; i++) {
			LinearLayout page = new LinearLayout(this);
			page.setOrientation(LinearLayout.VERTICAL);
			page.setGravity(Gravity.CENTER);
			page.setBackgroundColor(colors[i]);
			// Each page shows the app name above its tab title, in white 30sp text.
			page.addView(text(getString(R.string.app_name) + "\n" + getString(titles[i]), 30));
			pages[i] = page;
		}
		TextView enterV = text("立即进入", 18);
		enterV.setBackgroundColor(0x33FFFFFF);
		int pad = DhUtil.dip2px(this, 12);
		// Horizontal padding is twice the vertical: 24 dp by 12 dp.
		enterV.setPadding(pad * 2, pad, pad * 2, pad);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The button sits 48 dp (four times the 12 dp pad) below the page text.
		params.topMargin = pad * 4;
		((LinearLayout) pages[pages.length - 1]).addView(enterV, params);
		enterV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enter();
			}
		});
		pagerV.setAdapter(new SimplePageAdapter(this, pages));
	}

	/**
	 * Shared factory for the white, centred labels; size goes to setTextSize, which takes sp by
	 * default.
	 */
	TextView text(String text, int size) {
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextSize(size);
		v.setTextColor(Color.WHITE);
		v.setGravity(Gravity.CENTER);
		return v;
	}

	public void enter() {
		// Only with isback does leaving start the home screen; otherwise the guide just closes and
		// uncovers the screen beneath it.
		if (isback) {
			startActivity(new Intent(this, IndexTabActivity.class));
		}
		finish();
	}
}
