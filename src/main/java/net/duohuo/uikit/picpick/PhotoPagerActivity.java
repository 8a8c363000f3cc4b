/*
 * Shows a list of picture urls full screen in a swipeable pager, with a "position/total" label at
 * the bottom centre. onCreate parses the "pics" extra into urls and picks the start page, from
 * "currentpic" if that url is present and otherwise from "piccurrent". It then builds the black
 * frame with the pager and the label, clamps the start page to the list, and keeps the label in
 * step with each page change. A tap on a page closes the activity with a fade.
 */
package net.duohuo.uikit.picpick;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pictures to swipe through: extra "pics" is a JSON array of {url}; it starts at the
 * picture whose url is "currentpic", or at index "piccurrent". A tap closes it.
 */
public class PhotoPagerActivity extends Activity {

	/**
	 * Holds only entries that were JSON objects with a non-empty url, so positions here count kept
	 * entries only.
	 */
	List<String> urls = new ArrayList<String>();
	TextView indexV;
	/**
	 * RGB_565 uses two bytes per pixel, and IN_SAMPLE_INT decodes large pictures at a reduced
	 * integer sample size, so full-screen pages take less memory.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar; the flag is added before setContentView builds the layout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A missing or malformed "pics" extra fails while the array is parsed, so the catch leaves
		// urls empty. Non-object entries and entries without a url are skipped.
		try {
			JSONArray pics = new JSONArray(getIntent().getStringExtra("pics"));
			for (int i = 0; i < pics.length(); i++) {
				JSONObject jo = pics.optJSONObject(i);
				if (jo != null && !TextUtils.isEmpty(jo.optString("url"))) {
					urls.add(jo.optString("url"));
				}
			}
		} catch (Exception e) {
		}
		int current = getIntent().getIntExtra("piccurrent", 0);
		String currentpic = getIntent().getStringExtra("currentpic");
		// A matching "currentpic" overrides "piccurrent"; if the url occurs more than once,
		// indexOf picks the first one.
		if (currentpic != null && urls.contains(currentpic)) {
			current = urls.indexOf(currentpic);
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff000000);
		ViewPager pager = new ViewPager(this);
		root.addView(pager);
		indexV = new TextView(this);
		indexV.setTextColor(0xffffffff);
		indexV.setTextSize(16);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		indexV.setPadding(pad, pad, pad, pad);
		root.addView(indexV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
		// The listener handed to the adapter finishes the activity.
		pager.setAdapter(new ImagePagerAdapter(urls, options, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// Keeps the start page in range: with 5 urls, 9 becomes 4 and -2 becomes 0. With no urls,
		// min gives -1 and max lifts it to 0.
		current = Math.max(0, Math.min(current, urls.size() - 1));
		pager.setCurrentItem(current);
		showIndex(current);
	}

	void showIndex(int position) {
		// Label positions start at 1: page 0 of 5 reads "1/5". The label is blank when there are
		// no urls.
		indexV.setText(urls.isEmpty() ? "" : (position + 1) + "/" + urls.size());
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the closing page fades out, with no enter animation for the
		// screen underneath.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}
