package net.duohuo.magapp.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.AppTestBase;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.login.RegisterActivity;
import net.duohuo.magapp.activity.login.RegisterPhoneActivity;
import net.duohuo.magapp.activity.login.WelcomeActivity;
import net.duohuo.magapp.activity.user.ChangeUserNameActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The config as the launcher screen caches it. */
	static void cacheConfig() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> Ioc.get(CacheManager.class).get("http://api.forum.example/mv3_index_config", null) != null);
	}

	@Test // U1
	public void loginWithNameAndPassword() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.name, "haian");
		type(a, R.id.pswd, "bad");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> "用户名或密码错误".equals(toast()));
		type(a, R.id.pswd, "123456");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> a.isFinishing());
		UserPerference p = Ioc.get(UserPerference.class);
		assertEquals("1", p.uid);
		assertEquals(server.find("users", "name", "haian").getString("token"), p.token);
	}

	@Test // U2
	public void loginShowsQqWechatButtonsFromConfig() throws Exception {
		server.db.getJSONObject("config").put("regist_user_wx", 0);
		cacheConfig();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.weichailogin).getVisibility() == 8);
		assertEquals(0, a.findViewById(R.id.qqlogin).getVisibility());
	}

	@Test // U3
	public void loginWithQq() throws Exception {
		server.find("users", "name", "xiaomei").put("openid", "qq77");
		System.setProperty("umeng.oauth.uid", "qq77");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.qqlogin).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("2", Ioc.get(UserPerference.class).uid);
	}

	@Test // U4 U5
	public void wechatLoginThenPickNickname() throws Exception {
		System.setProperty("umeng.oauth.uid", "wx9");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.weichailogin).performClick();
		waitFor(() -> a.isFinishing());
		Intent it = next();
		assertEquals(2, it.getIntExtra("change_type", 0));
		ChangeUserNameActivity c = Robolectric.buildActivity(ChangeUserNameActivity.class, it).setup().get();
		assertEquals("userwx9", ((TextView) c.findViewById(R.id.name)).getText().toString());
		type(c, R.id.name, "阿九");
		c.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> c.isFinishing());
		assertEquals("wx9", server.find("users", "name", "阿九").getString("openid"));
		assertEquals("阿九", Ioc.get(UserPerference.class).nickname);
	}

	@Test // U6 U7 U8
	public void registerWithPhone() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.navi_action_text).performClick();
		RegisterPhoneActivity r = Robolectric.buildActivity(RegisterPhoneActivity.class, next()).setup().get();
		type(r, R.id.phone, "13900000009");
		r.findViewById(R.id.getcode).performClick();
		waitFor(() -> ((TextView) r.findViewById(R.id.getcode)).getText().toString().endsWith("s后重新获取"));
		type(r, R.id.code, server.smsCodes.get("13900000009"));
		r.findViewById(R.id.submit).performClick();
		waitFor(() -> r.isFinishing());
		RegisterActivity g = Robolectric.buildActivity(RegisterActivity.class, next()).setup().get();
		type(g, R.id.name, "newbie");
		type(g, R.id.pswd, "pw1");
		g.findViewById(R.id.regist).performClick();
		waitFor(() -> g.isFinishing());
		assertEquals("13900000009", server.find("users", "name", "newbie").getString("phone"));
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("newbie", ((TextView) a.findViewById(R.id.name)).getText().toString());
	}

	@Test // U9
	public void loginGateContinuesAfterLogin() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] went = new boolean[1];
		assertFalse(UserPerference.checkLogin(host, new LoginActivity.LoginCallBack() {
			public void onLoginFail() {
			}

			public void onLoginSuccess() {
				went[0] = true;
			}
		}));
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, next()).setup().get();
		type(a, R.id.name, "laozhang");
		type(a, R.id.pswd, "abcdef");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> went[0]);
	}
}
