/*
 * Checks routing through `JumpUtil.jumpIn` and the screens that rely on it. App paths such as
 * `/dh/user/home`, bare page names such as `bbs-101.html`, web links and deep links each open a
 * specific activity with specific extras. Tests read the Intent the app started through
 * `HomeJobsTest.next`; for routes they also build the target activity and wait for its visible
 * text or its WebView url to show the expected content. `rows` and `web` are the shared helpers
 * for list row counts and WebView urls.
 */
package net.duohuo.magapp;

import static net.duohuo.magapp.HomeJobsTest.home;
import static net.duohuo.magapp.HomeJobsTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.TestJumpActivity;
import net.duohuo.magapp.activity.base.AppMakeActivity;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.base.JumpActivity;
import net.duohuo.magapp.activity.discuss.DiscussDetailActivity;
import net.duohuo.magapp.activity.discuss.DiscussHelpListActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.activity.otherlist.ExpressListActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongDetailActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongListActivity;
import net.duohuo.magapp.activity.showself.ShowListActivity;
import net.duohuo.magapp.activity.user.UserFriendListActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.UIConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class JumpJobsTest extends AppTestBase {

	static String cls(Intent it) {
		return it.getComponent().getClassName();
	}

	@Test // J1 J11
	public void routesOpenTheirScreens() throws Exception {
		// `urls`, `to` and `shows` are parallel arrays. `urls[i]` must open `to[i]`, and that
		// screen must show `shows[i]`, so a new route needs an entry in all three at the same
		// index.
		IndexTabActivity a = home().get();
		String[] urls = { "/dh/user/home?userid=2", "bbs-101.html", "/dh/huodong/detail?url=http://a.forum.example/huodong-1.html",
				"/dh/huodong/list", "/dh/express/list", "/dh/discuss/help?navititle=%E5%B8%AE%E5%B8%AE", "/dh/share/list?labelid=1&title=%E7%BE%8E%E9%A3%9F",
				"/dh/test/jump", "/dh/app/make", "page-about.html" };
		Class<?>[] to = { UserHomeActivity.class, DiscussDetailActivity.class, HuoDongDetailActivity.class, HuoDongListActivity.class, ExpressListActivity.class,
				DiscussHelpListActivity.class, ShowListActivity.class, TestJumpActivity.class, AppMakeActivity.class, DetailWebActivity.class };
		String[] shows = { "xiaomei", "bbs-101.html", "活动详情", "周末亲子游", "顺丰速运", "社保卡在哪里办", "今天的晚饭", "用户主页", "资讯列表样式", "page-about.html" };
		for (int i = 0; i < urls.length; i++) {
			JumpUtil.jumpIn(a, urls[i]);
			Intent it = next();
			assertEquals(to[i].getName(), cls(it));
			final Activity s = open(it);
			final String show = shows[i];
			// Visible text and the WebView url are joined because web screens such as the one for
			// `bbs-101.html` reveal their page only through the loaded url.
			waitFor(() -> (texts(s.getWindow().getDecorView()) + web(s)).contains(show));
		}
	}

	/**
	 * Counts data rows only. For example, an adapter of 6 with one header and one footer gives 4,
	 * the count that J4 and D1 wait for.
	 */
	static int rows(ListView l) {
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/**
	 * Returns an empty string when the activity has no WebView, so the concatenation at
	 * `routesOpenTheirScreens` also works for native screens.
	 */
	static String web(Activity a) {
		WebView w = (WebView) a.findViewById(R.id.webview);
		return w == null ? "" : shadowOf(w).getLastLoadedUrl();
	}

	@Test // J2
	public void openUrlInApp() throws Exception {
		Activity a = Robolectric.buildActivity(TestJumpActivity.class).setup().get();
		// Each query parameter becomes a string extra. `title` arrives decoded as 美食, while
		// `navititle` is passed on still percent-encoded.
		JumpUtil.jumpIn(a, "/dh/share/list?labelid=1&title=%E7%BE%8E%E9%A3%9F&navititle=%E7%BE%8E");
		Intent it = next();
		assertEquals("1", it.getStringExtra("labelid"));
		assertEquals("美食", it.getStringExtra("title"));
		assertEquals("%E7%BE%8E", it.getStringExtra("navititle"));
		// A bare page name is resolved against the forum host.
		JumpUtil.jumpIn(a, "news-201.html");
		assertEquals("http://a.forum.example/news-201.html", next().getStringExtra("url"));
	}

	@Test // J3
	public void openItem() throws Exception {
		IndexTabActivity a = home().get();
		waitFor(() -> viewWithText(a.getWindow().getDecorView(), "快递") != null);
		((android.view.View) viewWithText(a.getWindow().getDecorView(), "快递").getParent()).performClick();
		assertEquals(ExpressListActivity.class.getName(), cls(next()));
	}

	@Test // J4
	public void routeListRowTap() throws Exception {
		Activity a = Robolectric.buildActivity(TestJumpActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 4);
		// Header count plus one selects the second data row, which carries the `bbs-101` link.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		Intent it = next();
		assertEquals(DiscussDetailActivity.class.getName(), cls(it));
		assertEquals("http://a.forum.example/bbs-101.html", it.getStringExtra("url"));
	}

	@Test // J5
	public void openUserHome() throws Exception {
		// `login` needs an activity, so a plain one is built just for it.
		login(Robolectric.buildActivity(Activity.class).setup().get(), "haian", "123456");
		Activity a = Robolectric.buildActivity(UserFriendListActivity.class, new Intent().putExtra("userid", "1")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 1);
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		Intent it = next();
		assertEquals(UserHomeActivity.class.getName(), cls(it));
		assertEquals("2", it.getStringExtra("userid"));
	}

	@Test // J6
	public void decideWebLink() throws Exception {
		// A `/dh/` link inside the page returns true and starts `UserHomeActivity`. An ordinary
		// forum page starts nothing (`next()` is null) and is loaded in the same WebView with a
		// query appended.
		Activity a = Robolectric.buildActivity(DiscussDetailActivity.class, new Intent().putExtra("url", "http://a.forum.example/bbs-101.html")).setup().get();
		WebView w = (WebView) a.findViewById(R.id.webview);
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://a.forum.example/dh/user/home?userid=3"));
		assertEquals("3", next().getStringExtra("userid"));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://a.forum.example/bbs-102.html");
		assertNull(next());
		assertTrue(web(a).startsWith("http://a.forum.example/bbs-102.html?"));
	}

	@Test // J7
	public void urlParameters() throws Exception {
		Activity a = Robolectric.buildActivity(DetailWebActivity.class,
				new Intent().putExtra("url", "http://a.forum.example/page-x.html?navititle=%E5%85%B3%E4%BA%8E&deviceid=old&a=1")).setup().get();
		assertEquals("关于", ((android.widget.TextView) a.findViewById(R.id.navi_title)).getText().toString());
		String loaded = web(a);
		// The `deviceid` from the incoming url is replaced with this device's id, other parameters
		// such as `a=1` are kept, and `navititle` becomes the bar title.
		assertTrue(loaded.contains("a=1") && !loaded.contains("deviceid=old") && loaded.contains("deviceid=" + net.duohuo.magapp.util.MagIUtil.getDeviceId()));
	}

	@Test // J8
	public void deepLink() throws Exception {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("magapp://dh/user/home?userid=2"));
		Robolectric.buildActivity(IndexTabActivity.class, it).setup();
		// The deep link's full uri is shown as a toast before routing.
		assertEquals("magapp://dh/user/home?userid=2", ShadowToast.getTextOfLatestToast());
		it = next();
		assertEquals(UserHomeActivity.class.getName(), cls(it));
		assertEquals("2", it.getStringExtra("userid"));
	}

	@Test // J9
	public void homeWithLink() throws Exception {
		ActivityController<IndexTabActivity> c = home();
		Activity above = Robolectric.buildActivity(TestJumpActivity.class).setup().get();
		// `JumpActivity` with a `jumpurl` produces an intent for home. Delivering it through
		// `newIntent` finishes the screen stacked above home and then opens the route's target.
		Robolectric.buildActivity(JumpActivity.class, new Intent().putExtra("jumpurl", "/dh/express/list")).setup();
		c.newIntent(next());
		assertTrue(above.isFinishing());
		assertEquals(ExpressListActivity.class.getName(), cls(next()));
	}

	@Test // J10
	public void homeOnTab() throws Exception {
		// The extra `to` = "4" makes home open on the tab showing `DiscussIndexFragment2`.
		IndexTabActivity a = Robolectric.buildActivity(IndexTabActivity.class, new Intent().putExtra("to", "4")).setup().get();
		waitFor(() -> "DiscussIndexFragment2".equals(HomeJobsTest.shown(a)));
	}

	@Test // D1
	public void jumpTestList() throws Exception {
		Activity a = Robolectric.buildActivity(TestJumpActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 4);
		shadowOf(list).populateItems();
		assertTrue(texts(a.getWindow().getDecorView()).contains("跳转测试\n用户主页\n帖子\n快递\n活动"));
	}

	@Test // D2
	public void uiStyleEditor() throws Exception {
		Activity a = Robolectric.buildActivity(AppMakeActivity.class).setup().get();
		// Opening this screen in tests shows the push registration toast.
		assertEquals("推送注册失败,可能推送注册信息不对", ShadowToast.getTextOfLatestToast());
		android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.fields)).getChildAt(0);
		// Two taps on the fourth child of the first field row push the value past its range. The
		// toast names the range 1~2 and the shown value stays at 2.
		row.getChildAt(3).performClick();
		row.getChildAt(3).performClick();
		assertEquals("资讯列表样式的范围为1~2", ShadowToast.getTextOfLatestToast());
		assertEquals("2", ((android.widget.TextView) row.getChildAt(1)).getText().toString());
		((android.widget.EditText) a.findViewById(R.id.index_tab)).setText("4,1,2,3,5");
		a.findViewById(R.id.ok).performClick();
		IndexTabActivity home = (IndexTabActivity) open(next());
		assertTrue(texts(home.findViewById(R.id.tabs)).startsWith("论坛\n首页"));
		assertEquals("DiscussIndexFragment2", HomeJobsTest.shown(home));
		assertTrue(Ioc.get(CacheManager.class).get(UIConfig.cachekey, null).contains("\"cms_list\":\"2\""));
	}
}
