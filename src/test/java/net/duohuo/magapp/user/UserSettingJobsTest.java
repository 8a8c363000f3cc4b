/*
 * Covers personal settings (InfoSettingActivity) and app settings (SetActivity). settings() signs
 * in as haian and waits for the birth field to fill, the sign that mv3_user_detail has answered.
 * Edits are checked on the server's user row. mv3_user_edit writes only the fields sent and stores
 * them as strings, except showtype, which it stores as a boolean.
 */
package net.duohuo.magapp.user;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.RandomAccessFile;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.user.BindPhoneActivity;
import net.duohuo.magapp.activity.user.InfoSettingActivity;
import net.duohuo.magapp.activity.user.SetActivity;
import net.duohuo.magapp.activity.user.UserPhoneEditActivity;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.perference.UserPerference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UserSettingJobsTest extends UserTestBase {
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	InfoSettingActivity settings() throws Exception {
		loginAs("haian", "123456");
		InfoSettingActivity a = start(InfoSettingActivity.class, null);
		waitFor(() -> text(a, R.id.birth).length() > 0);
		return a;
	}

	@Test // U18
	public void personalSettingsShowProfile() throws Exception {
		// With sex 0 on the server the screen still shows 女, and the app then saves sex "2" back.
		server.find("users", "id", "1").put("sex", 0);
		String t = screen(settings());
		assertTrue(t, t.contains("个人设置") && t.contains("海安人在海安") && t.contains("1990-10-01") && t.contains("暂未绑定"));
		assertTrue(t, t.contains("女") && t.contains("是"));
		waitFor(() -> "2".equals(server.find("users", "id", "1").getString("sex")));
	}

	@Test // U19
	public void editOneFieldAtATime() throws Exception {
		// Signed out, mv3_user_detail fails with "请先登录". The 男 picked here must not end up on the
		// row, which is later expected to hold "2".
		InfoSettingActivity n = start(InfoSettingActivity.class, null); // signed out, the profile load fails
		waitFor(() -> "请先登录".equals(toast()));
		n.findViewById(R.id.sexline).performClick();
		sheet("男");
		InfoSettingActivity a = settings();
		a.findViewById(R.id.sexline).performClick();
		sheet("女");
		a.findViewById(R.id.issingleline).performClick();
		sheet("保密");
		a.findViewById(R.id.ishiden).performClick();
		a.findViewById(R.id.lineage).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A date in the future is rejected before any request is made.
		d.updateDate(2999, 0, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "选择时间不能大与当前时间".equals(toast()));
		a.findViewById(R.id.lineage).performClick();
		d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so (1991, 4, 6) is saved as "1991-5-6", with no zero padding.
		d.updateDate(1991, 4, 6);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.find("users", "birth", "1991-5-6") != null);
		assertEquals("女 保密 1991-5-6", text(a, R.id.sex) + " " + text(a, R.id.issingle) + " " + text(a, R.id.birth));
		String u = server.find("users", "id", "1").toString();
		// 保密 is stored as type "0". The earlier ishiden tap sent showtype "1", which the server
		// turned into true.
		assertTrue(u, u.contains("\"sex\":\"2\"") && u.contains("\"type\":\"0\"") && u.contains("\"showtype\":true"));
	}

	@Test // U20
	public void editSignature() throws Exception {
		InfoSettingActivity a = settings();
		a.findViewById(R.id.linesignature).performClick();
		SimpleEditActivity e = start(SimpleEditActivity.class, next());
		assertEquals("海安人在海安", text(e, R.id.content));
		type(e, R.id.content, "天天开心");
		e.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> e.isFinishing());
		assertEquals("天天开心", server.find("users", "id", "1").getString("signature"));
	}

	@Test // U21 U22
	public void bindPhone() throws Exception {
		InfoSettingActivity a = settings();
		a.findViewById(R.id.phoneline).performClick();
		UserPhoneEditActivity p = start(UserPhoneEditActivity.class, next());
		type(p, R.id.phone, "13700000001");
		p.findViewById(R.id.getcode).performClick();
		// stopCountdown returns true only once the timer exists, that is, once the code request
		// has started. It also stops the timer.
		waitFor(() -> stopCountdown(p));
		type(p, R.id.code, server.smsCodes.get("13700000001"));
		p.findViewById(R.id.submit).performClick();
		waitFor(() -> p.isFinishing());
		assertEquals("绑定成功", toast());
		a = start(InfoSettingActivity.class, null);
		// A final copy of the screen for the lambda, because a is reassigned.
		InfoSettingActivity s = a;
		waitFor(() -> screen(s).contains("13700000001"));
		// Once a phone is bound, the line opens the bound-phone screen, and its update button
		// leads back to the edit screen.
		a.findViewById(R.id.phoneline).performClick();
		BindPhoneActivity b = start(BindPhoneActivity.class, next());
		assertEquals("13700000001", text(b, R.id.phone));
		b.findViewById(R.id.update).performClick();
		assertTrue(next().getComponent().getClassName().endsWith("UserPhoneEditActivity"));
	}

	@Test // U23
	public void appSettingsCacheRateGuide() throws Exception {
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		File big = new File(dir, "big");
		// 3 << 20 bytes is 3 MiB, which the screen shows as "3M".
		new RandomAccessFile(big, "rw").setLength(3 << 20);
		SetActivity a = start(SetActivity.class, null);
		waitFor(() -> "3M".equals(text(a, R.id.cachetext)));
		a.findViewById(R.id.cacheline).performClick();
		confirm();
		waitFor(() -> "0M".equals(text(a, R.id.cachetext)));
		assertEquals("清除成功", toast());
		assertFalse(big.exists());
		a.findViewById(R.id.score).performClick();
		assertEquals("market://details?id=net.duohuo.forums.haianw", next().getDataString());
		a.findViewById(R.id.welcome).performClick();
		assertTrue(next().getComponent().getClassName().endsWith("GuideActivity"));
	}

	@Test // U24
	public void settingsLinksFromConfig() throws Exception {
		cacheConfig();
		SetActivity a = start(SetActivity.class, null);
		a.findViewById(R.id.about).performClick();
		// The about page may not be the first intent queued, so next() is polled until it appears.
		waitFor(() -> {
			android.content.Intent it = next();
			return it != null && "http://a.forum.example/page-about.html".equals(it.getStringExtra("url"));
		});
	}

	@Test // U25
	public void logout() throws Exception {
		loginAs("haian", "123456");
		SetActivity a = start(SetActivity.class, null);
		a.findViewById(R.id.logout).performClick();
		// Logout must close the screen, drop the token, delete the local MagUser row, and leave
		// checkLogin reporting nobody signed in.
		assertTrue(a.isFinishing());
		assertNull(Ioc.get(UserPerference.class).token);
		assertNull(Ioc.get(DhDB.class).queryFrist(MagUser.class, "userid=?", "1"));
		assertFalse(UserPerference.checkLogin(null, null));
	}
}
