/*
 * Checks the list screens around a user: shares, threads and replies, favourites, contacts, the
 * friends feed, nearby users, system messages, visitors and the "me" tab. rows() waits until a
 * list holds more than its header and footer rows, builds the item views, and returns their texts.
 * This lets assertions read content that arrives from the server asynchronously. Item clicks are
 * checked through the intent that next() returns.
 */
package net.duohuo.magapp.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.HomeJobsTest;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.activity.user.MyDiscussListActivity;
import net.duohuo.magapp.activity.user.MyShowListActivity;
import net.duohuo.magapp.activity.user.NearUserActivity;
import net.duohuo.magapp.activity.user.UserCollectlistActivity;
import net.duohuo.magapp.activity.user.UserDtActivity;
import net.duohuo.magapp.activity.user.UserFriendListActivity;
import net.duohuo.magapp.activity.user.UserSysMsgListAcitivity;
import net.duohuo.magapp.activity.user.UserVisitListActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserListJobsTest extends UserTestBase {
	/**
	 * Screens name their list either listview or list, and the first id found wins.
	 */
	static ListView list(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listview);
		return l != null ? l : (ListView) a.findViewById(R.id.list);
	}

	/** The rows' texts, once data has arrived. */
	static String rows(Activity a) throws Exception {
		ListView l = list(a);
		// Header and footer rows count in getCount, so only a count above them means data rows
		// have arrived.
		waitFor(() -> l.getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount());
		// Builds the item views so that their texts can be read.
		shadowOf(l).populateItems();
		return texts(l);
	}

	static String cls(Intent it) {
		// For example ".activity.user.MyShowListActivity" becomes "MyShowListActivity".
		return it.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test // U26
	public void myAndOthersShares() throws Exception {
		loginAs("haian", "123456");
		// With userid 2 the screen titles itself TA的微分享 and lists xiaomei's shares. Without a
		// userid it shows the signed-in user's own shares.
		MyShowListActivity t = start(MyShowListActivity.class, new Intent().putExtra("userid", "2"));
		assertTrue(screen(t).contains("TA的微分享") && rows(t).contains("今天的晚饭"));
		MyShowListActivity a = start(MyShowListActivity.class, null);
		assertTrue(screen(a).contains("我的微分享") && rows(a).contains("河边的夕阳"));
		shadowOf(list(a)).performItemClick(1);
		assertEquals("302", next().getStringExtra("id"));
		// mv3_wshare_del removes a share only when the caller owns it. Once 302 is gone the list
		// falls back to its empty text.
		list(a).getChildAt(1).findViewById(R.id.del).performClick();
		confirm();
		waitFor(() -> "删除成功".equals(toast()));
		assertNull(server.find("shares", "id", "302"));
		waitFor(() -> screen(a).contains("暂无内容"));
	}

	@Test // U27
	public void othersThreadsAndReplies() throws Exception {
		loginAs("haian", "123456");
		MyDiscussListActivity a = start(MyDiscussListActivity.class, new Intent().putExtra("userid", "2"));
		String t = rows(a);
		assertTrue(t, screen(a).contains("TA的帖子") && t.contains("周末去哪儿玩") && t.contains("晚霞") && !t.contains("海安今天天气真好"));
		((ViewGroup) a.findViewById(R.id.filter_line)).getChildAt(1).performClick();
		// The second filter lists threads the user commented on (mv3_user_postslist), so "晚霞"
		// drops out and "海安今天天气真好" appears.
		waitFor(() -> rows(a).contains("海安今天天气真好") && !rows(a).contains("晚霞"));
		shadowOf(list(a)).performItemClick(1);
		assertTrue(next().getStringExtra("url").contains("bbs-101"));
	}

	@Test // U28
	public void favouritesOpenAndDelete() throws Exception {
		loginAs("haian", "123456");
		// The favourite is written straight into the server's data, owned by haian (userid 1).
		server.db.getJSONArray("collects").put(new JSONObject().put("id", "9").put("userid", "1").put("title", "好帖")
				.put("jump_url", "http://a.forum.example/bbs-102.html").put("date", System.currentTimeMillis() / 1000));
		UserCollectlistActivity a = start(UserCollectlistActivity.class, null);
		assertTrue(rows(a).contains("好帖"));
		shadowOf(list(a)).performItemClick(1);
		// When the app opens a favourite, it appends magcollectid with the favourite's id to the
		// saved URL.
		assertTrue(next().getStringExtra("url").endsWith("bbs-102.html?&magcollectid=9"));
		list(a).getChildAt(1).findViewById(R.id.menuright).performClick();
		// The row vanishes locally at once. mv3_user_collectdel reaches the server later, hence
		// the wait below.
		assertFalse(texts(list(a)).contains("好帖"));
		waitFor(() -> server.find("collects", "id", "9") == null);
	}

	@Test // U29
	public void contactsFollowingAndFans() throws Exception {
		loginAs("haian", "123456");
		UserFriendListActivity a = start(UserFriendListActivity.class, null);
		assertTrue(rows(a).contains("xiaomei"));
		((ViewGroup) a.findViewById(R.id.filter_line)).getChildAt(1).performClick();
		// The second filter lists laozhang but not xiaomei, and tapping him opens user 3.
		waitFor(() -> rows(a).contains("laozhang") && !rows(a).contains("xiaomei"));
		shadowOf(list(a)).performItemClick(1);
		assertEquals("3", next().getStringExtra("userid"));
	}

	@Test // U30
	public void friendsFeed() throws Exception {
		loginAs("haian", "123456");
		UserDtActivity a = start(UserDtActivity.class, null);
		String t = rows(a);
		// mv3_user_attentiondnamic returns only threads by users the caller follows, so "出一辆自行车"
		// must not appear.
		assertTrue(t, screen(a).contains("好友动态") && t.contains("周末去哪儿玩") && !t.contains("出一辆自行车"));
		// Opening the feed with one's own id closes it at once and forwards to the share list.
		UserDtActivity own = start(UserDtActivity.class, new Intent().putExtra("userid", "1"));
		assertTrue(own.isFinishing());
		assertEquals("MyShowListActivity", cls(next()));
	}

	@Test // U31 U32
	public void nearbyUsersAndFilter() throws Exception {
		loginAs("haian", "123456");
		NearUserActivity a = start(NearUserActivity.class, null);
		waitFor(() -> rows(a).contains("xiaomei") && rows(a).contains("laozhang"));
		a.findViewById(R.id.navi_action).performClick();
		ViewGroup pop = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		viewWithText(pop, "女").performClick();
		pop.findViewById(R.id.yes).performClick();
		// The 女 filter sends sex, and mv3_user_nearlist drops anyone whose sex differs.
		waitFor(() -> !rows(a).contains("laozhang") && rows(a).contains("xiaomei"));
		shadowOf(list(a)).performItemClick(1);
		assertEquals("2", next().getStringExtra("userid"));
		a.findViewById(R.id.navi_action).performClick();
		viewWithText(pop, "不限").performClick();
		pop.findViewById(R.id.yes).performClick();
		waitFor(() -> rows(a).contains("laozhang"));
		// mv3_user_nearlist sorts by ascending distance. Once "不限" removes the filter, laozhang
		// sits at position 2 behind xiaomei.
		shadowOf(list(a)).performItemClick(2);
		assertEquals("3", next().getStringExtra("userid"));
	}

	@Test // U33 U34
	public void systemMessagesListAndClear() throws Exception {
		loginAs("haian", "123456");
		UserSysMsgListAcitivity a = start(UserSysMsgListAcitivity.class, null);
		// mv3_msg_remindlist copies its answer before setting every remind to status 2. The row
		// just shown therefore keeps its dot, while the unread count, and with it msgcount, drops
		// to 0.
		assertTrue(rows(a).contains("xiaomei 关注了你"));
		assertEquals(0, list(a).getChildAt(1).findViewById(R.id.dot).getVisibility());
		assertEquals(0, Ioc.get(UserPerference.class).msgcount);
		assertEquals(2, server.find("reminds", "userid", "1").getInt("status"));
		a.findViewById(R.id.navi_action_text).performClick();
		confirm();
		waitFor(() -> screen(a).contains("暂无系统消息"));
		// mv3_user_killsystmemsg deletes all of the caller's reminds.
		assertNull(server.find("reminds", "userid", "1"));
	}

	@Test // U35
	public void visitors() throws Exception {
		loginAs("haian", "123456");
		UserVisitListActivity a = start(UserVisitListActivity.class, null);
		assertTrue(rows(a).contains("xiaomei"));
	}

	@Test // U36
	public void mePage() throws Exception {
		cacheConfig();
		loginAs("haian", "123456");
		IndexTabActivity home = styled("消息首页样式", "2").get();
		View me = openTab(home, 4).getView();
		String t = texts(me);
		// The "系统消息\n1" part checks the unread reminder count shown on the row.
		assertTrue(t, t.startsWith("消息") && t.contains("haian") && t.contains("版主") && t.contains("系统消息\n1") && t.contains("积分规则") && t.contains("我的微分享"));
		assertEquals(R.drawable.tab_icon_message_tip_f, HomeJobsTest.icon(HomeJobsTest.tab(home, 4)));
		me.findViewById(R.id.vistline).performClick();
		assertEquals("UserVisitListActivity", cls(next()));
		me.findViewById(R.id.chat).performClick();
		assertEquals("ChatListActivity", cls(next()));
		((View) viewWithText(me, "积分规则").getParent()).performClick();
		assertEquals("http://a.forum.example/page-credits.html", next().getStringExtra("url"));
	}
}
