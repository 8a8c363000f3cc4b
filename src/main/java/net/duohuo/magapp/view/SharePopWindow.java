/*
 * Builds a full-screen dimmed popup whose bottom panel slides up with share targets and tools. The
 * constructor builds, top to bottom, a tap-to-close area, a title, the platform row, the tools row
 * holding refresh, and a cancel button. A platform tap dismisses the popup, then calls
 * ShareSdk.sharePlatform with the stored title, content, image and link. addAction and addActions
 * append to the tools row through then(), which also dismisses first. show() hides the tools row
 * when none of its children is visible. callBack and onRefreshClickListener are read at tap time,
 * so setting them any time before the tap works.
 */
package net.duohuo.magapp.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.bean.SHARE_MEDIA;

import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.magapp.activity.base.BaseWebActivity;
import net.duohuo.magapp.util.ShareSdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share sheet: a row of platforms shared to through ShareSdk, and a row of tools (refresh and the
 * actions added by the caller). Taps above the sheet and "取消" close it.
 */
public class SharePopWindow extends PopupWindow {

	/**
	 * These four arrays are parallel: index i of each describes the same platform, so they must
	 * keep equal lengths.
	 */
	static final SHARE_MEDIA[] medias = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA };
	static final String[] names = { "微信", "朋友圈", "QQ", "QQ空间", "新浪微博" };
	static final String[] marks = { "微", "圈", "Q", "空", "博" };
	static final int[] colors = { 0xff44b549, 0xff3cb034, 0xff1fb0f7, 0xfffdc011, 0xffe6162d };

	Activity activity;
	String title, content, imageUrl, targetUrl;
	LinearLayout panelV, toolsV;
	View refreshV;
	View.OnClickListener onRefreshClickListener;
	ShareSdk.ShareCompleteCallBack callBack;

	public SharePopWindow(Activity activity, String title, String content, String imageUrl, String targetUrl) {
		// The content fills the window, so the half-transparent root dims the whole screen.
		super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.activity = activity;
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
		this.targetUrl = targetUrl;
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		LinearLayout root = (LinearLayout) getContentView();
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0x80000000);
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		View top = new View(activity);
		top.setOnClickListener(close);
		// A zero height with weight 1 makes this view take all the space above the panel, so a tap
		// there closes the sheet.
		root.addView(top, new LinearLayout.LayoutParams(-1, 0, 1));
		panelV = new LinearLayout(activity);
		panelV.setOrientation(LinearLayout.VERTICAL);
		panelV.setBackgroundColor(0xfff7f7f7);
		root.addView(panelV, -1, -2);
		TextView titleV = text("分享到", 15, 0xff666666);
		panelV.addView(titleV);
		LinearLayout platformsV = row();
		for (int i = 0; i < medias.length; i++) {
			final SHARE_MEDIA media = medias[i];
			platformsV.addView(item(circle(marks[i], colors[i]), names[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					share(media);
				}
			}));
		}
		// row() appends to panelV, so the call order fixes the order: platforms, then tools, then
		// cancel.
		toolsV = row();
		refreshV = item(circle("刷", 0xff999999), "刷新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The caller's listener takes precedence. Otherwise only a BaseWebActivity is
				// reloaded, and any other activity just sees the sheet close.
				if (onRefreshClickListener != null) {
					onRefreshClickListener.onClick(v);
				} else if (SharePopWindow.this.activity instanceof BaseWebActivity) {
					((BaseWebActivity) SharePopWindow.this.activity).reload();
				}
			}
		});
		toolsV.addView(refreshV);
		TextView cancelV = text("取消", 16, 0xff333333);
		cancelV.setGravity(Gravity.CENTER);
		cancelV.setBackgroundColor(0xffffffff);
		cancelV.setOnClickListener(close);
		panelV.addView(cancelV, -1, -2);
	}

	TextView text(String s, int sp, int color) {
		TextView v = new TextView(activity);
		v.setText(s);
		v.setTextSize(sp);
		v.setTextColor(color);
		int pad = DhUtil.dip2px(activity, 12);
		v.setPadding(pad, pad, pad, pad);
		return v;
	}

	/**
	 * Returns the inner LinearLayout. Its parent, the HorizontalScrollView, is the view that
	 * show() hides or shows.
	 */
	LinearLayout row() {
		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		scroll.setHorizontalScrollBarEnabled(false);
		LinearLayout row = new LinearLayout(activity);
		scroll.addView(row);
		panelV.addView(scroll, -1, -2);
		return row;
	}

	TextView circle(String s, int color) {
		TextView v = text(s, 18, 0xffffffff);
		// Clears the 12dp padding set by text(), so the mark stays centred in the 48dp circle.
		v.setPadding(0, 0, 0, 0);
		v.setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(color);
		v.setBackgroundDrawable(bg);
		return v;
	}

	View item(View icon, String label, View.OnClickListener l) {
		LinearLayout v = new LinearLayout(activity);
		v.setOrientation(LinearLayout.VERTICAL);
		v.setGravity(Gravity.CENTER_HORIZONTAL);
		int size = DhUtil.dip2px(activity, 48);
		v.addView(icon, size, size);
		TextView labelV = text(label, 12, 0xff666666);
		labelV.setPadding(0, DhUtil.dip2px(activity, 6), 0, 0);
		v.addView(labelV);
		// Each item is 76dp wide. A row wider than the screen scrolls sideways.
		v.setLayoutParams(new LinearLayout.LayoutParams(DhUtil.dip2px(activity, 76), -2));
		v.setPadding(0, 0, 0, DhUtil.dip2px(activity, 12));
		v.setOnClickListener(l);
		return v;
	}

	void share(SHARE_MEDIA media) {
		// A no-op callback is used when none was set.
		ShareSdk.ShareCompleteCallBack back = callBack;
		if (back == null) {
			back = new ShareSdk.ShareCompleteCallBack() {
				public void onComplete(SHARE_MEDIA platform, Boolean res) {
				}
			};
		}
		ShareSdk.sharePlatform(activity, media, title, content, imageUrl, targetUrl, back);
	}

	View.OnClickListener then(final View.OnClickListener l) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes before the caller's action runs.
				dismiss();
				l.onClick(v);
			}
		};
	}

	public void hideRefresh() {
		// If no tool remains visible, show() hides the whole tools row.
		refreshV.setVisibility(View.GONE);
	}

	public void setOnRefreshClickListener(View.OnClickListener onRefreshClickListener) {
		this.onRefreshClickListener = onRefreshClickListener;
	}

	public void setOnShareCompleteCallBack(ShareSdk.ShareCompleteCallBack callBack) {
		this.callBack = callBack;
	}

	public void addAction(int iconRes, String label, View.OnClickListener l) {
		ImageView icon = new ImageView(activity);
		icon.setImageResource(iconRes);
		toolsV.addView(item(icon, label, then(l)));
	}

	/** Page actions {name, icon, url}: the listener gets the action's view, tagged with its url. */
	public void addActions(JSONArray navis, View.OnClickListener l) {
		for (int i = 0; navis != null && i < navis.length(); i++) {
			JSONObject jo = navis.optJSONObject(i);
			String name = JSONUtil.getString(jo, "name");
			String iconUrl = JSONUtil.getString(jo, "icon");
			// The fallback icon is a grey circle with the first character of the name. It is
			// replaced when an icon url is given.
			View icon = circle(TextUtils.isEmpty(name) ? "" : name.substring(0, 1), 0xff999999);
			if (!TextUtils.isEmpty(iconUrl)) {
				icon = new ImageView(activity);
				ViewUtil.bindView(icon, iconUrl);
			}
			View item = item(icon, name, then(l));
			// The url is stored as the item's tag. Since the item itself is the clicked view, the
			// caller reads it with getTag().
			item.setTag(JSONUtil.getString(jo, "url"));
			toolsV.addView(item);
		}
	}

	public void show(Activity ac) {
		boolean tools = false;
		// A single visible tool is enough to keep the tools row.
		for (int i = 0; i < toolsV.getChildCount(); i++) {
			tools |= toolsV.getChildAt(i).getVisibility() == View.VISIBLE;
		}
		((View) toolsV.getParent()).setVisibility(tools ? View.VISIBLE : View.GONE);
		showAtLocation(ac.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		// The panel starts 150dp below its place and slides up over 200ms.
		ObjectAnimator.ofFloat(panelV, "translationY", DhUtil.dip2px(ac, 150), 0).setDuration(200).start();
	}
}
