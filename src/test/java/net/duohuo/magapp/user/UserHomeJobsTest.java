/*
 * Exercises the user profile screen. It covers viewing another user and one's own profile,
 * replacing the avatar and the cover picture, following, reporting, the links to lists and the QR
 * page, and inviting a user who is not on the app. Most tests sign in as haian (id 1) first, then
 * check the forum server's rows after the app's requests. home() opens the profile and waits for
 * the name field to fill, since the profile arrives asynchronously from mv3_user_info. A null
 * userid opens the signed-in user's own profile.
 */
package net.duohuo.magapp.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.uikit.picpick.ImageZoomActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class UserHomeJobsTest extends UserTestBase {
	static UserHomeActivity home(String userid) throws Exception {
		UserHomeActivity a = start(UserHomeActivity.class, new Intent().putExtra("userid", userid));
		waitFor(() -> ((TextView) a.findViewById(R.id.name)).length() > 0);
		return a;
	}

	@Test // U10
	public void userProfileShowsUserAndStoresOwn() throws Exception {
		loginAs("haian", "123456");
		String t = screen(home("2"));
		// The texts come from xiaomei's row. "取消关注" shows because the server reports isfans 1 for
		// haian's existing fans link to her.
		assertTrue(t, t.contains("xiaomei") && t.contains("爱拍照") && t.contains("非单身") && t.contains("取消关注"));
		// The signature is changed only on the server. Reopening the own profile then proves that
		// the screen copies the fetched signature into UserPerference.
		server.find("users", "id", "1").put("signature", "新签名");
		home(null);
		waitFor(() -> "新签名".equals(Ioc.get(UserPerference.class).signature));
	}

	@Test // U11
	public void changeAvatarFromAlbum() throws Exception {
		loginAs("haian", "123456");
		UserHomeActivity a = home(null);
		a.findViewById(R.id.head).performClick();
		sheet("手机相册中选择");
		ShadowActivity sa = shadowOf(a);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		File f = picture(new File(a.getCacheDir(), "album.jpg"));
		// The picker answers with a JSON array of file paths under "result". The app then starts
		// the zoom screen for a result.
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + f + "\"]"));
		Intent zoom = sa.getNextStartedActivityForResult().intent;
		ImageZoomActivity z = start(ImageZoomActivity.class, zoom);
		viewWithText(z.getWindow().getDecorView(), "确定").performClick();
		// Handing the zoom screen's result back triggers mv3_user_uploadfaceimg, which keeps the
		// bytes and points faceurl at an upload.example path.
		sa.receiveResult(zoom, shadowOf(z).getResultCode(), shadowOf(z).getResultIntent());
		waitFor(() -> "图片上传成功".equals(toast()));
		assertTrue(server.find("users", "id", "1").getString("faceurl").startsWith("http://upload.example/"));
	}

	@Test // U12
	public void changeCoverWithCamera() throws Exception {
		loginAs("haian", "123456");
		UserHomeActivity a = home(null);
		a.findViewById(R.id.headpic).performClick();
		assertEquals(8, a.findViewById(R.id.textchange).getVisibility());
		a.getApplicationInfo().targetSdkVersion = 30; // the host has no MediaStore to scan a file: Uri
		sheet("拍照");
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		// The camera intent names its output file. Writing a real JPEG there plays the camera's
		// part before the OK result arrives.
		picture(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor(() -> "图片上传成功".equals(toast()));
		assertTrue(server.find("users", "id", "1").getString("headpic").startsWith("http://upload.example/"));
		// The textchange hint must stay GONE (8) both before the upload and on a fresh profile
		// after it.
		assertEquals(8, home(null).findViewById(R.id.textchange).getVisibility());
	}

	@Test // U13
	public void unfollowThenFollow() throws Exception {
		loginAs("haian", "123456");
		UserHomeActivity a = home("2");
		a.findViewById(R.id.attention).performClick();
		// Unfollowing asks for confirmation. mv3_user_fanscancel then deletes the fans row, so the
		// lookup below finds nothing, while following again needs no dialog.
		confirm();
		waitFor(() -> screen(a).contains("关注TA"));
		assertNull(server.find("fans", "touid", "2"));
		a.findViewById(R.id.attention).performClick();
		waitFor(() -> screen(a).contains("取消关注"));
		assertEquals("1", server.find("fans", "touid", "2").getString("userid"));
	}

	@Test // U14 U37
	public void reportUserThroughEditForm() throws Exception {
		loginAs("haian", "123456");
		home("3").findViewById(R.id.navi_action).performClick();
		sheet("举报");
		SimpleEditActivity e = start(SimpleEditActivity.class, next());
		e.findViewById(R.id.navi_action_text).performClick();
		assertEquals("输入内容不可为空", toast());
		// 215 characters is one more than the form's limit, hence the message about 214.
		type(e, R.id.content, new String(new char[215]).replace('\0', 'x'));
		e.findViewById(R.id.navi_action_text).performClick();
		assertEquals("输入内容过程,最多输入214个字符", toast());
		type(e, R.id.content, "广告骚扰");
		e.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> e.isFinishing());
		// The report's value is the reported user's home URL, built the same way as user_url in
		// userOut.
		assertEquals("http://a.forum.example/dh/user/home?userid=3", server.find("reports", "content", "广告骚扰").getString("value"));
	}

	@Test // U15 U16
	public void profileOpensListsAndQrCode() throws Exception {
		loginAs("haian", "123456");
		UserHomeActivity a = home("2");
		a.findViewById(R.id.shareline).performClick();
		assertEquals("2", next().getStringExtra("userid"));
		a.findViewById(R.id.linediscuss).performClick();
		// Only the simple class name is compared, after the package part is stripped.
		assertEquals("MyDiscussListActivity", next().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		a.findViewById(R.id.qrline).performClick();
		assertEquals("http://a.forum.example/dh/user/qrcode?userid=2", next().getStringExtra("url"));
	}

	@Test // U17
	public void inviteNonAppUser() throws Exception {
		// userOut passes is_appuser through and defaults it to 1, so setting 0 on user 3 is what
		// makes the invite entry apply.
		server.find("users", "id", "3").put("is_appuser", 0);
		cacheConfig();
		loginAs("haian", "123456");
		UserHomeActivity a = home("3");
		a.findViewById(R.id.yaoqing).performClick();
		// The invite intent may not be the first one queued, so next() is polled until it appears.
		waitFor(() -> {
			Intent it = next();
			return it != null && "http://a.forum.example/page-invite.html?from=app&userid=3".equals(it.getStringExtra("url"));
		});
	}
}
