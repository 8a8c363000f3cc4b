/*
 * Shows a discussion post in a web page and links page events to native screens. A JavaScript
 * object lets the page report a reply tap with a JSON string. That tap is moved onto the UI thread
 * through mHandler, requires login, and then opens CommentPostWindow prefilled with the reply
 * target. onJsInit is how the page hands over its own data, which replaces data and id. The
 * navigation "more" icon shares the page, and the url is loaded only after the JavaScript object
 * has been added.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.BaseWebActivity;
import net.duohuo.magapp.activity.base.WebObj;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.UIConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussDetailActivity extends BaseWebActivity implements WebObj.JsInit {

	@InjectExtra(name = "id")
	String id;

	JSONObject data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_detail_web_view);
		// The top view appears only when UIConfig.statusbar is 1 and the device runs API 19 or
		// higher, the first level with translucent status bars.
		if (UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19) {
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}
		addWebObj(new WebObj(this) {

			// WebView calls JavascriptInterface methods off the UI thread, so the work is posted
			// to mHandler before any screen is started.
			@JavascriptInterface
			public void onReplyBtnClick(final String parms) {

				DiscussDetailActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {

						UserPerference.checkLogin(DiscussDetailActivity.this.getActivity(), new LoginActivity.LoginCallBack() {
							@Override
							public void onLoginSuccess() {
								try {
									// parms must be a JSON object string holding username,
									// commentid and contentid; a malformed string throws and is
									// only logged, so no window opens.
									JSONObject commentUser = new JSONObject(parms);
									Intent it = new Intent(DiscussDetailActivity.this.getActivity(), CommentPostWindow.class);
									// Example: username "alice" gives the hint "回复:alice:".
									String content = "回复:" + JSONUtil.getString(commentUser, "username") + ":";
									it.putExtra("hint", content);
									
									it.putExtra("commentid", JSONUtil.getString(commentUser, "commentid"));
									it.putExtra("username", JSONUtil.getString(commentUser, "username"));
									it.putExtra("contentid", JSONUtil.getString(commentUser, "contentid"));
									
									startActivity(it);
									overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onLoginFail() {
								
							}

						});
					}
				});
			}

		});
		setNaviIcon(R.drawable.navi_icon_more, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sharePage();

			}
		});

		loadUrl(url);

	}

	@Override
	public void onJsInit(String params) {
		try {
			// If parsing fails, data and id keep their earlier values.
			data = new JSONObject(params);
			id = JSONUtil.getString(data, "id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
