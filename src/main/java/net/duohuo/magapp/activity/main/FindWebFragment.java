/*
 * Hosts a WebView with JavaScript and DOM storage on. It loads the url read from the cached index
 * config each time refresh runs, the first time from onActivityCreated. The WebViewClient hands
 * links the page navigates to over to JumpUtil.jumpIn instead of loading them in place.
 */
package net.duohuo.magapp.activity.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.util.JumpUtil;

import org.json.JSONObject;

/**
 * The "find" tab: the web page named by the cached config's "find_url". Links tapped in it open
 * through JumpUtil; a second tap on the tab reloads the page.
 */
public class FindWebFragment extends MagBaseFragment {

	@InjectView(id = R.id.webview)
	WebView webView;
	@Inject
	CacheManager cacheManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.find_web_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_find_title));
		// This tab page has no back button.
		findViewById(R.id.navi_back).setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				JumpUtil.jumpIn(getActivity(), url);
				// Returning true stops the WebView from loading the link itself; jumpIn opens
				// either a routed native screen or DetailWebActivity.
				return true;
			}
		});
		refresh();
	}

	@Override
	public void refresh() {
		// Any failure, such as no cached config or bad JSON, leaves url empty and the page
		// unchanged, so a failed refresh does not blank a page that is already loaded.
		String url = "";
		try {
			url = JSONUtil.getString(new JSONObject(cacheManager.get("http://a.forum.example/mv3_index_config", null)), "find_url");
		} catch (Exception e) {
		}
		if (!TextUtils.isEmpty(url)) {
			// The config value goes through API.fixUrl before loading, as JumpUtil does for its
			// urls.
			webView.loadUrl(API.fixUrl(url));
		}
	}
}
