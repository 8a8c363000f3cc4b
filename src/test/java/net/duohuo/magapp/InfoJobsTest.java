/*
 * Drives the home tab screen under Robolectric and checks six things against the data in
 * `server.db`: the feed list, the header entry blocks, the news "more" link, the shortcut popup,
 * the first-run tip and the actions on a feed row. Each test opens the screen through `home()`,
 * which leaves the shared fields `a` and `list` pointing at a populated list. After a tap, a test
 * reads the Intent the app started through `next()`. Tests edit `server.db` or read it back
 * through `server.find` to change what the app fetches or to check what it posted.
 */
package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.information.InfoNewsListActivity;
import net.duohuo.magapp.activity.login.WelcomeActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoJobsTest extends AppTestBase {
	/**
	 * Set again by every `home()` call, so each test works on its own activity and list.
	 */
	IndexTabActivity a;
	ListView list;

	/**
	 * Waits until the adapter holds more than six entries and then lays the items out, so that
	 * `texts` and `row` see child views. The final `next()` takes the intent left over from
	 * start-up, so a test's own `next()` returns only what its tap caused.
	 */
	void home() throws Exception {
		a = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 6);
		shadowOf(list).populateItems();
		next();
	}

	@Test
	public void homeFeed() throws Exception { // N1
		// The ad is added before `home()` so the first load includes it. Its expected text
		// "海安早报\n5人气" is built from the title and the click count of 5.
		server.db.getJSONArray("ads").put(new JSONObject().put("id", "303").put("show_type", 2).put("title", "海安早报").put("click", 5).put("pubdate", 1));
		home();
		String t = texts(list);
		assertTrue(t, t.contains("海安早报\n5人气"));
		assertTrue(t.contains("晚霞\n99\n人气\n评论"));
		assertTrue(t.contains("海安新建城市公园开放\n300人气"));
		assertTrue(t, t.contains("新店开业八折\n人民路美食城\n去看看") && t.contains("海安网\n2小时前\n推广\n周末亲子活动报名"));
		// The first position after the header views is the first feed entry; tapping it must open
		// that entry's forum page.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		assertEquals("http://a.forum.example/bbs-105.html", next().getStringExtra("url"));
	}

	@Test
	public void homeHeaderBlocks() throws Exception { // N2
		home();
		String t = texts(list);
		for (String s : new String[] { "城市公园开放", "论坛\n海安人的家园", "快递\n帮帮", "二手市场\n闲置交易", "美食", "本地商家推荐" })
			assertTrue(s, t.contains(s));
		tap(list, "快递");
		assertTrue(next().getComponent().getClassName().endsWith("ExpressListActivity"));
		tap(list, "论坛");
		assertEquals("http://a.forum.example/bbs-101.html", next().getStringExtra("url"));
		// Cuts `jump_j2` and `jump_j3` down to one entry each and removes the `jump_j10` block.
		// Waiting for "本地商家推荐" to vanish proves the shorter data is on screen before it is
		// restored.
		JSONObject home = server.db.getJSONObject("home");
		JSONArray j2 = home.getJSONArray("jump_j2"), j3 = home.getJSONArray("jump_j3");
		Object ad = home.remove("jump_j10");
		home.put("jump_j2", new JSONArray().put(j2.get(0))).put("jump_j3", new JSONArray().put(j3.get(0)));
		((MagListView) list).autoRefresh(); // fewer entries, then more: all show again
		waitFor(() -> !texts(list).contains("本地商家推荐"));
		// Restores both lists and adds two new entries to `jump_j3`. The assertion at the end
		// checks that the blocks grow back to full length in order, not stuck at their shortened
		// layout.
		home.put("jump_j2", j2).put("jump_j3", j3.put(new JSONObject().put("name", "房产")).put(new JSONObject().put("name", "招聘"))).put("jump_j10", ad);
		((MagListView) list).autoRefresh();
		waitFor(() -> texts(list).contains("本地商家推荐"));
		t = texts(list);
		assertTrue(t, t.contains("论坛\n海安人的家园\n活动\n本周活动\n快递\n帮帮\n活动\n资讯\n房产\n招聘\n"));
	}

	@Test
	public void moreNews() throws Exception { // N3
		home();
		a.findViewById(R.id.newsmore).performClick();
		Intent it = next();
		assertEquals(InfoNewsListActivity.class.getName(), it.getComponent().getClassName());
		Activity news = Robolectric.buildActivity(InfoNewsListActivity.class, it).setup().get();
		ListView l = (ListView) news.findViewById(R.id.listview);
		waitText(l, "公交线路调整通知");
		String t = texts(news.getWindow().getDecorView());
		assertTrue(t, t.startsWith("资讯") && t.contains("本周末文化活动一览") && t.contains("150人气"));
		shadowOf(l).performItemClick(l.getHeaderViewsCount());
		assertEquals("http://a.forum.example/news-201.html", next().getStringExtra("url"));
	}

	@Test
	public void shortcutMenu() throws Exception { // N4
		// The welcome screen runs first and the test waits for the `mv3_index_config` request, so
		// the home screen is built after that config fetch has been issued.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> server.requests.toString().contains("mv3_index_config"));
		home();
		View navi = a.findViewById(R.id.navi_action);
		navi.performClick();
		PopupWindow p = pop();
		assertTrue(p.isShowing());
		// While the shortcut popup shows, the navi button is hidden. Choosing an entry closes the
		// popup and shows the button again.
		assertEquals(View.GONE, navi.getVisibility());
		tap(p.getContentView(), "快递");
		assertFalse(p.isShowing());
		assertEquals(View.VISIBLE, navi.getVisibility());
		assertTrue(next().getComponent().getClassName().endsWith("ExpressListActivity"));
	}

	@Test
	public void homeTips() throws Exception { // N5
		home();
		// The tip popup appears later, not during setup, so the test waits for it. Once shown,
		// `TipPerference.index` must be true.
		waitFor(() -> pop() != null);
		assertTrue(texts(pop().getContentView()).contains("快来修改自己的头像吧\n点击右上角快捷入口有惊喜"));
		assertTrue(Ioc.get(TipPerference.class).index);
	}

	@Test
	public void feedRowActions() throws Exception { // N6
		home();
		// The row for thread 103 is used throughout. Its head opens the poster's page with
		// `userid` 3.
		View r = row(list, "出一辆自行车");
		r.findViewById(R.id.head).performClick();
		assertEquals("3", next().getStringExtra("userid"));
		r.findViewById(R.id.sharebox).performClick();
		assertTrue(texts(pop().getContentView()).contains("朋友圈"));
		row(list, "今天的晚饭{:鼓掌:}").findViewById(R.id.source).performClick();
		assertEquals("http://a.forum.example/wshare-301.html", next().getStringExtra("url"));
		// When no one is logged in, the comment button leads to `LoginActivity`. After `login` the
		// same button opens `CommentPostWindow`.
		r.findViewById(R.id.commentbox).performClick();
		assertTrue(next().getComponent().getClassName().endsWith("LoginActivity"));
		login(a, "haian", "123456");
		r.findViewById(R.id.commentbox).performClick();
		Intent it = next();
		Activity c = Robolectric.buildActivity(CommentPostWindow.class, it).setup().get();
		((EditText) c.findViewById(R.id.content)).setText("好车");
		c.findViewById(R.id.send).performClick();
		waitFor(() -> c.isFinishing());
		// The post must reach the server and raise thread 103's comment count to 2.
		assertEquals(2, server.find("threads", "id", "103").getInt("comment"));
		// Hands the comment window's result back to the home activity and lays the list out again,
		// so the row's count reflects the new comment.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		shadowOf(list).populateItems();
		assertTrue(texts(row(list, "出一辆自行车")).contains("\n2\n"));
	}
}
