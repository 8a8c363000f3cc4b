/*
 * Robolectric tests of the forum screens, run against the test server held in `server`. They cover
 * the forum tab of the home screen, the board manager, a board's thread list, thread actions,
 * posting with a board picker and pictures, the other forum index styles, the help list and the
 * thread web page. Each test builds a screen through `index`, `open`, `forumTab` or `subscribed`,
 * which set the shared `a` and `list`. It waits for server data to show as text, clicks, and then
 * checks the intent taken with `next`, the latest toast or the records the server now holds.
 * Several tests first act logged out and see the login screen or a refusal, then log in and repeat
 * the same action.
 */
package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.discuss.*;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.util.JumpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ForumJobsTest extends AppTestBase {
	/**
	 * The activity and list under test. `index`, `open`, `forumTab` and `subscribed` overwrite
	 * both, so helpers such as `write` act on whichever screen was opened last.
	 */
	Activity a;
	ListView list;

	/**
	 * Returns the simple class name of the intent from `next`, or null when there is none. The
	 * regex removes everything up to the last dot, so
	 * "net.duohuo.magapp.activity.login.LoginActivity" becomes "LoginActivity".
	 */
	static String started() {
		Intent it = next();
		return it == null ? null : it.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	static void has(View v, String s) {
		// The whole text is the failure message, so a failed check shows what the view actually
		// held.
		String t = texts(v);
		assertTrue(t, t.contains(s));
	}

	static void item(ListView list, String text) {
		// The click goes through performItemClick with the row's adapter position, so the list's
		// OnItemClickListener runs rather than a click handler on the row view.
		View r = row(list, text);
		list.performItemClick(r, list.getPositionForView(r), 0);
	}

	static void haian() throws Exception {
		// Logs in from a throwaway plain Activity, for tests that need a session before their own
		// screen is built.
		login(Robolectric.buildActivity(Activity.class).setup().get(), "haian", "123456");
	}

	/** The forum tab of the home screen, its list loaded. */
	void index(String user, String pswd) throws Exception {
		IndexTabActivity home = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
		a = home;
		// With a null user the tab loads logged out, which F2 to F5 rely on.
		if (user != null) login(a, user, pswd);
		// Tab 3 is the forum tab; its fragment's view holds the board list.
		list = (ListView) openTab(home, 3).getView().findViewById(R.id.listview);
		waitText(list, "推荐版块");
		// Takes any intent that the tab's load left behind, so a test's first `next` sees only
		// what its own clicks started.
		next();
	}

	<T extends Activity> T open(Class<T> c, Intent it) throws Exception {
		T x = Robolectric.buildActivity(c, it).setup().get();
		a = x;
		// This is null on screens without R.id.listview, such as DiscussManager3Activity, which
		// uses listleft and listright instead.
		list = (ListView) x.findViewById(R.id.listview);
		return x;
	}

	Intent forum(String fid) {
		// The title is a fixed "t". F14 still expects "海安论坛" in the compose intent for fid 11, so
		// the list screen passes on the board name it gets from the server, not this extra.
		return new Intent().putExtra("fid", fid).putExtra("title", "t");
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void forumIndex() throws Exception { // F1
		index("haian", "123456");
		has(list, "关注版块\n版块管理\n海安论坛\n海安人的家园\n推荐版块\n二手市场\n闲置交易\n+关注");
	}

	@Test
	public void hotUsersHeader() throws Exception { // F2
		index(null, null);
		assertTrue(texts(list).startsWith("haian\nxiaomei\nlaozhang"));
		shadowOf(list).performItemClick(list.getHeaderViewsCount() - 1); // a blank spot of the header
		assertNull(next());
		// The header's user avatars open the profile; xiaomei carries userid "2".
		tap(list, "xiaomei");
		assertEquals("2", next().getStringExtra("userid"));
	}

	@Test
	public void openForum() throws Exception { // F3
		index(null, null);
		item(list, "摄影");
		Intent it = next();
		assertEquals("21", it.getStringExtra("fid"));
		assertEquals("摄影", it.getStringExtra("title"));
	}

	@Test
	public void followRecommendedForum() throws Exception { // F4
		index(null, null);
		// The first tap, while logged out, only starts LoginActivity. After xiaomei logs in, the
		// same tap follows the board, which adds a follow record for userid 2, makes the list
		// reload with a "关注版块" section and hides that row's follow button.
		row(list, "摄影").findViewById(R.id.fav).performClick();
		assertEquals("LoginActivity", started());
		login(a, "xiaomei", "654321");
		row(list, "摄影").findViewById(R.id.fav).performClick();
		waitText(list, "关注版块");
		assertNotNull(server.find("follows", "userid", "2"));
		assertEquals(View.GONE, row(list, "摄影").findViewById(R.id.fav).getVisibility());
	}

	@Test
	public void manageForums() throws Exception { // F5
		index(null, null);
		// Board management needs a session: logged out it starts LoginActivity, logged in it
		// starts DiscussManager3Activity.
		tap(list, "版块管理");
		assertEquals("LoginActivity", started());
		login(a, "haian", "123456");
		tap(list, "版块管理");
		assertEquals("DiscussManager3Activity", started());
	}

	@Test
	public void composeFromIndex() throws Exception { // F6
		index("haian", "123456");
		// The compose button on the index starts DiscussPostActivity with no extras, so no board
		// is chosen in advance.
		page((IndexTabActivity) a).getView().findViewById(R.id.navi_action).performClick();
		Intent it = next();
		assertEquals(DiscussPostActivity.class.getName(), it.getComponent().getClassName());
		assertNull(it.getExtras());
	}

	@Test
	public void indexReloadAndTip() throws Exception { // F7
		index("haian", "123456");
		// The tip popup appears on the first load and records its display in
		// TipPerference.discussindex.
		waitFor(() -> pop() != null && texts(pop().getContentView()).contains("点击查看更多版块,还可以进行版块管理哦~"));
		assertTrue(Ioc.get(TipPerference.class).discussindex);
		// Keeps the index list, because `open` replaces `list`. Following 摄影 in the manager and
		// then finishing the manager must make the index list show 摄影 above "推荐版块".
		ListView l = list;
		Activity m = open(DiscussManager3Activity.class, new Intent());
		ListView right = (ListView) m.findViewById(R.id.listright);
		waitText(right, "摄影");
		row(right, "摄影").findViewById(R.id.dingyue).performClick();
		waitFor(() -> server.find("follows", "fid", "21") != null);
		m.finish();
		waitText(l, "摄影\n晒出你的作品\n推荐版块");
	}

	@Test
	public void forumManagement() throws Exception { // F8
		Activity m = open(DiscussManager3Activity.class, new Intent());
		ListView left = (ListView) m.findViewById(R.id.listleft), right = (ListView) m.findViewById(R.id.listright);
		waitText(right, "公告");
		// Position 0 of the right list is a header row, so clicking it starts nothing.
		shadowOf(right).performItemClick(0); // the header row
		assertNull(next());
		// Populates the left list so that its rows exist before its text is read.
		shadowOf(left).populateItems();
		assertEquals("我的关注\n海安生活\n兴趣爱好\n", texts(left));
		assertTrue(texts(right).startsWith("你还没有关注任何版块\n海安生活\n海安论坛"));
		has(right, "兴趣爱好\n摄影\n主题 \n1\n帖子 \n1\n关注");
		item(right, "摄影");
		assertEquals("21", next().getStringExtra("fid"));
		item(left, "兴趣爱好");
		// Picking 兴趣爱好 on the left moves the right list's selection to position 4. It also shows
		// the focus line on the picked left row.
		assertEquals(4, right.getSelectedItemPosition());
		assertEquals(View.VISIBLE, row(left, "兴趣爱好").findViewById(R.id.focusline).getVisibility());
	}

	@Test
	public void followToggleInManagement() throws Exception { // F9
		haian();
		Activity m = open(DiscussManager3Activity.class, new Intent());
		ListView right = (ListView) m.findViewById(R.id.listright);
		waitText(right, "公告");
		// haian already follows 海安论坛, so this tap unfollows it. After a repopulate the label reads
		// "关注", and the server drops the follow record of userid 1.
		row(right, "海安论坛").findViewById(R.id.dingyue).performClick();
		shadowOf(right).populateItems();
		assertEquals("关注", ((android.widget.TextView) row(right, "海安论坛").findViewById(R.id.fav)).getText().toString());
		waitFor(() -> server.find("follows", "userid", "1") == null);
	}

	@Test
	public void forumThreads() throws Exception { // F10
		open(DiscussListActivity.class, forum("11"));
		waitText(list, "周末去哪儿玩");
		// The decor text covers the board header (name, thread count, follow button, sort tabs)
		// and the thread and ad rows. The order check shows that "最新" lists 周末去哪儿玩 before
		// 海安今天天气真好.
		String t = texts(a.getWindow().getDecorView());
		assertTrue(t, t.contains("海安论坛\n帖子 \n4\n+关注\n最新\n最热\nxiaomei"));
		assertTrue(t.indexOf("周末去哪儿玩") < t.indexOf("海安今天天气真好"));
		assertTrue(t, t.contains("新店开业八折\n人民路美食城\n去看看") && t.contains("推广\n周末亲子活动报名"));
		// The first row after the headers is a thread; clicking it passes that thread's page URL
		// as "url".
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		assertEquals("http://a.forum.example/bbs-102.html", next().getStringExtra("url"));
		// For board 22 the test checks that the request carried fid=22 and that the compose button
		// ends up GONE.
		open(DiscussListActivity.class, forum("22"));
		waitFor(() -> server.requests.toString().contains("fid=22"));
		waitFor(() -> a.findViewById(R.id.navi_action).getVisibility() == View.GONE);
	}

	@Test
	public void sortThreads() throws Exception { // F11
		open(DiscussListActivity.class, forum("11"));
		waitText(list, "周末去哪儿玩");
		// "最热" sends order=hot. The wait then repopulates the list on each poll until the two
		// threads have swapped places.
		tap(list, "最热");
		waitFor(() -> server.requests.get(server.requests.size() - 1).contains("order=hot"));
		waitFor(() -> {
			shadowOf(list).populateItems();
			String t = texts(list);
			return t.indexOf("周末去哪儿玩") > t.indexOf("海安今天天气真好");
		});
	}

	@Test
	public void followThisForum() throws Exception { // F12
		open(DiscussListActivity.class, forum("12"));
		login(a, "haian", "123456");
		waitText(list, "出一辆自行车");
		JSONObject me = server.find("users", "name", "haian");
		Object token = me.remove("token"); // the session has ended on the server
		a.findViewById(R.id.fav).performClick();
		// With the token removed, the follow call is refused with "请先登录" and the button stays
		// visible. Once the token is put back, the same tap succeeds and hides the button.
		waitFor(() -> "请先登录".equals(toast()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fav).getVisibility());
		me.put("token", token);
		a.findViewById(R.id.fav).performClick();
		waitFor(() -> "关注成功".equals(toast()));
		assertEquals(View.GONE, a.findViewById(R.id.fav).getVisibility());
		assertNotNull(server.find("follows", "fid", "12"));
	}

	@Test
	public void forumDetails() throws Exception { // F13
		open(DiscussListActivity.class, forum("11"));
		waitText(list, "周末去哪儿玩");
		// The board header line opens the board details screen; its intent is passed straight to
		// `open`.
		a.findViewById(R.id.catline).performClick();
		open(DiscussInfoHomeActivity.class, next());
		waitText(list, "laozhang");
		String t = texts(a.getWindow().getDecorView());
		assertTrue(t, t.contains("版块详情") && t.contains("海安论坛\n海安人的家园"));
		row(list, "xiaomei").performClick();
		assertEquals("2", next().getStringExtra("userid"));
	}

	@Test
	public void composeInForum() throws Exception { // F14
		threadRow("周末去哪儿玩");
		a.findViewById(R.id.navi_action).performClick();
		Intent it = next();
		assertEquals("11", it.getStringExtra("fid"));
		assertEquals("海安论坛", it.getStringExtra("title"));
	}

	/**
	 * Opens board 11 logged in as haian and returns the row of the thread titled `title`. F14 to
	 * F19 start from here.
	 */
	View threadRow(String title) throws Exception {
		open(DiscussListActivity.class, forum("11"));
		login(a, "haian", "123456");
		waitText(list, title);
		return row(list, title);
	}

	@Test
	public void collectThread() throws Exception { // F15
		open(DiscussListActivity.class, forum("11")); // logged out: the server refuses
		waitText(list, "周末去哪儿玩");
		// The row's more button opens a popup whose "收藏" entry sends the collect request.
		row(list, "周末去哪儿玩").findViewById(R.id.itemmore).performClick();
		tap(pop().getContentView(), "收藏");
		waitFor(() -> toast() != null);
		assertEquals("请先登录", toast());
		threadRow("周末去哪儿玩").findViewById(R.id.itemmore).performClick();
		tap(pop().getContentView(), "收藏");
		waitFor(() -> "收藏成功".equals(toast()));
		// The collect record stores the thread's link icon as pic and its page URL as jump_url.
		JSONObject c = server.find("collects", "title", "周末去哪儿玩");
		assertEquals("http://a.forum.example/material/common/images/icon_link.png", c.getString("pic"));
		assertEquals("http://a.forum.example/bbs-102.html", c.getString("jump_url"));
	}

	@Test
	public void reportThread() throws Exception { // F16
		threadRow("周末去哪儿玩").findViewById(R.id.itemmore).performClick();
		// "举报" opens SimpleEditActivity. Sending finishes it, and the server's report record holds
		// the thread URL as value.
		tap(pop().getContentView(), "举报");
		Activity e = open(SimpleEditActivity.class, next());
		((EditText) e.findViewById(R.id.content)).setText("广告");
		e.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> e.isFinishing());
		assertEquals("http://a.forum.example/bbs-102.html", server.find("reports", "content", "广告").getString("value"));
	}

	@Test
	public void openThreadOrAuthor() throws Exception { // F17
		View r = threadRow("周末去哪儿玩");
		// Two areas of a row lead to different places: the body opens DiscussDetailActivity, and
		// the avatar opens the author's profile with userid "2".
		r.findViewById(R.id.viewbox).performClick();
		assertEquals("DiscussDetailActivity", started());
		r.findViewById(R.id.head).performClick();
		assertEquals("2", next().getStringExtra("userid"));
	}

	@Test
	public void commentThread() throws Exception { // F18
		threadRow("周末去哪儿玩").findViewById(R.id.commentbox).performClick();
		// Keeps the list activity, because `open` makes the comment window the current `a`.
		Activity l = a;
		Intent it = next();
		Activity c = open(CommentPostWindow.class, it);
		((EditText) c.findViewById(R.id.content)).setText("去公园");
		c.findViewById(R.id.send).performClick();
		waitFor(() -> c.isFinishing());
		assertEquals(1, server.find("threads", "id", "102").getInt("comment"));
		// The window's result goes back to the list under the same intent that started it. The row
		// then shows a count of 1, matching the server's comment count.
		shadowOf(l).receiveResult(it, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		has(row((ListView) l.findViewById(R.id.listview), "周末去哪儿玩"), "人气\n1\n");
	}

	@Test
	public void shareThread() throws Exception { // F19
		threadRow("周末去哪儿玩").findViewById(R.id.sharebox).performClick();
		PopupWindow p = pop();
		assertTrue(p.isShowing() && texts(p.getContentView()).contains("朋友圈"));
		// The share popup opened from a list row offers "朋友圈" but no "刷新" entry.
		assertNull(viewWithText(p.getContentView(), "刷新"));
	}

	DiscussPostActivity post(Intent it) throws Exception {
		// Every post test logs in as haian before the compose screen is built.
		haian();
		return open(DiscussPostActivity.class, it);
	}

	/**
	 * Writes into the current `a`, so `a` must be the compose screen when this is called.
	 */
	void write(String title, String content) {
		((EditText) a.findViewById(R.id.title)).setText(title);
		((EditText) a.findViewById(R.id.content)).setText(content);
	}

	@Test
	public void writeThread() throws Exception { // F20
		DiscussPostActivity p = post(forum("11"));
		// With a board given and nothing written, finishing leaves at once.
		a.finish();
		assertTrue(p.isFinishing());
		p = post(new Intent());
		write("新帖", "内容");
		a.findViewById(R.id.navi_action_text).performClick();
		// Without a board, sending is refused with "请选择版块". With text entered, finishing does not
		// leave but asks for confirmation in a dialog, whose second text line is checked.
		assertEquals("请选择版块", toast());
		p.finish();
		assertFalse(p.isFinishing());
		assertEquals("你确定返回吗?", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).split("\n")[1]);
		p = post(forum("11"));
		write("新帖", "内容");
		a.findViewById(R.id.navi_action_text).performClick();
		// With board 11 the post succeeds, its toast shows and the screen finishes; the server's
		// thread carries fid "11".
		waitFor(() -> "发布成功".equals(toast()));
		assertTrue(p.isFinishing());
		assertEquals("11", server.find("threads", "title", "新帖").getString("fid"));
	}

	@Test
	public void pickForum() throws Exception { // F21
		DiscussPostActivity p = post(new Intent());
		has(p.getWindow().getDecorView(), "请选择版块");
		// The title bar opens the board picker. Each picker level returns its choice as a result.
		a.findViewById(R.id.navi_title).performClick();
		Intent i1 = next();
		Activity top = open(DiscussCatPickActivity.class, i1);
		GridView g = (GridView) top.findViewById(R.id.gridview);
		// The top level lists two groups. Item 1 opens a second picker level, whose intent is read
		// from getNextStartedActivityForResult.
		waitFor(() -> g.getAdapter().getCount() == 2);
		shadowOf(g).performItemClick(1);
		Intent i2 = shadowOf(top).getNextStartedActivityForResult().intent;
		Activity sub = open(DiscussCatPickActivity.class, i2);
		assertTrue(texts(sub.getWindow().getDecorView()).startsWith("兴趣爱好"));
		shadowOf((GridView) sub.findViewById(R.id.gridview)).performItemClick(0);
		// Results flow back in reverse order of opening: from the sub picker to the top picker,
		// then from the top picker to the compose screen. The compose screen then shows 摄影, and
		// the post goes to fid "21".
		shadowOf(top).receiveResult(i2, Activity.RESULT_OK, shadowOf(sub).getResultIntent());
		shadowOf(p).receiveResult(i1, Activity.RESULT_OK, shadowOf(top).getResultIntent());
		has(p.getWindow().getDecorView(), "摄影");
		// `open` left `a` pointing at the sub picker, and `write` needs the compose screen.
		a = p;
		write("晚霞2", "好看");
		p.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> server.find("threads", "title", "晚霞2") != null);
		assertEquals("21", server.find("threads", "title", "晚霞2").getString("fid"));
	}

	@Test
	public void attachPictures() throws Exception { // F22
		DiscussPostActivity p = post(forum("12"));
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
		// A 40x30 JPEG in the cache dir stands in for a gallery photo. The album result is a JSON
		// array holding its path.
		Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
		p.findViewById(R.id.pic_upload_pick_pic).performClick();
		tap(pop().getContentView(), "从手机相册选取");
		Intent it = next();
		assertEquals("PicPickAlbumActivity", it.getComponent().getClassName().replaceAll(".*\\.", ""));
		shadowOf(p).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + f + "\"]"));
		// Picking the photo starts its upload, which shows in the request log as
		// modelname=BbsContent.
		waitFor(() -> server.requests.toString().contains("modelname=BbsContent"));
		write("自行车", "图");
		waitFor(() -> {
			// Clicks send on every poll until the server holds the thread, so the test does not
			// depend on when the upload ends.
			p.findViewById(R.id.navi_action_text).performClick();
			return server.find("threads", "title", "自行车") != null;
		});
		JSONObject pic = server.find("threads", "title", "自行车").getJSONArray("slidepicurl").getJSONObject(0);
		// The stored picture has an upload URL and the bitmap's own 40 and 30 as width and height.
		assertTrue(pic.toString(), pic.getString("url").startsWith("http://upload.example/upload/") && pic.getInt("width") == 40 && pic.getInt("height") == 30);
		DiscussPostActivity q = post(forum("12")); // back while a picture uploads, nothing written: leaves
		q.findViewById(R.id.pic_upload_pick_pic).performClick();
		tap(pop().getContentView(), "从手机相册选取");
		shadowOf(q).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + f + "\"]"));
		untilUploading(q);
		q.finish();
		assertTrue(q.isFinishing());
	}

	/**
	 * The home screen controller built by `forumTab`, kept so tests can pause and resume it to
	 * trigger reloads.
	 */
	ActivityController<IndexTabActivity> hc;

	/** The forum tab's page, in the style picked in the style editor. */
	View forumTab(String... rows) throws Exception {
		hc = styled(rows);
		a = hc.get();
		// Tab 3 is the forum tab, whose layout follows the chosen style.
		return openTab(hc.get(), 3).getView();
	}

	/** Runs the step with the server stopped until its requests have failed. */
	<T> T offline(Callable<T> step) throws Exception {
		server.stop();
		T t = step.call();
		// Waits until nothing is busy, so the step's requests have failed before the server
		// restarts.
		waitFor(() -> !busy());
		server.start();
		// Running the main looper lets the failure callbacks finish before the step's result is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	/** The followed-boards screen that the old forum index opens from its footer. */
	Activity subscribed(String... rows) throws Exception {
		haian();
		// Which screen "更多版块" opens depends on the style rows: DiscussFavListActivity in F24, and
		// DiscussManagerActivity in F25 with "版块订阅入口" set to "2".
		list = (ListView) forumTab(rows).findViewById(R.id.listview);
		waitText(list, "公告");
		row(list, "更多版块").performClick();
		a = open(next());
		list = (ListView) a.findViewById(R.id.listview);
		return a;
	}

	int count(String path) {
		// Counts how often `path` occurs in the request log through split. For example, "a mv3 b
		// mv3 c" split on "mv3" gives three parts, so the count is 2.
		return server.requests.toString().split(path).length - 1;
	}

	@Test
	public void oldForumList() throws Exception { // F23
		list = (ListView) forumTab("论坛首页样式", "4").findViewById(R.id.listview);
		waitText(list, "公告");
		// Style "4" is the older one-column list; each board row shows its thread and post counts.
		has(list, "二手市场\n\n闲置交易\n主题 \n1\n帖子 \n2");
		item(list, "二手市场");
		assertEquals("12", next().getStringExtra("fid"));
		login(a, "haian", "123456");
		// Once logged in, the footer row opens DiscussFavListActivity, whose "发帖" button starts
		// DiscussPostActivity.
		row(list, "更多版块").performClick();
		assertEquals("DiscussFavListActivity", started());
		tap(a.getWindow().getDecorView(), "发帖");
		assertEquals("DiscussPostActivity", started());
		int n = count("mv3_bbs_forumlist");
		// A discuss_cat_change event makes the tab request the board list again, seen as more
		// mv3_bbs_forumlist requests than before.
		Ioc.get(EventBus.class).fireEvent("discuss_cat_change");
		waitFor(() -> count("mv3_bbs_forumlist") > n);
	}

	@Test
	public void subscriptions() throws Exception { // F24
		Activity f = subscribed("论坛首页样式", "4");
		assertTrue(f instanceof DiscussFavListActivity);
		waitText(list, "已订阅");
		has(f.getWindow().getDecorView(), "订阅管理\n海安论坛\n海安人的家园\n主题 \n2\n帖子 \n4\n已订阅");
		// The "已订阅" button unsubscribes. The label turns to "订阅" and the server drops userid 1's
		// follow record.
		row(list, "海安论坛").findViewById(R.id.dingyue).performClick();
		waitText(list, "订阅\n");
		waitFor(() -> server.find("follows", "userid", "1") == null);
		item(list, "海安论坛");
		assertEquals("11", next().getStringExtra("fid"));
	}

	@Test
	@Config(instrumentedPackages = "net.duohuo.magapp.activity.discuss")
	public void followedGroups() throws Exception { // F25
		Activity m = subscribed("论坛首页样式", "4", "版块订阅入口", "2");
		assertTrue(m instanceof DiscussManagerActivity);
		View root = m.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("公告"));
		has(root, "版块管理\n海安生活\n海安论坛\n4\n二手市场\n2");
		// Ticking 二手市场's checkbox adds a follow record for fid 12.
		up(root, "二手市场").findViewById(R.id.checkbox).performClick();
		waitFor(() -> server.find("follows", "fid", "12") != null);
		ViewGroup l = (ViewGroup) m.findViewById(R.id.layout);
		// The first child of the layout is a group header. Clicking it collapses the section below
		// it to zero height, and the test then still opens 摄影 by tapping its text.
		l.getChildAt(0).performClick();
		waitFor(() -> l.getChildAt(1).getHeight() == 0);
		tap(root, "摄影");
		assertEquals("21", next().getStringExtra("fid"));
	}

	@Test
	public void twoPaneForumIndex() throws Exception { // F26
		View f = offline(() -> forumTab("论坛首页样式", "2")); // the first load fails: the next resume loads
		ListView left = (ListView) f.findViewById(R.id.listleft), right = (ListView) f.findViewById(R.id.listright);
		// Pausing and resuming the home screen reloads the failed tab, filling the left list with
		// the groups.
		hc.pause().resume();
		waitText(left, "兴趣爱好");
		assertEquals("我的关注\n海安生活\n兴趣爱好\n", texts(left));
		login(a, "haian", "123456");
		// After logging in, another resume reloads the tab so the right list shows the followed
		// 海安论坛 with its checkbox hidden.
		hc.pause().resume();
		waitText(right, "海安论坛");
		assertEquals(View.GONE, row(right, "海安论坛").findViewById(R.id.checkbox).getVisibility());
		item(left, "兴趣爱好");
		waitText(right, "摄影");
		row(right, "摄影").findViewById(R.id.dingyue).performClick();
		waitFor(() -> server.find("follows", "fid", "21") != null);
		// After 摄影 is followed under 兴趣爱好, the "我的关注" group lists it, and its row opens fid "21".
		item(left, "我的关注");
		waitText(right, "摄影");
		item(right, "摄影");
		assertEquals("21", next().getStringExtra("fid"));
	}

	@Test
	@Config(instrumentedPackages = "net.duohuo.magapp.activity.discuss")
	public void collapsibleForumIndex() throws Exception { // F27
		haian();
		ViewGroup l = (ViewGroup) offline(() -> forumTab("论坛首页样式", "3")).findViewById(R.id.layout);
		hc.pause().resume();
		waitFor(() -> texts(l).contains("公告"));
		// Style "3" stacks the groups in one layout, with "我的关注" first.
		assertTrue(texts(l).startsWith("我的关注\n海安论坛\n4\n海安生活\n海安论坛\n4\n二手市场\n2\n帮帮"));
		// Child 5 of the layout holds 兴趣爱好's boards. Ticking 摄影 there adds it to the followed
		// section in child 1.
		View sub = up(l.getChildAt(5), "摄影");
		sub.findViewById(R.id.checkbox).performClick();
		waitFor(() -> server.find("follows", "fid", "21") != null);
		has(l.getChildAt(1), "海安论坛\n4\n摄影");
		// Collapsing the first header shrinks child 1 to zero height, while the kept 摄影 row still
		// opens fid "21".
		l.getChildAt(0).performClick();
		waitFor(() -> l.getChildAt(1).getHeight() == 0);
		sub.performClick();
		assertEquals("21", next().getStringExtra("fid"));
	}

	@Test
	public void helpQuestions() throws Exception { // F28
		Activity h = Robolectric.buildActivity(Activity.class).setup().get();
		// The navititle parameter becomes the help screen's title and the title passed on by "提问".
		JumpUtil.jumpIn(h, "http://a.forum.example/dh/discuss/help?navititle=%E5%B8%AE%E5%B8%AE");
		open(DiscussHelpListActivity.class, next());
		waitText(list, "社保卡在哪里办");
		assertTrue(texts(a.getWindow().getDecorView()).startsWith("帮帮"));
		login(a, "haian", "123456");
		tap(a.getWindow().getDecorView(), "提问");
		Intent it = next();
		assertEquals("13", it.getStringExtra("fid"));
		assertEquals("帮帮", it.getStringExtra("title"));
		// The ask intent carries board 13 and canChange false.
		assertFalse(it.getBooleanExtra("canChange", true));
		item(list, "社保卡在哪里办");
		assertEquals("http://a.forum.example/bbs-104.html", next().getStringExtra("url"));
		JumpUtil.jumpIn(h, "http://a.forum.example/dh/discuss/help?navititle=满100%返"); // a bare % stays as it is
		open(DiscussHelpListActivity.class, next());
		waitText(list, "社保卡在哪里办");
		tap(a.getWindow().getDecorView(), "提问");
		assertEquals("满100%返", next().getStringExtra("title"));
	}

	static void js(Object o, String m, String arg) throws Exception {
		// Calls the one-String method `m` on `o` reflectively, as the page's script bridge would.
		// setAccessible lets the call go through even if the declaring class is not public.
		java.lang.reflect.Method x = o.getClass().getMethod(m, String.class);
		x.setAccessible(true);
		x.invoke(o, arg);
	}

	@Test
	public void threadWebPage() throws Exception { // F29
		Activity h = Robolectric.buildActivity(Activity.class).setup().get();
		JumpUtil.jumpIn(h, "http://a.forum.example/bbs-102.html");
		Activity d = open(DiscussDetailActivity.class, next());
		// The WebView's shadow records each loaded URL, so the injected script can be checked.
		ShadowWebView w = shadowOf((WebView) d.findViewById(R.id.webview));
		assertTrue(w.getLastLoadedUrl().startsWith("http://a.forum.example/bbs-102.html"));
		// The share action loads a javascript: call to androidclient.onSharePage. The test then
		// calls that bridge method itself with page HTML, which opens the share popup.
		d.findViewById(R.id.navi_action).performClick();
		assertTrue(w.getLastLoadedUrl().contains("androidclient.onSharePage("));
		Object js = w.getJavascriptInterface("androidclient");
		js(js, "onSharePage", "<p class='magapp-title'>周末</p>");
		waitFor(() -> pop() != null && pop().isShowing());
		login(d, "haian", "123456");
		// After logging in, a reply click from the page opens the comment window. Its hint is
		// built from the username as "回复:xiaomei:", and it carries the contentid.
		js(js, "onReplyBtnClick", "{username:'xiaomei',commentid:'7',contentid:'102'}");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent it = next();
		assertEquals("回复:xiaomei:", it.getStringExtra("hint"));
		assertEquals("102", it.getStringExtra("contentid"));
	}
}
