/*
 * Robolectric tests of app start-up and the home shell: the splash ad, the guide, silent re-login,
 * bottom tabs, the left drawer menu, the unread badge, the update dialog, the banner,
 * back-to-exit, app-wide handling of server replies and usage stats. Most tests enter through
 * `home`, which runs the welcome screen until the config is cached, closes it and builds
 * IndexTabActivity from the intent it started. `welcome` stores helpveison "310" first, so
 * start-up goes on to the home screen; S5 builds the welcome screen without it and gets the guide.
 */
package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.AppMakeActivity;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.login.GuideActivity;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.login.WelcomeActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.activity.user.MyDiscussListActivity;
import net.duohuo.magapp.activity.user.MyShowListActivity;
import net.duohuo.magapp.activity.user.SetActivity;
import net.duohuo.magapp.activity.user.UserCollectlistActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeJobsTest extends AppTestBase {

	static UserPerference pref() {
		return Ioc.get(UserPerference.class);
	}

	static Activity welcome() {
		// With "310" stored, the welcome screen goes to IndexTabActivity (S3). Without it the
		// welcome screen starts the guide and then stores "310" (S5).
		pref().helpveison = "310";
		pref().commit();
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@Test // S2
	public void splashAd() throws Exception {
		final Activity a = welcome();
		final TextView close = (TextView) a.findViewById(R.id.close);
		// The countdown text ends with "s后跳转" while the ad shows. The ad's JSON is kept as the
		// background's tag.
		waitFor(() -> close.getText().toString().endsWith("s后跳转"));
		assertEquals("http://a.forum.example/img/welcome.png", ((JSONObject) a.findViewById(R.id.bg).getTag()).getString("picurl"));
		// The config response is cached under its request URL, and it holds welcome_first.
		assertTrue(Ioc.get(CacheManager.class).get("http://api.forum.example/mv3_index_config", null).contains("welcome_first"));
	}

	@Test // S3
	public void leaveSplash() throws Exception {
		// Without welcome_first in the config, the splash finishes by itself and starts the home
		// screen. With the ad, closing it starts home with no jumpurl.
		server.db.getJSONObject("config").remove("welcome_first");
		final Activity noAd = welcome();
		waitFor(() -> noAd.isFinishing());
		assertEquals(IndexTabActivity.class.getName(), next().getComponent().getClassName());
		Activity a = welcome();
		a.findViewById(R.id.close).performClick();
		Intent it = next();
		assertEquals(IndexTabActivity.class.getName(), it.getComponent().getClassName());
		assertNull(it.getStringExtra("jumpurl"));
		assertTrue(a.isFinishing());
	}

	@Test // S4
	public void tapSplashAd() throws Exception {
		final Activity a = welcome();
		waitFor(() -> a.findViewById(R.id.bg).getTag() != null);
		a.findViewById(R.id.bg).performClick();
		// Tapping the ad starts home with the ad's link as jumpurl.
		assertEquals("http://a.forum.example/news-201.html", next().getStringExtra("jumpurl"));
	}

	@Test // S5
	public void firstRunOfVersion() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent it = next();
		assertEquals(GuideActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("isback", false));
		assertEquals("310", pref().helpveison);
	}

	@Test // S6
	public void silentRelogin() throws Exception {
		// A stored nickname and password make the welcome screen log in again quietly: the request
		// carries both, a token is saved and no toast appears.
		pref().nickname = "haian";
		pref().pswd = "123456";
		welcome();
		waitFor(() -> pref().token != null && !pref().token.isEmpty());
		assertTrue(server.requests.toString().contains("name=haian, pswd=123456"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	static ActivityController<IndexTabActivity> home() throws Exception {
		Activity w = welcome();
		// Closing before the config is cached could leave home without its config, so the wait
		// comes first.
		waitFor(() -> Ioc.get(CacheManager.class).get("http://a.forum.example/mv3_index_config", null) != null);
		w.findViewById(R.id.close).performClick();
		return Robolectric.buildActivity(IndexTabActivity.class, next()).setup();
	}

	static String shown(FragmentActivity a) {
		// Simple class name of the fragment shown in the page area, or null when none is shown.
		Fragment f = page(a);
		return f == null ? null : f.getClass().getSimpleName();
	}

	public static View tab(Activity a, int i) {
		return ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(i);
	}

	public static int icon(View tab) {
		// Resource id of the drawable in the tab's first child, so tests can tell focused "_f",
		// normal "_n" and tip icons apart.
		return shadowOf(((ImageView) ((ViewGroup) tab).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	static String menu(Activity a) throws Exception {
		DrawerLayout d = (DrawerLayout) a.findViewById(R.id.id_drawerLayout);
		// Opens the drawer only if it is closed, so repeated calls inside waitFor do not toggle it
		// shut.
		if (!d.isDrawerOpen(Gravity.LEFT)) a.findViewById(R.id.slide_bar).performClick();
		// computeScroll is called on each poll so the drawer's opening scroll keeps moving.
		waitFor(() -> { d.computeScroll(); return d.isDrawerOpen(Gravity.LEFT); });
		return texts(a.findViewById(R.id.left_drawer));
	}

	@Test // S7
	public void viewGuideAgain() throws Exception {
		Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.welcome).performClick();
		// Settings opens the guide with an intent. Its last page's "立即进入" finishes the guide and
		// starts nothing.
		Activity guide = Robolectric.buildActivity(GuideActivity.class, next()).setup().get();
		((android.support.v4.view.ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2);
		waitFor(() -> viewWithText(guide.getWindow().getDecorView(), "立即进入") != null);
		viewWithText(guide.getWindow().getDecorView(), "立即进入").performClick();
		assertTrue(guide.isFinishing());
		assertNull(next());
	}

	@Test // S8
	public void homeTabs() throws Exception {
		IndexTabActivity a = home().get();
		assertEquals("首页\n微分享\n发现\n论坛\n消息\n", texts(a.findViewById(R.id.tabs)));
		assertEquals("InfoIndexFragment", shown(a));
		String[] frags = { "ShowShelfIndexFragment2", "FindWebFragment", "DiscussIndexFragment2" };
		// Tabs 1 to 3 show their fragments in order. After the clicks the forum tab has its
		// focused icon and the first tab its normal one.
		for (int i = 1; i < 4; i++) {
			tab(a, i).performClick();
			final String f = frags[i - 1];
			waitFor(() -> f.equals(shown(a)));
		}
		assertEquals(R.drawable.tab_icon_discuzz_f, icon(tab(a, 3)));
		assertEquals(R.drawable.tab_icon_index_n, icon(tab(a, 0)));
		// The message tab needs a session: logged out it starts LoginActivity, and finishing the
		// login screen returns home to the first tab.
		tab(a, 4).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class).setup().get().finish();
		waitFor(() -> "InfoIndexFragment".equals(shown(a)));
		assertEquals(R.drawable.tab_icon_index_f, icon(tab(a, 0)));
		Activity m = Robolectric.buildActivity(AppMakeActivity.class).setup().get();
		((EditText) m.findViewById(R.id.index_tab)).setText("1,2,3,4,6");
		m.findViewById(R.id.ok).performClick();
		IndexTabActivity h = (IndexTabActivity) open(next());
		android.widget.ListView house = (android.widget.ListView) openTab(h, 4).getView().findViewById(R.id.listview);
		waitFor(() -> {
			shadowOf(house).populateItems();
			return texts(house).contains("海安花园 三室两厅");
		});
		assertEquals("首页\n微分享\n发现\n论坛\n房产\n", texts(h.findViewById(R.id.tabs)));
		assertEquals(R.drawable.tab_icon_house_f, icon(tab(h, 4)));
	}

	@Test // S9
	public void drawerBackground() throws Exception {
		IndexTabActivity a = home().get();
		ImageView bg = (ImageView) a.findViewById(R.id.layoutbg);
		assertEquals(View.GONE, bg.getVisibility());
		menu(a);
		waitFor(() -> bg.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals(View.VISIBLE, bg.getVisibility());
	}

	@Test // S10
	public void openLeftMenu() throws Exception {
		IndexTabActivity a = home().get();
		assertTrue(menu(a).contains("我的收藏"));
		// The drawer is four fifths of the screen width, with integer division first. For example,
		// 480 px gives 480 / 5 * 4 = 384. The content behind it is scaled to 0.8.
		assertEquals(a.getResources().getDisplayMetrics().widthPixels / 5 * 4, a.findViewById(R.id.left_drawer).getWidth());
		assertEquals(0.8f, ((ViewGroup) a.findViewById(R.id.id_drawerLayout)).getChildAt(0).getScaleX(), 0.01f);
	}

	@Test // S11
	public void menuProfileHeader() throws Exception {
		ActivityController<IndexTabActivity> c = home();
		assertTrue(menu(c.get()).startsWith("立即登录\n登录之后更精彩"));
		login(c.get(), "haian", "123456");
		// Pausing and resuming refreshes the drawer header from the stored nickname and signature.
		c.pause().resume();
		assertTrue(menu(c.get()).startsWith(pref().nickname + "\n" + pref().signature + "\n"));
	}

	@Test // S12
	public void menuFixedEntries() throws Exception {
		IndexTabActivity a = home().get();
		a.findViewById(R.id.myfav).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		login(a, "haian", "123456");
		// The two arrays pair by index: each menu id must start the class at the same index. myfav
		// starts LoginActivity until the user logs in.
		int[] ids = { R.id.myshare, R.id.mydiscuss, R.id.userlayout, R.id.myfav, R.id.setting };
		Class<?>[] to = { MyShowListActivity.class, MyDiscussListActivity.class, UserHomeActivity.class, UserCollectlistActivity.class, SetActivity.class };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(to[i].getName(), next().getComponent().getClassName());
		}
	}

	@Test // S13
	public void menuConfigEntries() throws Exception {
		IndexTabActivity a = home().get();
		// Config entries such as 每日任务 appear only after the config loads. Their pages start
		// asynchronously, hence the waits before `next`.
		waitFor(() -> menu(a).contains("每日任务"));
		login(a, "haian", "123456");
		a.findViewById(R.id.coins).performClick();
		waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null);
		assertEquals("http://a.forum.example/page-task.html", next().getStringExtra("url"));
		a.findViewById(R.id.teamwork).performClick();
		waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null);
		assertEquals("http://a.forum.example/page-teamwork.html", next().getStringExtra("url"));
	}

	@Test // S14
	public void menuExtraLinks() throws Exception {
		IndexTabActivity a = home().get();
		// Config links in actionbox open DetailWebActivity with the linked URL once the user is
		// logged in.
		waitFor(() -> viewWithText(a.findViewById(R.id.actionbox), "积分规则") != null);
		login(a, "haian", "123456");
		((View) viewWithText(a.findViewById(R.id.actionbox), "积分规则").getParent()).performClick();
		Intent it = next();
		assertEquals(DetailWebActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("http://a.forum.example/page-credits.html", it.getStringExtra("url"));
	}

	@Test // S15
	public void accountSwitch() throws Exception {
		IndexTabActivity a = home().get();
		a.findViewById(R.id.tologin).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		login(a, "haian", "123456");
		// Logged in, the same button switches the drawer to account switching, whose list marks
		// haian as "(当前)". Closing the drawer restores the normal menu.
		a.findViewById(R.id.tologin).performClick();
		waitFor(() -> menu(a).contains("切换账号"));
		waitFor(() -> { shadowOf((android.widget.ListView) a.findViewById(R.id.account_list)).populateItems(); return menu(a).contains("haian(当前)"); });
		((DrawerLayout) a.findViewById(R.id.id_drawerLayout)).closeDrawer(Gravity.LEFT);
		waitFor(() -> menu(a).contains("我的收藏"));
	}

	@Test // S16
	public void unreadBadge() throws Exception {
		IndexTabActivity a = home().get();
		assertEquals(R.drawable.tab_icon_message_n, icon(tab(a, 4)));
		login(a, "haian", "123456");
		// Opening the forum tab while logged in brings msgcount to 1, which switches the message
		// tab to its tip icon.
		tab(a, 3).performClick();
		waitFor(() -> pref().msgcount == 1);
		assertEquals(R.drawable.tab_icon_message_tip_n, icon(tab(a, 4)));
	}

	@Test // S17
	public void firstTabAfterLogout() throws Exception {
		IndexTabActivity a = home().get();
		tab(a, 3).performClick();
		// A logout_out event sends home back to the first tab.
		Ioc.get(EventBus.class).fireEvent("logout_out");
		waitFor(() -> "InfoIndexFragment".equals(shown(a)));
	}

	@Test // S18
	public void updateCheck() throws Exception {
		// The server offers version 311 with android_radio 1. Confirming opens the APK link with
		// ACTION_VIEW and finishes home; a new home that cancels the dialog also finishes.
		server.db.getJSONObject("update").put("android_versioncode", 311).put("android_radio", 1);
		IndexTabActivity a = home().get();
		View d = dialog();
		assertTrue(texts(d).contains("更新提示\n修复若干问题"));
		d.findViewById(R.id.confim).performClick();
		Intent it = next();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://a.forum.example/download/app.apk", it.getDataString());
		assertTrue(a.isFinishing());
		a = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
		dialog().findViewById(R.id.cancel).performClick();
		assertTrue(a.isFinishing());
	}

	static View dialog() throws Exception {
		// Waits until the latest dialog is showing, then returns its window's decor view.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test // S19
	public void bannerAutoAdvance() throws Exception {
		IndexTabActivity a = home().get();
		final android.widget.Gallery g = (android.widget.Gallery) find(a.getWindow().getDecorView(), android.widget.Gallery.class);
		// Once the banner has more than one item, its selection changes without any input.
		waitFor(() -> g.getCount() > 1);
		int first = g.getSelectedItemPosition();
		waitFor(() -> g.getSelectedItemPosition() != first);
	}

	static View find(View v, Class<?> c) {
		// Depth-first search: returns `v` if it matches, otherwise the first match among its
		// children in order, or null.
		if (c.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), c);
			if (f != null) return f;
		}
		return null;
	}

	@Test // S20
	public void exitApp() throws Exception {
		IndexTabActivity a = home().get();
		// The first back press only toasts "再按一次退出应用"; a second press finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test // S21
	public void globalReplyHandling() throws Exception {
		Activity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
		final Response[] got = new Response[1];
		NetTask task = new NetTask(a) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				got[0] = response;
			}
		};
		// The login call lacks a password, so the server refuses it. The network layer shows the
		// reply's message as a toast, and doInUI still receives the response.
		DhNet net = new DhNet("http://app.example/mv3_user_login");
		net.addParam("name", "haian");
		net.doPost(task);
		waitFor(() -> got[0] != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		login(a, "haian", "123456");
		final boolean[] fired = new boolean[1];
		Ioc.get(EventBus.class).registerListener("new_msg", "t", new net.duohuo.dhroid.eventbus.OnEventListener() {
			@Override
			public Boolean doInUI(net.duohuo.dhroid.eventbus.Event e) {
				return fired[0] = true;
			}
		});
		// Clears the holder so the next wait sees only the second reply.
		got[0] = null;
		// A successful post reply fires new_msg, sets msgcount to 1 and shows a custom "积分+2"
		// toast. The server then records 322 credits for haian.
		net = new DhNet("http://a.forum.example/mv3_bbs_add");
		net.addParam("forumid", "11");
		net.addParam("title", "t");
		net.addParam("content", "c");
		net.doPost(task);
		waitFor(() -> got[0] != null);
		assertTrue(fired[0]);
		assertEquals(1, pref().msgcount);
		List<Toast> toasts = shadowOf(a.getApplication()).getShownToasts();
		assertEquals("积分+2", ((TextView) toasts.get(toasts.size() - 1).getView().findViewById(R.id.content)).getText().toString());
		assertFalse(ShadowToast.showedToast("发布成功")); // a success's msg is the screen's to show
		assertEquals(322, server.find("users", "name", "haian").getInt("credits"));
	}

	@Test // S22
	public void usageStatistics() throws Exception {
		// Pausing GuideActivity records a page visit. The next welcome screen uploads it as the
		// server's single stats entry, naming GuideActivity.
		Robolectric.buildActivity(GuideActivity.class).setup().pause();
		welcome();
		waitFor(() -> server.db.getJSONArray("stats").length() == 1);
		JSONObject stat = server.db.getJSONArray("stats").getJSONObject(0);
		assertTrue(stat.getString("data").contains("\"page\":\"GuideActivity\""));
	}
}
