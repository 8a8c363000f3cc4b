package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.util.MD5;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.base.WebObj;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.MagIUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class WebJobsTest extends AppTestBase {

	@Before
	public void cacheConfig() throws Exception {
		Ioc.get(CacheManager.class).creata("http://api.forum.example/mv3_index_config", null, server.db.getJSONObject("config").toString());
	}

	static <T extends Activity> T open(Class<T> c, String url) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("url", url);
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	static WebObj bridge(Activity a) {
		return (WebObj) web(a).getJavascriptInterface("androidclient");
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.navi_title)).getText().toString();
	}

	/** The WebView finishes loading its last url, as a real one reports it. */
	static void loaded(Activity a) {
		WebView v = a.findViewById(R.id.webview);
		String url = web(a).getLastLoadedUrl();
		web(a).pushEntryToHistory(url);
		web(a).getWebViewClient().onPageStarted(v, url, null);
		web(a).getWebChromeClient().onProgressChanged(v, 100);
		web(a).getWebViewClient().onPageFinished(v, url);
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// W1
	@Test
	public void genericWebPage() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DetailWebActivity.class).putExtra("url", "/page-a.html?navicolor=ff0000").putExtra("title", "海安新闻资讯频道");
		DetailWebActivity a = Robolectric.buildActivity(DetailWebActivity.class, it).setup().get();
		assertTrue(web(a).getLastLoadedUrl().startsWith("http://a.forum.example/page-a.html?navicolor=ff0000&&clienttype=android"));
		assertEquals(0xffff0000, ((ColorDrawable) a.findViewById(R.id.navi_bar).getBackground()).getColor());
		assertEquals("海安新闻资讯频道", title(a));
		View more = a.findViewById(R.id.navi_action);
		assertEquals(View.GONE, more.getVisibility());
		loaded(a);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertEquals("javascript:window.androidclient.onSharePage(document.body.innerHTML);", web(a).getLastLoadedUrl());
		DetailWebActivity b = open(DetailWebActivity.class, "http://a.forum.example/b.html?nomore=1&navititle=%E5%B8%AE%E5%B8%AE");
		loaded(b);
		assertEquals("帮帮", title(b));
		assertEquals(View.GONE, b.findViewById(R.id.navi_action).getVisibility());
	}

	// W2
	@Test
	public void loadPageWithIdentity() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html?x=1");
		login(a, "haian", "123456");
		UserPerference per = Ioc.get(UserPerference.class);
		a.reload();
		String url = web(a).getLastLoadedUrl();
		Map<String, String> h = web(a).getLastAdditionalHttpHeaders();
		assertTrue(url.startsWith("http://a.forum.example/p.html?x=1&&clienttype=android&deviceid=" + MagIUtil.getDeviceId() + "&network="));
		assertTrue(url.endsWith("&jssdk=1&build=3.1.0&_token=" + per.token));
		assertEquals(MajiaApplication.mgsc, h.get("Mag-Mgsc"));
		assertEquals(per.token, h.get("Mag-Token"));
		assertEquals(MagIUtil.getDeviceId(), h.get("Mag-Deviceid"));
		a.loadUrl("http://news.example/n.html");
		url = web(a).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&openid=" + per.openid + "&appcode=" + MD5.encryptMD5("a.forum.example")));
		assertEquals(per.openid, web(a).getLastAdditionalHttpHeaders().get("Mag-Openid"));
		a.loadUrl("http://other.example/o.html?y=2");
		assertEquals("http://other.example/o.html?y=2", web(a).getLastLoadedUrl());
		assertTrue(web(a).getLastAdditionalHttpHeaders().isEmpty());
	}

	// W3
	@Test
	public void followLinks() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		WebView v = a.findViewById(R.id.webview);
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/f.apk");
		assertEquals("http://a.forum.example/f.apk", started().getDataString());
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/q.html?target=_blank");
		assertEquals("http://a.forum.example/q.html?target=_blank", started().getStringExtra("url"));
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "tel:10086");
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/dh/user/home?userid=2");
		Intent it = started();
		assertEquals(UserHomeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("userid"));
		assertEquals(View.GONE, a.findViewById(R.id.navi_close).getVisibility());
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/next.html");
		assertTrue(web(a).getLastLoadedUrl().startsWith("http://a.forum.example/next.html?&clienttype"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.navi_close).getVisibility());
		assertNull(started());
	}
}
