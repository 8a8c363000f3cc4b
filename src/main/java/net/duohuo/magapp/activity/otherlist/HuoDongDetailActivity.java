/*
 * Shows one event page in the web view and a sign-up bar under it. The page calls onJsInit through
 * the registered WebObj. That call supplies the sign-up URL and a status, and the status decides
 * whether the bar is visible. The navigation menu offers sharing, or opens a report editor that
 * carries the current page URL.
 */
package net.duohuo.magapp.activity.otherlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.BaseWebActivity;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.base.WebObj;
import net.duohuo.magapp.view.dialog.MenuDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情
 *
 */
public class HuoDongDetailActivity extends BaseWebActivity implements WebObj.JsInit{
	@InjectView(id = R.id.toorder, click = "toJoin")
	TextView toorderV;
	@InjectExtra(name = "id")
	String id;
	@InjectExtra(name = "type", def = "")
	String type;
	String joinUrl;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_detail_activity);
		setTitle("活动详情");
		// The WebObj gets this activity as its JsInit, which is how onJsInit is reached from the
		// page.
		addWebObj(new WebObj(this));
		toorderV.setText("立即报名");
		setNaviIcon(R.drawable.navi_icon_more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = { "立即分享", "举报" };
				MenuDialog dialog = new MenuDialog(getActivity(), items, new DialogCallBack() {
					@Override
					public void onClick(int what) {
						// Item 0 shares the page. Any other choice (only the report item exists)
						// opens SimpleEditActivity, which posts the text as "content" with the
						// current page URL in extraParams under "value".
						if(what == 0){
							sharePage();
						}else {
							Intent it = new Intent(getActivity(), SimpleEditActivity.class);
							it.putExtra("url", "http://a.forum.example/mv3_index_userreport");
							it.putExtra("title", "举报");
							it.putExtra("name", "content");
							it.putExtra("hint", "输入举报内容");
							it.putExtra("minlines", 4);
							JSONObject jo = new JSONObject();
							try {
								jo.put("value", webView.getUrl());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							it.putExtra("extraParams", jo.toString());
							startActivity(it);
						}
					}
				});
				dialog.show();
			}
		});

		loadUrl(url);
	}

	@Override
	public void onJsInit(String params) {
		try {
			JSONObject jo = new JSONObject(params);
			joinUrl = JSONUtil.getString(jo, "activity_url");
			int state = JSONUtil.getInt(jo, "status");
			findViewById(R.id.toolbar).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Bound to the sign-up bar by injection. joinUrl is null until the page has called onJsInit.
	 */
	public void toJoin(){
		Intent it = new Intent(getActivity(), DetailWebActivity.class);
		it.putExtra("url", joinUrl);
		it.putExtra("title", "立即报名");
		startActivity(it);
	}
}
