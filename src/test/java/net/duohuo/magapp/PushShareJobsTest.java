/*
 * Covers push registration and push messages, plus the share and third-party login flows built on
 * the Umeng libraries. The helpers read library state directly: `aliases()` reflects into
 * `PushAgent`'s private alias set, and `shared()` reads what the share service holds for one
 * platform. The System properties `umeng.share.code` and `umeng.oauth.uid` are set around a call
 * to change its outcome, and are cleared in `finally` so later tests see the default behaviour.
 * `page()` opens a `DetailWebActivity` and returns its `androidclient` JavaScript bridge, so share
 * calls enter the app the way page script would.
 */
package net.duohuo.magapp;

import static net.duohuo.magapp.HomeJobsTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.BaseShareContent;

import java.lang.reflect.Field;
import java.util.Set;

import net.duohuo.forums.haianw.R;
import net.duohuo.forums.haianw.receiver.MyPushIntentService;
import net.duohuo.forums.haianw.wxapi.WXEntryActivity;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.base.JumpActivity;
import net.duohuo.magapp.activity.base.WebObj;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.login.WelcomeActivity;
import net.duohuo.magapp.activity.user.ChangeUserNameActivity;
import net.duohuo.magapp.activity.user.SetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushShareJobsTest extends AppTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * `aliases` is a private field, so it is made accessible and read from the application's
	 * `PushAgent` instance.
	 */
	static Set<?> aliases() throws Exception {
		Field f = PushAgent.class.getDeclaredField("aliases");
		f.setAccessible(true);
		return (Set<?>) f.get(PushAgent.getInstance(app()));
	}

	@Test // X1
	public void pushRegistration() throws Exception {
		Activity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(PushAgent.getInstance(a).getRegistrationId().isEmpty());
		login(a, "haian", "123456");
		// Logging in adds the alias `MAGAPP:userid_1`, and logging out from the settings screen
		// removes it.
		waitFor(() -> aliases().contains("MAGAPP:userid_1"));
		Robolectric.buildActivity(SetActivity.class).setup().get().findViewById(R.id.logout).performClick();
		assertFalse(aliases().contains("MAGAPP:userid_1"));
	}

	@Test // X2
	public void pushMessage() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The payload's `body` title and text and its `extra.jump_url` are what the notification
		// and its tap intent must carry.
		assertTrue(PushAgent.getInstance(app()).deliverMessage("{extra:{action:1,jump_url:'/dh/express/list'},body:{title:'快递到了',text:'请取件'}}"));
		// The intent service is built from the service start the message caused, and its intent is
		// handled immediately.
		Robolectric.buildIntentService(MyPushIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
		Notification n = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getNotification(10086);
		assertEquals("快递到了", shadowOf(n).getContentTitle());
		assertEquals("请取件", shadowOf(n).getContentText());
		// The notification's tap opens `JumpActivity` with `jumpurl` taken from the message, which
		// JumpJobsTest J9 shows is routed through home.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(JumpActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("/dh/express/list", tap.getStringExtra("jumpurl"));
	}

	/**
	 * The one-element array hands the created activity back to the caller alongside the returned
	 * bridge.
	 */
	static WebObj page(Activity[] out) {
		out[0] = Robolectric.buildActivity(DetailWebActivity.class, new Intent().putExtra("url", "http://a.forum.example/page-x.html")).setup().get();
		return (WebObj) shadowOf((WebView) out[0].findViewById(R.id.webview)).getJavascriptInterface("androidclient");
	}

	static String web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** What the share service was handed for the platform: title, text, picture and link. */
	static String shared(SHARE_MEDIA platform) {
		BaseShareContent c = UMServiceFactory.getUMSocialService("com.umeng.share").getShareMedia(platform);
		// Joined with `|` as title, text, image url and target url, so a single `assertEquals`
		// compares all four.
		return c.getTitle() + "|" + c.getShareContent() + "|" + c.getShareImage().toUrl() + "|" + c.getTargetUrl();
	}

	@Test // X3
	public void shareSheet() throws Exception {
		Activity[] a = new Activity[1];
		// Type "0" opens the share sheet instead of sharing directly.
		page(a).share("0", "http://a.forum.example/page-x.html", "标题", "内容", "http://a.forum.example/img/x.png");
		waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
		PopupWindow sheet = shadowOf(app()).getLatestPopupWindow();
		View v = sheet.getContentView();
		for (String s : new String[] { "微信", "朋友圈", "QQ空间", "新浪微博", "取消" }) assertNotNull(viewWithText(v, s));
		((View) viewWithText(v, "QQ").getParent()).performClick();
		assertFalse(sheet.isShowing());
		// The result reaches the page as a `mag.jsCallBack('share', …)` url loaded into the
		// WebView.
		waitFor(() -> web(a[0]).equals("javascript:mag.jsCallBack('share','{\"success\":true}');"));
		assertEquals("标题|内容|http://a.forum.example/img/x.png|http://a.forum.example/page-x.html", shared(SHARE_MEDIA.QQ));
	}

	@Test // X4
	public void directShare() throws Exception {
		Activity[] a = new Activity[1];
		WebObj obj = page(a);
		// Type "3" shares straight to `WEIXIN` with no sheet.
		obj.share("3", "http://a.forum.example/page-x.html", "标题", "内容", "http://a.forum.example/img/x.png");
		waitFor(() -> web(a[0]).contains("'{\"success\":true}'"));
		assertEquals("标题|内容|http://a.forum.example/img/x.png|http://a.forum.example/page-x.html", shared(SHARE_MEDIA.WEIXIN));
		// With the code property set to 500, the next share reports `{"success":false}` to the
		// page; this call also passes an empty picture url.
		System.setProperty("umeng.share.code", "500");
		try {
			obj.share("1", "http://a.forum.example/page-x.html", "标题", "内容", "");
			waitFor(() -> web(a[0]).contains("'{\"success\":false}'"));
		} finally {
			System.clearProperty("umeng.share.code");
		}
	}

	@Test // X5
	public void thirdPartyOauth() throws Exception {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.qqlogin).performClick();
		// Without a uid the QQ login fails with the toast 授权错误. With `umeng.oauth.uid` set, the
		// app posts `mv3_user_qqsynclogin` with that uid and opens `ChangeUserNameActivity`
		// carrying it.
		waitFor(() -> "授权错误".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("umeng.oauth.uid", "qq77");
		try {
			a.findViewById(R.id.qqlogin).performClick();
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		} finally {
			System.clearProperty("umeng.oauth.uid");
		}
		assertTrue(server.requests.toString().contains("mv3_user_qqsynclogin {clienttype=android"));
		assertTrue(server.requests.toString().contains("uid=qq77}"));
		Intent it = next();
		assertEquals(ChangeUserNameActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("qq77", it.getStringExtra("uid"));
	}

	@Test // X6
	public void wechatCallback() throws Exception {
		// The callback activity finishes as soon as it is created.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
