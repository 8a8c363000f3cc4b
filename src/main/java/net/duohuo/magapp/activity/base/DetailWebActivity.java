/*
 * Web page viewer with a navigation-bar action button that the page can configure through a
 * JavaScript naviRight call. On create it finishes at once if there is no url. Otherwise it
 * normalises the url, colours the bar from a navicolor query parameter, registers the JavaScript
 * object, binds the button to sharePage and loads the page. Each loadUrl resets the button and the
 * page's settings, and each finished load decides whether the button shows.
 */
package net.duohuo.magapp.activity.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailWebActivity extends BaseWebActivity {

	@InjectView(id = R.id.navi_action)
	ImageView actionV;

	@InjectExtra(name = "title", def = "")
	String title;

	@InjectExtra(name = "ismore", def = "true")
	Boolean ismore;

	/**
	 * The "navis" array from the page's last naviRight call. It is null after each load, and also
	 * when the config has no "navis".
	 */
	JSONArray actions;

	/** The page asked through naviRight to hide the button. */
	boolean actionHidden;

	public JSONArray getNaviActions() {
		return actions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_detail_web_view);
		// Shows the status-bar spacer when the translucent status bar is enabled (API 19 and
		// later).
		if (UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19) {
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}
		setTitle(title);
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			url = API.fixUrl(url);
			if (!url.contains("?")) {
				// Gives the url a query part even when it had none.
				url = url + "?";
			}

			// navicolor is hex without '#': "ff6600" is parsed as "#ff6600".
			String navicolor = JumpUtil.getParamMap(url).get("navicolor");
			if (!TextUtils.isEmpty(navicolor)) {
				bindNaviColor(navicolor);
			}
			addWebObj(new WebObj(this) {
				@JavascriptInterface
				public void naviRight(final String config) {
					// JavaScript interface calls arrive off the UI thread, so the view changes are
					// posted to it.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject jo = new JSONObject(config);
								// getString throws if "icon" is absent. The catch then skips the
								// show and navis handling for that call.
								String icon = jo.getString("icon");
								if (!TextUtils.isEmpty(icon)) {
									ViewUtil.bindView(actionV, icon);
								}
								if (jo.has("show")) {
									boolean show = JSONUtil.getBoolean(jo, "show");
									actionV.setVisibility(show ? View.VISIBLE : View.GONE);
									actionHidden = !show;
								}
								if (jo.has("navis")) {
									actions = jo.getJSONArray("navis");
								} else {
									actions = null;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}						
						}

					});
				}
			});
			// Tapping the button shares the page, whatever navis the page supplied.
			actionV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sharePage();
				}
			});
			MagIUtil.touchAnimAlpha(actionV);
			loadUrl(url);
		}
	}

	@Override
	public void loadUrl(String url) {
		// Clears the previous page's button settings, so they don't carry over to the new page.
		actions = null;
		actionHidden = false;
		actionV.setVisibility(View.GONE);
		actionV.setImageResource(R.drawable.navi_btn_more_n);
		super.loadUrl(url);
	}

	@Override
	public void onWebPageLoadFinished() {
		super.onWebPageLoadFinished();
		// This runs after each load, showing the button unless the url contains "nomore=1" or the
		// page has hidden it.
		if (!url.contains("nomore=1") && !actionHidden) {
			// Shown only if the url lacks "nomore=1" and the page hasn't set show to false since
			// the last load.
			actionV.setVisibility(View.VISIBLE);
		} else {
			actionV.setVisibility(View.GONE);
		}
	}

	private void bindNaviColor(String colorstr) {
		try {
			// An unparseable colour is ignored, leaving the default bar colour.
			int color = Color.parseColor("#" + colorstr);
			findViewById(R.id.navi_bar).setBackgroundColor(color);
			findViewById(R.id.top).setBackgroundColor(color);
			findViewById(R.id.navi_bottom_line).setBackgroundColor(color);
		} catch (Exception e) {

		}

	}

}
