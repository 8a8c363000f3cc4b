/*
 * Drives the login, QQ/WeChat sign-in and phone registration screens under Robolectric against the
 * in-memory forum server. Each test checks two things: what the app stored in UserPerference, and
 * the server's rows. Each screen is started by hand, using the intent that next() returns from the
 * previous one. waitFor polls because answers come back asynchronously. The tests that set the
 * umeng.oauth.uid system property rely on the @After hook to clear it.
 */
package net.duohuo.magapp.user;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.login.RegisterActivity;
import net.duohuo.magapp.activity.login.RegisterPhoneActivity;
import net.duohuo.magapp.activity.user.ChangeUserNameActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginJobsTest extends UserTestBase {
	/**
	 * Runs after every test, so an oauth uid set by one social sign-in test is never seen by a
	 * later test.
	 */
	@After
	public void noSignIn() {
		System.clearProperty("umeng.oauth.uid");
	}

	@Test // U1
	public void loginWithNameAndPassword() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.name, "haian");
		type(a, R.id.pswd, "bad");
		a.findViewById(R.id.login).performClick();
		// The server's mv3_user_login gives this message for both an unknown name and a wrong
		// password. The bad password is tried first, so the failure path runs before the real
		// login.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		UserPerference p = Ioc.get(UserPerference.class);
		p.chatopen = false;
		type(a, R.id.pswd, "123456");
		a.findViewById(R.id.login).performClick();
		// A successful login closes the screen, so the test waits for the finish instead of a
		// toast.
		waitFor(() -> a.isFinishing());
		assertEquals("1", p.uid);
		// Each login stores a new random hex token on the user row, so the app must hold exactly
		// the token the server now has.
		assertEquals(server.find("users", "name", "haian").getString("token"), p.token);
	}

	@Test // U2
	public void loginShowsQqWechatButtonsFromConfig() throws Exception {
		// With regist_user_wx off and the config cached again, the WeChat button must become GONE
		// (8) while the QQ button stays VISIBLE (0).
		server.db.getJSONObject("config").put("regist_user_wx", 0);
		cacheConfig();
		LoginActivity a = start(LoginActivity.class, null);
		waitFor(() -> a.findViewById(R.id.weichailogin).getVisibility() == 8);
		assertEquals(0, a.findViewById(R.id.qqlogin).getVisibility());
	}

	@Test // U3
	public void loginWithQq() throws Exception {
		// Linking openid qq77 to xiaomei makes the sync-login reply synclogin false with her name
		// and password, so the app logs in as id 2.
		server.find("users", "name", "xiaomei").put("openid", "qq77");
		System.setProperty("umeng.oauth.uid", "qq77");
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.qqlogin).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("2", Ioc.get(UserPerference.class).uid);
	}

	@Test // U4 U5
	public void wechatLoginThenPickNickname() throws Exception {
		// No user has openid wx9, so the server replies synclogin true. It suggests the name
		// "userwx9", because no nickname was sent, and a password taken from the openid's hash.
		System.setProperty("umeng.oauth.uid", "wx9");
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.weichailogin).performClick();
		waitFor(() -> a.isFinishing());
		Intent it = next();
		assertEquals(2, it.getIntExtra("change_type", 0));
		ChangeUserNameActivity c = start(ChangeUserNameActivity.class, it);
		assertEquals("userwx9", ((TextView) c.findViewById(R.id.name)).getText().toString());
		type(c, R.id.name, "阿九");
		c.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> c.isFinishing());
		// mv3_user_wxsyncedit creates the user under the chosen name and links the openid to it,
		// and this lookup by name proves it.
		assertEquals("wx9", server.find("users", "name", "阿九").getString("openid"));
		assertEquals("阿九", Ioc.get(UserPerference.class).nickname);
	}

	@Test // U6 U7 U8
	public void registerWithPhone() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.navi_action_text).performClick();
		RegisterPhoneActivity r = start(RegisterPhoneActivity.class, next());
		type(r, R.id.phone, "13900000009");
		r.findViewById(R.id.getcode).performClick();
		// This suffix shows while the resend wait runs. The second tap below happens during that
		// wait and must not request another code.
		waitFor(() -> ((TextView) r.findViewById(R.id.getcode)).getText().toString().endsWith("s后重新获取"));
		r.findViewById(R.id.getcode).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Each logged request reads like "mv3_index_mobilecode {phone=...}". Splitting the log on
		// "mobilecode {" gives one more piece than there are matches, so 2 pieces minus 1 means
		// exactly one code was sent.
		assertEquals(1, server.requests.toString().split("mobilecode \\{").length - 1);
		stopCountdown(r);
		// The server saved a random six-digit code for this phone, and the test reads it back.
		type(r, R.id.code, server.smsCodes.get("13900000009"));
		r.findViewById(R.id.submit).performClick();
		waitFor(() -> r.isFinishing());
		RegisterActivity g = start(RegisterActivity.class, next());
		type(g, R.id.name, "newbie");
		type(g, R.id.pswd, "pw1");
		g.findViewById(R.id.regist).performClick();
		waitFor(() -> g.isFinishing());
		// mv3_user_regist stores the phone number that came along with the registration.
		assertEquals("13900000009", server.find("users", "name", "newbie").getString("phone"));
		// A new login screen must come up already filled in with the name just registered.
		a = start(LoginActivity.class, null);
		assertEquals("newbie", ((TextView) a.findViewById(R.id.name)).getText().toString());
	}

	@Test // U9
	public void loginGateContinuesAfterLogin() throws Exception {
		Activity host = start(Activity.class, null);
		final boolean[] went = new boolean[1];
		// With nobody signed in, checkLogin returns false and starts the login screen, whose
		// intent next() yields. The callback must fire once laozhang logs in there.
		assertFalse(UserPerference.checkLogin(host, new LoginActivity.LoginCallBack() {
			public void onLoginFail() {
			}

			public void onLoginSuccess() {
				went[0] = true;
			}
		}));
		LoginActivity a = start(LoginActivity.class, next());
		type(a, R.id.name, "laozhang");
		type(a, R.id.pswd, "abcdef");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> went[0]);
	}
}
