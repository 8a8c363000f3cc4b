/*
 * Robolectric tests that start the share screens and a few courier and event screens, act on their
 * views as a user would, and check both what the views show and what the server object from
 * AppTestBase holds afterwards. Static helpers build activities from string extras, find a view
 * inside the row that shows a given text, and compare the intent each tap produced, as returned by
 * next(). Tests wait with waitFor for asynchronous loads before asserting. Several tests edit
 * server.db first so the screen loads altered data. The voice tests reach into private recorder
 * fields by reflection to supply a recorded clip.
 */
package net.duohuo.magapp.activity.showself;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import com.nineoldandroids.animation.ValueAnimator;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.AppTestBase;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.base.WebObj;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.activity.otherlist.ExpressListActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongDetailActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongListActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.activity.showself.view.ShowTopicPopWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests tagged P cover the share screens and those tagged O the courier and event screens; each
 * builds its own activities, so order between tests does not matter within this class.
 */
public class ShowJobsTest extends AppTestBase {

	/** Robolectric empties the looper between tests; animations left running would wait for a frame that never comes. */
	@Before
	public void clearAnimations() {
		ValueAnimator.clearAllAnimations();
	}

	/**
	 * Extras come as alternating key and value strings, so start(X.class, "labelid", "1", "title",
	 * "x") puts labelid=1 and title=x; an odd count makes extras[i + 1] throw. setup() runs the
	 * activity through create, start and resume before it is returned.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/**
	 * The target is compared by full class name; a null key skips the extra check, so only the
	 * destination is verified.
	 */
	static void assertOpened(Class<?> c, String key, String value) {
		Intent it = next();
		assertEquals(c.getName(), it.getComponent().getClassName());
		if (key != null) assertEquals(value, it.getStringExtra(key));
	}

	/** The view with the given id in the item that shows the text. */
	static View near(View root, String text, int id) {
		// Climbing from the view with the text until an ancestor contains id ties the result to
		// the same row or card, instead of the first view with that id in the whole list. If no
		// ancestor holds id, the loop ends in an exception rather than returning null.
		View v = viewWithText(root, text);
		while (v.findViewById(id) == null) v = (View) v.getParent();
		return v.findViewById(id);
	}

	/**
	 * Tab index 1 of the home screen is the share wall; waiting for three items means the seeded
	 * shares have loaded before any test touches the grid.
	 */
	static ShowShelfIndexFragment2 showTab() throws Exception {
		IndexTabActivity home = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
		ShowShelfIndexFragment2 f = (ShowShelfIndexFragment2) openTab(home, 1);
		waitFor(() -> f.adapter != null && f.adapter.getCount() == 3);
		return f;
	}

	/**
	 * An 8×8 RGB PNG in the cache dir gives the picture picker result a real file to upload; every
	 * call rewrites the same file name.
	 */
	static String image() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/** Plays the microphone: writes the clip the recorder of o is recording into. */
	static void speak(Object o) throws Exception {
		// The recorder is a private field of o, and the clip path a private field of the recorder,
		// so both are read by reflection.
		Field f = o.getClass().getDeclaredField("recorder");
		f.setAccessible(true);
		Object rec = f.get(o);
		Field ff = rec.getClass().getDeclaredField("file");
		ff.setAccessible(true);
		// Sleeping 1100 ms makes the recording last just over one second, which P11 sees as a clip
		// time of "1".
		Thread.sleep(1100);
		Files.write(((File) ff.get(rec)).toPath(), new byte[] { 1, 2, 3 });
	}

	/**
	 * When user is given, login happens on a bare FragmentActivity before the detail screen
	 * starts, so the screen loads as that user. populateItems then creates the comment rows that
	 * near() searches.
	 */
	ShowDetailActivity detail(String id, String user, String pswd) throws Exception {
		if (user != null) login(Robolectric.setupActivity(FragmentActivity.class), user, pswd);
		ShowDetailActivity a = start(ShowDetailActivity.class, "id", id);
		waitFor(() -> a.data != null && a.adapter.getPageNo() == 1);
		shadowOf(a.listV).populateItems();
		return a;
	}

