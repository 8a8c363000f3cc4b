package net.duohuo.magapp.user;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.AppTestBase;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test // U1
	public void loginWithNameAndPassword() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.name, "haian");
		type(a, R.id.pswd, "bad");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.pswd, "123456");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> a.isFinishing());
		UserPerference p = Ioc.get(UserPerference.class);
		assertEquals("1", p.uid);
		assertEquals(server.find("users", "name", "haian").getString("token"), p.token);
	}
}
