/*
 * Exercises the app's web screens: how `DetailWebActivity` and its subclasses set up the WebView,
 * decorate urls, add headers, route links and handle chrome events, and every method of the
 * `androidclient` JavaScript bridge. Tests call bridge methods through `call()`, which accepts
 * only `@JavascriptInterface` methods and idles the main looper. They then read the app's reply
 * through `back()`, which parses the last `javascript:mag.jsCallBack` url. `loaded()` replays the
 * callbacks a real WebView gives when a page finishes, which several checks need before the navi
 * action or the bridge changes. `cacheConfig` stores the server's index config in the cache before
 * every test.
 */
package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import com.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;

import net.duohuo.magapp.activity.discuss.DiscussDetailActivity;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongDetailActivity;
import net.duohuo.uikit.picpick.PhotoPagerActivity;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class WebJobsTest extends AppTestBase {

	@Before
	public void cacheConfig() throws Exception {
		// Stores the config JSON under the config request url, so screens can find it in the
		// cache.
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

	/** Calls the bridge method as the page's JavaScript does: only @JavascriptInterface methods are reachable. */
	static Object call(Activity a, String name, Object... args) throws Exception {
		// Matches on name and argument count only, so the first overload with that count is taken.
		// A match without `@JavascriptInterface` fails the test even though reflection could
		// invoke it. Idling afterwards runs any UI work the method posted, and no match throws
		// `AssertionError` carrying the name.
		Object o = web(a).getJavascriptInterface("androidclient");
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
				m.setAccessible(true);
				Object r = m.invoke(o, args);
				shadowOf(Looper.getMainLooper()).idle();
				return r;
			}
		}
		throw new AssertionError(name);
	}

	/** The data of the last mag.jsCallBack(id, json) the app sent to the page, or null. */
	static JSONObject back(Activity a, String id) throws Exception {
		// `pre` ends with the `','` before the JSON. For
		// `javascript:mag.jsCallBack('qrcode','{"a":1}');` the substring skips `pre` and drops the
		// closing `');` (3 chars), leaving `{"a":1}`; escaped quotes and backslashes are then
		// restored. Returns null if the last url is not a callback for this id.
		String js = web(a).getLastLoadedUrl(), pre = "javascript:mag.jsCallBack('" + id + "','";
		return js.startsWith(pre) ? new JSONObject(js.substring(pre.length(), js.length() - 3).replace("\\'", "'").replace("\\\\", "\\")) : null;
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The WebView finishes loading its last url, as a real one reports it. */
	static void loaded(Activity a) {
		// History is pushed first so back navigation can see the page, then the started, 100%
		// progress and finished callbacks follow in a real WebView's order. Two calls leave two
		// history entries.
		WebView v = a.findViewById(R.id.webview);
		String url = web(a).getLastLoadedUrl();
		web(a).pushEntryToHistory(url);
		web(a).getWebViewClient().onPageStarted(v, url, null);
		web(a).getWebChromeClient().onProgressChanged(v, 100);
		web(a).getWebViewClient().onPageFinished(v, url);
	}

	// W1
	@Test
	public void genericWebPage() throws Exception {
		// The relative url is resolved against the forum host, and client parameters are appended
		// after `&&`. `navicolor=ff0000` becomes the opaque red bar 0xffff0000.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DetailWebActivity.class).putExtra("url", "/page-a.html?navicolor=ff0000").putExtra("title", "海安新闻资讯频道");
		DetailWebActivity a = Robolectric.buildActivity(DetailWebActivity.class, it).setup().get();
		assertTrue(web(a).getLastLoadedUrl().startsWith("http://a.forum.example/page-a.html?navicolor=ff0000&&clienttype=android"));
		assertEquals(0xffff0000, ((ColorDrawable) a.findViewById(R.id.navi_bar).getBackground()).getColor());
		assertEquals("海安新闻资讯频道", title(a));
		View more = a.findViewById(R.id.navi_action);
		// The more button stays hidden until the page has finished loading.
		assertEquals(View.GONE, more.getVisibility());
		loaded(a);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Tapping it asks the page to pass its body HTML to `onSharePage`.
		assertEquals("javascript:window.androidclient.onSharePage(document.body.innerHTML);", web(a).getLastLoadedUrl());
		// `nomore=1` keeps the button hidden, and a `navititle` in the url sets the bar title.
		DetailWebActivity b = open(DetailWebActivity.class, "http://a.forum.example/b.html?nomore=1&navititle=%E5%B8%AE%E5%B8%AE");
		loaded(b);
		assertEquals("帮帮", title(b));
		assertEquals(View.GONE, b.findViewById(R.id.navi_action).getVisibility());
		// A title containing a bare `%` still shows as the literal text.
		it = new Intent(RuntimeEnvironment.getApplication(), DetailWebActivity.class).putExtra("url", "http://a.forum.example/c.html?navititle=满100%返").putExtra("navititle", "满100%返");
		assertEquals("满100%返", title(Robolectric.buildActivity(DetailWebActivity.class, it).setup().get()));
	}

	// W2
	@Test
	public void loadPageWithIdentity() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html?x=1");
		login(a, "haian", "123456");
		UserPerference per = Ioc.get(UserPerference.class);
		// Once logged in, a page on the forum host gets client, device, network and build
		// parameters plus `_token`, and the headers `Mag-Mgsc`, `Mag-Token` and `Mag-Deviceid`.
		a.reload();
		String url = web(a).getLastLoadedUrl();
		Map<String, String> h = web(a).getLastAdditionalHttpHeaders();
		assertTrue(url.startsWith("http://a.forum.example/p.html?x=1&&clienttype=android&deviceid=" + MagIUtil.getDeviceId() + "&network="));
		assertTrue(url.endsWith("&jssdk=1&build=3.1.0&_token=" + per.token));
		assertEquals(MajiaApplication.mgsc, h.get("Mag-Mgsc"));
		assertEquals(per.token, h.get("Mag-Token"));
		assertEquals(MagIUtil.getDeviceId(), h.get("Mag-Deviceid"));
		// The `news.example` host gets `openid` and `appcode` (MD5 of the forum host) and a
		// `Mag-Openid` header. By contrast `other.example` is loaded untouched, with no headers
		// and no bridge.
		a.loadUrl("http://news.example/n.html");
		url = web(a).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&openid=" + per.openid + "&appcode=" + MD5.encryptMD5("a.forum.example")));
		assertEquals(per.openid, web(a).getLastAdditionalHttpHeaders().get("Mag-Openid"));
		loaded(a);
		a.loadUrl("http://other.example/o.html?y=2");
		assertEquals("http://other.example/o.html?y=2", web(a).getLastLoadedUrl());
		assertTrue(web(a).getLastAdditionalHttpHeaders().isEmpty());
		assertNull(bridge(a));
		loaded(a);
		a.findViewById(R.id.navi_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Sharing from a page without the bridge targets its url with `&` appended.
		assertEquals("http://other.example/o.html?y=2&", field(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), "targetUrl"));
		// Going back to the `news.example` page attaches the bridge again.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // back on an accredited page: the bridge again
		assertNotNull(bridge(a));
		a.loadUrl("http://news.example/n.html");
		assertNotNull(bridge(a));
	}

	// W3
	@Test
	public void followLinks() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		WebView v = a.findViewById(R.id.webview);
		// Link handling: an `.apk` url is handed out as intent data, `target=_blank` opens a new
		// screen, `tel:` dials, and a `/dh/` path routes to an app screen.
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/f.apk");
		assertEquals("http://a.forum.example/f.apk", next().getDataString());
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/q.html?target=_blank");
		assertEquals("http://a.forum.example/q.html?target=_blank", next().getStringExtra("url"));
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "tel:10086");
		assertEquals(Intent.ACTION_DIAL, next().getAction());
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/dh/user/home?userid=2");
		Intent it = next();
		assertEquals(UserHomeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("userid"));
		assertEquals(View.GONE, a.findViewById(R.id.navi_close).getVisibility());
		// A plain forum link loads in place with client parameters and reveals the close button.
		// It starts no activity, so `next()` is null.
		web(a).getWebViewClient().shouldOverrideUrlLoading(v, "http://a.forum.example/next.html");
		assertTrue(web(a).getLastLoadedUrl().startsWith("http://a.forum.example/next.html?&clienttype"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.navi_close).getVisibility());
		assertNull(next());
	}

	// W4
	@Test
	public void pageChrome() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		WebView v = a.findViewById(R.id.webview);
		loaded(a);
		// With two pages in history, the back button calls `goBack` once instead of finishing.
		loaded(a); // two pages in the history
		a.findViewById(R.id.navi_back).performClick();
		assertEquals(1, web(a).getGoBackInvocations());
		// A load error swaps in the bundled error page.
		web(a).getWebViewClient().onReceivedError(v, -2, "net", "http://a.forum.example/p.html");
		assertEquals("file:///android_asset/html/error.html", web(a).getLastLoadedUrl());
		// The `.otf` font request is answered locally with data, while `mag.js` is left to the
		// network (null).
		assertNotNull(web(a).getWebViewClient().shouldInterceptRequest(v, "http://a.forum.example/textface.otf").getData());
		assertNull(web(a).getWebViewClient().shouldInterceptRequest(v, "http://a.forum.example/js/mag.js"));
		final boolean[] ok = new boolean[1];
		// The receiver sets `ok` when the page's dialog result is confirmed.
		JsResult result = new JsResult(r -> ok[0] = true);
		// A JavaScript alert is shown as a toast.
		web(a).getWebChromeClient().onJsAlert(v, "", "已保存", result);
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		ok[0] = false;
		web(a).getWebChromeClient().onJsConfirm(v, "", "确定删除?", result);
		ShadowDialog.getLatestDialog().findViewById(R.id.confim).performClick();
		assertTrue(ok[0]);
		Uri[][] picked = new Uri[1][];
		web(a).getWebChromeClient().onShowFileChooser(v, uris -> picked[0] = uris, null);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals("content://media/1", picked[0][0].toString());
		// With no history left, the back button finishes the activity.
		web(a).setCanGoBack(false);
		a.findViewById(R.id.navi_back).performClick();
		assertTrue(a.isFinishing());
	}

	// W5
	@Test
	public void getLocation() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		call(a, "getLocation");
		// The location reply arrives later, so the test waits for its callback.
		waitFor(() -> back(a, "getLocation") != null);
		JSONObject jo = back(a, "getLocation");
		assertEquals(32.535, jo.getDouble("lat"), 1e-6);
		assertEquals(120.462, jo.getDouble("lng"), 1e-6);
		assertEquals("南通市", jo.getString("city"));
		assertEquals("江苏省南通市海安县长江中路", jo.getString("address"));
	}

	// W6
	@Test
	public void qrcode() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		call(a, "qrcode");
		// The scanner is started for a result. Its `result` extra comes back as `content` with
		// `success` true, and a cancel gives `success` false.
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), it.getComponent().getClassName());
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("result", "HA-2024"));
		assertEquals("{\"content\":\"HA-2024\",\"success\":true}", back(a, "qrcode").toString());
		call(a, "qrcode");
		shadowOf(a).receiveResult(it, Activity.RESULT_CANCELED, null);
		assertFalse(back(a, "qrcode").getBoolean("success"));
	}

	// W7 W12
	@Test
	public void deviceIdAndUserinfo() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		assertEquals(MagIUtil.getDeviceId(), call(a, "getDeviceId"));
		// `userinfo` returns "{}" until someone logs in.
		assertEquals("{}", call(a, "userinfo"));
		login(a, "haian", "123456");
		JSONObject jo = new JSONObject((String) call(a, "userinfo"));
		assertEquals("1", jo.getString("userid"));
		assertEquals("haian", jo.getString("nickname"));
		assertEquals(MagIUtil.getDeviceId(), jo.getString("deviceid"));
		// The same bridge object answers "{}" once the view shows an unaccredited host.
		WebObj o = bridge(a);
		a.loadUrl("http://other.example/o.html");
		assertEquals("{}", o.userinfo());
	}

	// W8
	@Test
	public void userLogin() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		// Closing the login screen without logging in sends `userLoginFail`. A real login sends
		// `userLoginSuccess` with the user's `openid`.
		call(a, "userLogin");
		Intent it = next();
		Robolectric.buildActivity(LoginActivity.class, it).setup().get().finish();
		assertEquals("用户没有登录", back(a, "userLoginFail").getString("msg"));
		call(a, "userLogin");
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next()).setup().get();
		((EditText) l.findViewById(R.id.name)).setText("haian");
		((EditText) l.findViewById(R.id.pswd)).setText("123456");
		l.findViewById(R.id.login).performClick();
		waitFor(() -> back(a, "userLoginSuccess") != null);
		assertEquals(Ioc.get(UserPerference.class).openid, back(a, "userLoginSuccess").getString("openid"));
	}

	// W9 W22
	@Test
	public void sharePageWithNaviActions() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://news.example/n.html?id=5&magcollectid=9");
		loaded(a);
		// `naviRight` with `navis` shows the action button, and `show` false hides it again.
		call(a, "naviRight", "{\"icon\":\"http://a.forum.example/img/i.png\",\"navis\":[{\"name\":\"收藏\",\"url\":\"http://a.forum.example/fav.html\"}]}");
		assertEquals(View.VISIBLE, a.findViewById(R.id.navi_action).getVisibility());
		call(a, "naviRight", "{\"icon\":\"\",\"show\":false,\"navis\":[{\"name\":\"收藏\",\"url\":\"http://a.forum.example/fav.html\"}]}");
		assertEquals(View.GONE, a.findViewById(R.id.navi_action).getVisibility());
		// The share popup takes the title from `.magapp-title` and the image from the first `img`
		// in `#dataHtml`, resolved against the forum host. The target url drops `magcollectid` and
		// adds `appcode` and a trailing `&`.
		call(a, "onSharePage", "<h1 class='magapp-title'>海安新闻</h1><div id='dataHtml'><p><img src='/img/n1.png'></p></div>");
		Object win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("海安新闻", field(win, "title"));
		assertEquals("http://a.forum.example/img/n1.png", field(win, "imageUrl"));
		assertEquals("http://news.example/n.html?id=5&appcode=" + MD5.encryptMD5("a.forum.example") + "&", field(win, "targetUrl"));
		// Choosing a navi entry loads its url in place, and after that navigation the navi actions
		// are cleared to null.
		tap(popup(), "收藏");
		assertTrue(web(a).getLastLoadedUrl().startsWith("http://a.forum.example/fav.html?&clienttype"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.navi_close).getVisibility());
		assertNull(a.getNaviActions());
	}

	// W10
	@Test
	public void share() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		call(a, "share", "3", "http://a.forum.example/p.html", "标题", "内容", "");
		waitFor(() -> back(a, "share") != null);
		assertTrue(back(a, "share").getBoolean("success"));
		// Loading the page again replaces the last url, so `back` returns null until the second
		// share answers.
		a.loadUrl("http://a.forum.example/p.html");
		call(a, "share", "0", "http://a.forum.example/p.html", "标题", "内容", "");
		// Type "0" shows the sheet, and picking QQ空间 also ends in a share callback.
		tap(popup(), "QQ空间");
		waitFor(() -> back(a, "share") != null);
	}

	// W11
	@Test
	public void clientInit() throws Exception {
		HuoDongDetailActivity a = open(HuoDongDetailActivity.class, "http://a.forum.example/hd.html");
		// Status 2 with an `activity_url` shows the toolbar, whose order button opens that url.
		// Status 3 hides the toolbar.
		call(a, "onClientInit", "{\"activity_url\":\"http://a.forum.example/join.html\",\"status\":2}");
		assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
		a.findViewById(R.id.toorder).performClick();
		assertEquals("http://a.forum.example/join.html", next().getStringExtra("url"));
		call(a, "onClientInit", "{\"status\":3}");
		assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
	}

	// W13 W14 W15 W16
	@Test
	public void telSmsVibrateFinish() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		call(a, "tel", "0513-88888888");
		assertEquals("tel:0513-88888888", next().getDataString());
		call(a, "sms", "10086", "你好");
		Intent it = next();
		assertEquals("smsto:10086", it.getDataString());
		assertEquals("你好", it.getStringExtra("sms_body"));
		call(a, "vibrate");
		// Vibration uses the pattern 100, 400, 100, 400 ms.
		assertArrayEquals(new long[] { 100, 400, 100, 400 }, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		call(a, "finish");
		assertTrue(a.isFinishing());
	}

	// W17
	@Test
	public void pickPicture() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		login(a, "haian", "123456");
		// The `head` pick offers 从手机选择, which starts the picker for a result. The result is a JSON
		// array of file paths.
		call(a, "onPickPic", "{\"params\":{\"type\":\"head\"}}");
		tap(popup(), "从手机选择");
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		File pic = new File(a.getCacheDir(), "p.png");
		// A real 20x20 PNG is written so the upload has a decodable file. The upload is sent with
		// `type=head` and `modelname=web`, and its `picurl` returns to the page.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", pic);
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + pic + "\"]"));
		waitFor(() -> back(a, "picPickSuccess") != null);
		assertTrue(back(a, "picPickSuccess").getJSONObject("data").getString("picurl").startsWith("http://upload.example/"));
		assertTrue(server.requests.toString(), server.requests.toString().contains("/mv3_attachment_uploadpictrue {type=head, modelname=web,"));
	}

	// W18 W19
	@Test
	public void previewImages() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		// `current` naming the second of two pictures opens the pager at 2/2.
		call(a, "previewImage", "{\"pics\":[\"http://a.forum.example/img/1.png\",\"http://a.forum.example/img/2.png\"],\"current\":\"http://a.forum.example/img/2.png\"}");
		Activity p = Robolectric.buildActivity(PhotoPagerActivity.class, next()).setup().get();
		assertTrue(texts(p.getWindow().getDecorView()).contains("2/2"));
		// The list entries plus the `slidepicEnd` url make three pictures, and index 0 opens the
		// pager at 1/3.
		call(a, "onHtmlImageTouched", "{\"detailImageUrlList\":{\"0\":\"http://a.forum.example/img/1.png\",\"1\":\"http://a.forum.example/img/2.png\"},\"slidepicEnd\":{\"url\":\"http://a.forum.example/img/3.png\"},\"imageTouchedIndex\":0}");
		p = Robolectric.buildActivity(PhotoPagerActivity.class, next()).setup().get();
		assertTrue(texts(p.getWindow().getDecorView()).contains("1/3"));
	}

	// W20
	@Test
	public void shake() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the activity is created, so `startShake` can find
		// it.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		ActivityController<DetailWebActivity> c = Robolectric.buildActivity(DetailWebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DetailWebActivity.class).putExtra("url", "http://a.forum.example/p.html")).setup();
		call(c.get(), "startShake");
		// An x of 25 is well above gravity's 9.8 and counts as a shake. Pausing the activity
		// removes the sensor listener.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 25, 9.8f, 0 }).build());
		assertTrue(back(c.get(), "startShake").getBoolean("success"));
		c.pause();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	// W21
	@Test
	public void commentWindow() throws Exception {
		DetailWebActivity a = open(DetailWebActivity.class, "http://a.forum.example/p.html");
		login(a, "haian", "123456");
		// The comment window is started for a result. After sending, its result code and intent
		// are forwarded so the page receives `content` and `nickname`.
		call(a, "showCommentWin", "{\"hint\":\"写评论\",\"contentid\":\"101\",\"commentid\":\"\",\"username\":\"\"}");
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		CommentPostWindow w = Robolectric.buildActivity(CommentPostWindow.class, it).setup().get();
		((EditText) w.findViewById(R.id.content)).setText("说得好");
		w.findViewById(R.id.send).performClick();
		waitFor(() -> w.isFinishing());
		assertNotNull(server.find("comments", "content", "说得好"));
		shadowOf(a).receiveResult(it, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		JSONObject jo = back(a, "showCommentWin");
		assertEquals("说得好", jo.getString("content"));
		assertEquals("haian", jo.getString("nickname"));
	}

	// W23
	@Test
	public void replyButton() throws Exception {
		DiscussDetailActivity a = open(DiscussDetailActivity.class, "http://a.forum.example/bbs-101.html");
		login(a, "haian", "123456");
		// A reply opens the comment window with the hint 回复:xiaomei:, and the posted comment
		// stores `commentid` 7 as `touid`.
		call(a, "onReplyBtnClick", "{\"username\":\"xiaomei\",\"commentid\":\"7\",\"contentid\":\"101\"}");
		shadowOf(Looper.getMainLooper()).idle();
		CommentPostWindow w = Robolectric.buildActivity(CommentPostWindow.class, next()).setup().get();
		assertEquals("回复:xiaomei:", ((EditText) w.findViewById(R.id.content)).getHint().toString());
		((EditText) w.findViewById(R.id.content)).setText("同意");
		w.findViewById(R.id.send).performClick();
		waitFor(() -> w.isFinishing());
		assertEquals("7", server.find("comments", "content", "同意").getString("touid"));
	}
}