	@Test // P1
	public void newestSharesWall() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		// Cards appear in list order with their like counts or the like label; step=60 is the page
		// size parameter the first request must carry.
		assertEquals("2\n今天的晚饭{:鼓掌:}\n1\n河边的夕阳\n赞\n我家的猫\n赞\n", texts(f.gridV));
		Spanned des = (Spanned) ((TextView) viewWithText(f.gridV, "今天的晚饭{:鼓掌:}")).getText();
		// The emoticon code stays in the text but is drawn by exactly one ImageSpan.
		assertEquals(1, des.getSpans(0, des.length(), ImageSpan.class).length);
		assertTrue(server.requests.toString().contains("step=60"));
		// scrolled down a row, the floating clock shows the date of the first card shown
		for (int i = 1; i <= 4; i++) {
			// Four copies of share 303 get ids 311 to 314 and pubdates 86400 lower each time, so
			// i=4 gives 1700000000 - 345600.
			server.db.getJSONArray("shares").put(new JSONObject(server.find("shares", "id", "303").toString())
					.put("id", "31" + i).put("pubdate", 1700000000 - i * 86400));
		}
		f.refresh();
		// Seven items are the three seeded shares plus the four copies.
		waitFor(() -> f.adapter.getCount() == 7);
		// Scrolling one pixel past the second child's height pushes the first row out, so the
		// first card shown is item 2; its pubdate is in seconds, hence the ×1000 before
		// formatting.
		f.gridV.scrollListBy(f.gridV.getChildAt(1).getHeight() + 1);
		assertEquals(new SimpleDateFormat("MM月dd日").format(new Date(f.adapter.getTItem(2).getLong("pubdate") * 1000)),
				f.clockDateV.getText().toString());
	}

	@Test // P2
	public void featuredGroups() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		// Page 1 of the pager holds the featured groups, loaded only after switching to it.
		f.pager.setCurrentItem(1);
		waitFor(() -> f.grouAdapter.getCount() == 2);
		shadowOf(f.listV).populateItems();
		assertTrue(texts(f.listV).contains("美食\n吃在海安\n12人参与\n"));
		// The click goes to picbg in the group's row, which opens the label list with that group's
		// label id.
		near(f.listV, "美食", R.id.picbg).performClick();
		assertOpened(ShowListActivity.class, "labelid", "1");
	}

	@Test // P3
	public void openShareCard() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		near(f.gridV, "河边的夕阳", R.id.pic).performClick();
		assertOpened(ShowDetailActivity.class, "id", "302");
	}

	@Test // P4
	public void likeFromCard() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		login(f.getActivity(), "haian", "123456");
		View zan = near(f.gridV, "河边的夕阳", R.id.zanlayout);
		zan.performClick();
		// Both the count text and the stored applaud are awaited, since the view can update before
		// the request reaches the server; userid "1" is the logged-in user.
		waitFor(() -> "1".equals(((TextView) zan.findViewById(R.id.zantext)).getText().toString())
				&& server.find("applauds", "contentid", "302") != null);
		assertEquals("1", server.find("applauds", "contentid", "302").getString("userid"));
	}

	@Test // P5
	public void startPost() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		login(f.getActivity(), "haian", "123456");
		f.postV.performClick();
		// The post button opens a topic popup; tapping the second topic opens the post screen with
		// its label id.
		waitFor(() -> pop() instanceof ShowTopicPopWindow);
		assertTrue(texts(pop().getContentView()).contains("美食\n风景\n萌宠\n"));
		assertNotNull(viewWithText(pop().getContentView(), "发布微分享"));
		tap(pop().getContentView(), "风景");
		assertOpened(ShowPostActivity.class, "labelid", "2");
	}

	@Test // P6
	public void refreshAfterShareNew() throws Exception {
		ShowShelfIndexFragment2 f = showTab();
		server.db.getJSONArray("shares").remove(0);
		// After the first share is removed on the server, the share_new event must make the wall
		// reload, so the count falls from 3 to 2.
		Ioc.get(EventBus.class).fireEvent("share_new");
		waitFor(() -> f.adapter.getCount() == 2);
	}

	@Test // P7
	public void chooseTopic() throws Exception {
		// type is put as an int extra, unlike the string extras start() uses.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShowTaglistActivity.class).putExtra("type", 1);
		ShowTaglistActivity a = Robolectric.buildActivity(ShowTaglistActivity.class, it).setup().get();
		waitFor(() -> a.adapter.getCount() == 3);
		shadowOf(a.listV).populateItems();
		assertTrue(texts(a.listV).contains("#美食\n#风景\n#萌宠\n"));
		// Adding the header count targets the second topic; the screen hands its name back through
		// the post screen and finishes itself.
		shadowOf(a.listV).performItemClick(a.listV.getHeaderViewsCount() + 1);
		assertOpened(ShowPostActivity.class, "labelname", "#风景");
		assertTrue(a.isFinishing());
	}

	@Test // P8
	public void publishShare() throws Exception {
		ShowPostActivity a = start(ShowPostActivity.class);
		login(a, "haian", "123456");
		// The intent taken here is the picture picker the post screen started; answering it with a
		// one-path JSON array attaches the image.
		Intent pick = next();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + image() + "\"]"));
		waitFor(() -> a.picUploadLayout.checkPicUpload() && a.picUploadLayout.getPics().length() == 1);
		a.contentV.setText("新的分享");
		// The action text publishes; the stored share must carry the logged-in user and one
		// picture URL.
		a.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		JSONObject s = server.find("shares", "des", "新的分享");
		assertEquals("1", s.getString("userid"));
		assertEquals(1, s.getJSONArray("slidepicurl").length());
		ShowPostActivity b = start(ShowPostActivity.class); // back while a picture uploads, nothing written: leaves
		shadowOf(b).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("result", "[\"" + image() + "\"]"));
		// untilUploading waits until b is still uploading the picture, so finishing is checked
		// mid-upload.
		untilUploading(b);
		b.finish();
		assertTrue(b.isFinishing());
	}

	@Test // P9
	public void topicLine() throws Exception {
		ShowPostActivity a = start(ShowPostActivity.class, "labelid", "2");
		// The first intent the screen starts is dropped so the topic chooser is the next one read.
		next();
		waitFor(() -> "风景".equals(a.tagV.getText().toString()));
		a.lableLayoutV.performClick();
		Intent it = next();
		// The returned label id and name must update both the shown topic and the tagjo object
		// sent with the post.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("labelid", "3").putExtra("labelname", "#萌宠"));
		assertEquals("#萌宠", a.tagV.getText().toString());
		assertEquals("3", a.tagjo.getString("id"));
	}

	@Test // P10
	public void attachLocation() throws Exception {
		ShowPostActivity a = start(ShowPostActivity.class);
		next();
		a.locationV.performClick();
		Intent it = next();
		// The position picker is built from the intent the location tap produced, and its result
		// code and intent are fed back to a unchanged.
		SelectPositionActivity s = Robolectric.buildActivity(SelectPositionActivity.class, it).setup().get();
		waitFor(() -> s.adapter.getCount() > 0);
		shadowOf(s.listV).populateItems();
		assertTrue(texts(s.listV).contains("南通市\n不显示位置\n海安人民广场\n海安县长江中路\n"));
		// The first row after the headers is the nearest place, which then shows on the post
		// screen.
		shadowOf(s.listV).performItemClick(s.listV.getHeaderViewsCount());
		shadowOf(a).receiveResult(it, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("海安人民广场", a.locplaceV.getText().toString());
	}

	@Test // P11
	public void attachVoice() throws Exception {
		ShowPostActivity a = start(ShowPostActivity.class);
		next();
		login(a, "haian", "123456");
		// The record button opens popWindow; speak writes the clip and the done button ends
		// recording and starts the upload.
		a.recordV.performClick();
		speak(a.popWindow);
		tap(a.popWindow.getContentView(), "完成");
		waitFor(() -> a.voiceArray.length() == 1 && a.voiceUploadV.getVisibility() == View.GONE);
		// The upload request must name the Wshare model.
		assertTrue(server.requests.toString().contains("modelname=Wshare"));
		assertEquals("1", a.voiceArray.getJSONObject(0).getString("time"));
		// With the server stopped the upload fails: the spinner shows, then hides, and no clip is
		// added.
		server.stop(); // a clip whose upload fails: the spinner stops, so posting isn't refused as uploading
		a.recordV.performClick();
		speak(a.popWindow);
		tap(a.popWindow.getContentView(), "完成");
		assertEquals(View.VISIBLE, a.voiceUploadV.getVisibility());
		waitFor(() -> a.voiceUploadV.getVisibility() == View.GONE);
		assertEquals(0, a.voiceArray.length());
		// The server is restarted so it is running again when the test ends.
		server.start();
	}

	@Test // P12
	public void shareDetail() throws Exception {
		ShowDetailActivity a = detail("301", null, null);
		String t = texts(a.headV);
		// The header text holds author, description with its topic, place and the like line with
		// one liker.
		assertTrue(t, t.contains("xiaomei") && t.contains("今天的晚饭{:鼓掌:}#美食#") && t.contains("海安市中心")
				&& t.contains("赞1  haian"));
	}

	@Test // P13
	public void readComments() throws Exception {
		ShowDetailActivity a = detail("301", "haian", "123456");
		// The logged-in user wrote this comment, so its delete button shows; the empty-comment
		// view hides because share 301 has a comment, while share 302 has none.
		assertEquals(View.VISIBLE, near(a.listV, "看起来好吃", R.id.del).getVisibility());
		assertEquals(View.GONE, a.headV.findViewById(R.id.emptycomment).getVisibility());
		ShowDetailActivity b = detail("302", null, null);
		assertEquals(View.VISIBLE, b.headV.findViewById(R.id.emptycomment).getVisibility());
	}

	@Test // P14
	public void commentAndReply() throws Exception {
		ShowDetailActivity a = detail("301", "xiaomei", "654321");
		// Replying prefixes the content with @ and the replied user's name, and touid stores that
		// user's id.
		near(a.listV, "看起来好吃", R.id.reply).performClick();
		a.contentV.setText("谢谢");
		a.postCommentV.performClick();
		waitFor(() -> a.adapter.getCount() == 2);
		JSONObject c = server.find("comments", "content", "@haian 谢谢");
		assertEquals("1", c.getString("touid"));
	}

	@Test // P15
	public void voiceComment() throws Exception {
		ShowDetailActivity a = detail("301", "haian", "123456");
		a.voiceV.performClick();
		// Voice mode records while the button is held: DOWN starts recording, speak supplies the
		// clip, UP stops and posts it.
		a.recordCommentV.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		speak(a.recordCommentV);
		a.recordCommentV.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> "语音评论成功".equals(ShadowToast.getTextOfLatestToast()) && a.adapter.getCount() == 2);
		// A voice comment is stored with empty text and one attachment.
		assertEquals(1, server.find("comments", "content", "").getJSONArray("slideatt").length());
	}

	@Test // P16
	public void deleteOwnComment() throws Exception {
		ShowDetailActivity a = detail("301", "haian", "123456");
		near(a.listV, "看起来好吃", R.id.del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confim).performClick();
		// The row is removed locally right after the confirm tap, before the server deletion that
		// is awaited afterwards.
		assertEquals(0, a.adapter.getCount());
		waitFor(() -> server.find("comments", "id", "401") == null);
	}

	@Test // P17
	public void likeAndUnlike() throws Exception {
		ShowDetailActivity a = detail("301", "xiaomei", "654321");
		a.unzanV.performClick();
		// Liking adds the current user to the like line and a second applaud on the server;
		// unliking removes both.
		assertTrue(texts(a.headV).contains("赞2  haian，xiaomei"));
		waitFor(() -> server.db.getJSONArray("applauds").length() == 2);
		a.zanV.performClick();
		// The trailing newline checks that only one name remains.
		assertTrue(texts(a.headV).contains("赞1  haian\n"));
		waitFor(() -> server.db.getJSONArray("applauds").length() == 1);
	}

	@Test // P18
	public void deleteOwnShare() throws Exception {
		// Removing the pictures drives the share menu through the no-picture branch before delete
		// is tapped.
		server.find("shares", "id", "302").remove("slidepicurl"); // a share without pictures: shared with the link icon
		ShowDetailActivity a = detail("302", "haian", "123456");
		a.findViewById(R.id.navi_action).performClick();
		tap(pop().getContentView(), "删除");
		waitFor(() -> a.isFinishing());
		assertNull(server.find("shares", "id", "302"));
	}

	@Test // P19
	public void openAuthor() throws Exception {
		ShowDetailActivity a = detail("301", null, null);
		// The avatar opens the author's home page with the author's user id.
		a.userHeadV.performClick();
		assertOpened(UserHomeActivity.class, "userid", "2");
	}

	@Test // P20
	public void topicWall() throws Exception {
		// The title extra is replaced by the label name loaded from the server.
		ShowGroupListActivity a = start(ShowGroupListActivity.class, "labelid", "1", "title", "x");
		waitFor(() -> a.adapter.getCount() == 1);
		assertEquals("美食", ((TextView) a.findViewById(R.id.navi_title)).getText().toString());
		assertTrue(texts(a.headV).contains("爱拍照") && !texts(a.headV).contains("海安人在海安"));
		a.findViewById(R.id.navi_title).performClick();
		// Choosing the newest order from the title popup must issue a request with order=new.
		tap(pop().getContentView(), "最新");
		waitFor(() -> server.requests.get(server.requests.size() - 1).contains("order=new"));
		a.findViewById(R.id.navi_action).performClick();
		assertOpened(ShowPostActivity.class, "labelid", "1");
	}

	@Test // P21
	public void tabbedShareIndex() throws Exception {
		// The activity from styled with value "2" holds a ShowselfIndexFragment on tab 1, a tabbed
		// index instead of the wall.
		ShowselfIndexFragment f = (ShowselfIndexFragment) openTab(styled("分享首页样式", "2").get(), 1);
		waitFor(() -> f.adapters != null && f.adapters.size() > 0 && f.adapters.get(0).getCount() == 3);
		assertTrue(texts(f.secTabView).contains("最新\n最热\n美食\n"));
		View page = f.pageAdapter.getView(0);
		shadowOf((android.widget.ListView) page).populateItems();
		// Header count plus one opens the second share, 302.
		shadowOf((android.widget.ListView) page).performItemClick(((android.widget.ListView) page).getHeaderViewsCount() + 1);
		assertOpened(ShowDetailActivity.class, "id", "302");
		((View) viewWithText(f.secTabView, "风景").getParent()).performClick();
		ListView far = (ListView) f.pageAdapter.getView(3), near = (ListView) f.pageAdapter.getView(2);
		// Choosing the fourth tab must load both that page and the one before it.
		waitFor(() -> listTexts(far).contains("河边的夕阳") && listTexts(near).contains("今天的晚饭"));
	}

	@Test // P22
	public void labelShareList() throws Exception {
		ShowListActivity a = start(ShowListActivity.class, "labelid", "2", "title", "x");
		android.widget.ListView l = (android.widget.ListView) a.findViewById(R.id.listview);
		// As in P20, the title comes from the loaded label, not the extra.
		waitFor(() -> l.getAdapter() != null && a.adapter.getCount() == 1);
		assertEquals("风景", ((TextView) a.findViewById(R.id.navi_title)).getText().toString());
		shadowOf(l).populateItems();
		shadowOf(l).performItemClick(l.getHeaderViewsCount());
		assertOpened(ShowDetailActivity.class, "id", "302");
	}

	static String listTexts(ListView l) {
		shadowOf(l).populateItems();
		return texts(l);
	}

	@Test // O1
	public void courierList() throws Exception {
		ListView l = start(ExpressListActivity.class).findViewById(R.id.listview);
		waitFor(() -> listTexts(l).contains("顺丰速运"));
		assertTrue(listTexts(l).contains("王师傅"));
		near(l, "顺丰速运", R.id.call).performClick();
		// The call button starts a dial intent with the courier's number.
		assertEquals("tel:13900000001", next().getDataString());
		// The second courier opens its web page.
		shadowOf(l).performItemClick(l.getHeaderViewsCount() + 1);
		assertOpened(DetailWebActivity.class, "url", "http://a.forum.example/page-express-2.html");
	}

	@Test // O2
	public void activityList() throws Exception {
		ListView l = start(HuoDongListActivity.class).findViewById(R.id.listview);
		waitFor(() -> listTexts(l).contains("周末亲子游\n12月20日\n已有25人感兴趣\n"));
		shadowOf(l).performItemClick(l.getHeaderViewsCount());
		assertOpened(HuoDongDetailActivity.class, "url", "http://a.forum.example/huodong-1.html");
	}

	static HuoDongDetailActivity huodong() throws Exception {
		HuoDongDetailActivity a = start(HuoDongDetailActivity.class, "url", "http://a.forum.example/huodong-1.html");
		// onClientInit is called on the registered JavaScript interface as the page would, giving
		// the join URL and a status; the toolbar shows only after that.
		WebObj page = (WebObj) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("androidclient");
		page.onClientInit("{\"activity_url\":\"http://a.forum.example/huodong-1-join.html\",\"status\":2}");
		waitFor(() -> a.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test // O3
	public void activityPage() throws Exception {
		HuoDongDetailActivity a = huodong();
		// The loaded page URL gets query parameters appended.
		assertTrue(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http://a.forum.example/huodong-1.html?"));
		assertEquals("活动详情", ((TextView) a.findViewById(R.id.navi_title)).getText().toString());
	}

	@Test // O4
	public void signUpForActivity() throws Exception {
		// The sign-up button opens the join URL given in onClientInit.
		huodong().findViewById(R.id.toorder).performClick();
		assertOpened(DetailWebActivity.class, "url", "http://a.forum.example/huodong-1-join.html");
	}

	@Test // O5
	public void reportActivity() throws Exception {
		HuoDongDetailActivity a = huodong();
		login(a, "haian", "123456");
		a.findViewById(R.id.navi_action).performClick();
		// The menu dialog's content holds a ListView as its first child; item 1 leads to the
		// report editor.
		ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(menu).performItemClick(1);
		Intent it = next();
		SimpleEditActivity e = Robolectric.buildActivity(SimpleEditActivity.class, it).setup().get();
		((TextView) e.findViewById(R.id.content)).setText("虚假活动");
		e.findViewById(R.id.navi_action_text).performClick();
		waitFor(() -> e.isFinishing());
		JSONObject r = server.find("reports", "content", "虚假活动");
		// The report stores the page URL as its value, with the typed text as its content.
		assertTrue(r.getString("value").startsWith("http://a.forum.example/huodong-1.html"));
	}
}
