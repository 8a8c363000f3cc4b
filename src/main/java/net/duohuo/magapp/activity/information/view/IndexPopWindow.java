/*
 * Builds a full-screen popup whose rows are created in code in the constructor from the cached
 * index config, so a config that is cached later only shows in a new instance. Each row carries
 * its jump_url as its view tag. onClick is shared by the rows and by the full-screen content view:
 * it dismisses the popup and routes the tag through JumpUtil.jumpIn. The backdrop has no tag, so a
 * tap on it only closes the menu.
 */
package net.duohuo.magapp.activity.information.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.util.JumpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home shortcut menu. Its rows are the cached config's "shortcut_more" entries {icon, name,
 * jump_url}; a tap opens the link, a tap outside the box closes the menu.
 */
public class IndexPopWindow extends PopupWindow implements View.OnClickListener {

	Activity mActivity;

	public IndexPopWindow(Activity activity) {
		super(LayoutInflater.from(activity).inflate(R.layout.index_pop_window, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mActivity = activity;
		// Being focusable and having a non-null background together let the popup take touches and
		// close on back or on an outside touch.
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		getContentView().setOnClickListener(this);
		ViewGroup box = (ViewGroup) getContentView().findViewById(R.id.index_pop_box);
		JSONArray items = null;
		// A missing cache entry, unparsable JSON or a config without shortcut_more all fall back
		// to an empty array, so the menu opens with no rows instead of failing.
		try {
			String config = Ioc.get(CacheManager.class).get("http://a.forum.example/mv3_index_config", null);
			items = new JSONObject(config).getJSONArray("shortcut_more");
		} catch (Exception e) {
			items = new JSONArray();
		}
		// 12 dp converted to pixels for the screen density; it pads each row and separates the
		// icon from the name.
		int pad = DhUtil.dip2px(activity, 12);
		for (int i = 0; i < items.length(); i++) {
			JSONObject jo = JSONUtil.getJSONObjectAt(items, i);
			LinearLayout row = new LinearLayout(activity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			String icon = JSONUtil.getString(jo, "icon");
			// Rows without an icon show the name alone.
			if (!TextUtils.isEmpty(icon)) {
				ImageView iconV = new ImageView(activity);
				int size = DhUtil.dip2px(activity, 22);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.rightMargin = pad;
				row.addView(iconV, params);
				ViewUtil.bindView(iconV, icon);
			}
			TextView nameV = new TextView(activity);
			nameV.setTextSize(15);
			nameV.setTextColor(0xFF333333);
			ViewUtil.bindView(nameV, JSONUtil.getString(jo, "name"));
			row.addView(nameV);
			// The tag carries the link to onClick; a row without a link opens nothing, since
			// onClick skips a null tag and jumpIn skips an empty url.
			row.setTag(JSONUtil.getString(jo, "jump_url"));
			row.setOnClickListener(this);
			box.addView(row);
		}
	}

	public void show(Activity ac) {
		showAtLocation(ac.getWindow().getDecorView(), Gravity.TOP, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Dismissing first removes the popup before the next screen starts, and it also handles
		// the backdrop tap.
		dismiss();
		if (v.getTag() != null) {
			JumpUtil.jumpIn(mActivity, v.getTag().toString());
		}
	}
}
