/*
 * Drives the chat screens through Robolectric: the messages tab, opening conversations by uid,
 * sending and receiving, and chat sign-in during app login. It also covers the chat on/off and
 * vibration switches, the blacklist, the support chat with paging and posting, forced sign-out
 * dialogs and read receipts. Messages from other users are injected with the chat manager's
 * receiveMessage, and the server's db is edited directly to add users or support messages. Helpers
 * find views by class or text in a window's tree, and next() reads started Intents in the order
 * the screens started them.
 */
package net.duohuo.magapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.ChatApplication;
import com.easemob.chatuidemo.activity.BlacklistActivity;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.activity.otherlist.KefuChatListActivity;
import net.duohuo.magapp.activity.user.ChatListFragment;
import net.duohuo.magapp.activity.user.InfoSettingActivity;
import net.duohuo.magapp.activity.user.NearUserActivity;
import net.duohuo.magapp.activity.user.UserFriendListActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.activity.user.UserSysMsgListAcitivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.uikit.view.DhCheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public class ChatJobsTest extends AppTestBase {

	/**
	 * Extras are name/value string pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static IndexTabActivity home(String name, String pswd) throws Exception {
		IndexTabActivity a = open(IndexTabActivity.class);
		login(a, name, pswd);
		return a;
	}

	/**
	 * The view of the first added ChatListFragment, or null when none is added.
	 */
	static View chatTab(IndexTabActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatListFragment) return f.getView();
		}
		return null;
	}

	/**
	 * populateItems makes the shadow list create its rows so that texts can read them.
	 */
	static String rows(ListView l) {
		shadowOf(l).populateItems();
		return texts(l);
	}

	/**
	 * Matches rows by their ConversationUser uid rather than by text, and fails the test with the
	 * uid as its message when no row has it.
	 */
	static void tapUid(ListView l, String uid) {
		for (int i = 0; i < l.getCount(); i++) {
			Object o = l.getItemAtPosition(i);
			if (o instanceof ChatAllHistoryAdapter.ConversationUser && uid.equals(((ChatAllHistoryAdapter.ConversationUser) o).uid)) {
				shadowOf(l).performItemClick(i);
				return;
			}
		}
		fail(uid);
	}

	/**
	 * next() takes the started Intent off the queue, so each call consumes one start.
	 */
	static String startedClass() {
		return next().getComponent().getClassName();
	}

	static ChatActivity chat(String uid) {
		return open(ChatActivity.class, "userId", uid);
	}

	/**
	 * Depth-first search in child order, checking v itself first; returns the first view of the
	 * class, or null.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	static String screen(ChatActivity c) {
		shadowOf(find(c.getWindow().getDecorView(), ListView.class)).populateItems();
		return texts(c.getWindow().getDecorView());
	}

	/**
	 * Types into the window's first EditText and clicks the view showing the send label.
	 */
	static void say(ChatActivity c, String text) {
		View root = c.getWindow().getDecorView();
		find(root, EditText.class).setText(text);
		viewWithText(root, "发送").performClick();
	}

	// C1
	@Test
	public void messagesTab() throws Exception {
		IndexTabActivity a = open(IndexTabActivity.class);
		openTab(a, 4);
		// Without a login, tab 4 starts LoginActivity instead of showing the list.
		assertEquals(LoginActivity.class.getName(), startedClass());
		login(a, "haian", "123456");
		openTab(a, 4);
		ListView l = chatTab(a).findViewById(R.id.list);
		waitFor(() -> rows(l).contains("客服妹妹"));
		// The assert message is the whole list text, so a failure shows what the list held.
		assertTrue(rows(l), rows(l).contains("系统消息") && rows(l).contains("xiaomei 关注了你\n1\n") && rows(l).contains("您好，有什么可以帮您？"));
		assertNotNull(viewWithText(chatTab(a), "消息"));
		// An incoming message from uid 2 must appear in the list as that row's latest text.
		EMChatManager.getInstance().receiveMessage("2", "晚上一起吃饭");
		waitFor(() -> rows(l).contains("晚上一起吃饭"));
		// The home tab's own one-time tip may show first: wait for the chat tab's.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).contains("交友雷达能为你发现附近的好友"));
		l.findViewById(R.id.nearuser).performClick();
		assertEquals(NearUserActivity.class.getName(), startedClass());
		chatTab(a).findViewById(R.id.navi_action).performClick();
		assertEquals(UserFriendListActivity.class.getName(), startedClass());
	}

	// C2
	@Test
	public void openConversation() throws Exception {
		IndexTabActivity a = home("haian", "123456");
		// Idling between the two messages lets the first be handled before the second arrives. The
		// second comes from uid 1, the id the logged-in user gets, as C4 checks.
		EMChatManager.getInstance().receiveMessage("2", "在吗");
		shadowOf(Looper.getMainLooper()).idle();
		EMChatManager.getInstance().receiveMessage("1", "自己发给自己");
		openTab(a, 4);
		ListView l = chatTab(a).findViewById(R.id.list);
		waitFor(() -> rows(l).contains("客服妹妹") && rows(l).contains("自己发给自己"));
		// The negative uids are the fixed rows: -1 opens system messages and -2 opens the support
		// chat.
		tapUid(l, "-1");
		assertEquals(UserSysMsgListAcitivity.class.getName(), startedClass());
		tapUid(l, "-2");
		Intent it = next();
		assertEquals(KefuChatListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("客服妹妹", it.getStringExtra("name"));
		tapUid(l, "2");
		assertEquals("2", next().getStringExtra("userId"));
		// Tapping one's own conversation shows a toast and starts nothing, so next() is null.
		tapUid(l, "1");
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	// C3
	@Test
	public void chatWithUser() throws Exception {
		UserHomeActivity u = open(UserHomeActivity.class, "userid", "2");
		login(u, "haian", "123456");
		u.findViewById(R.id.talk).performClick();
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, next()).setup().get();
		say(c, "你好小美");
		assertTrue(screen(c).contains("我: 你好小美"));
		// After logging in as the other user, the sent text is the last message of that user's
		// conversation with id "1", and that conversation has unread messages.
		login(u, "xiaomei", "654321");
		assertEquals("你好小美", EMChatManager.getInstance().getConversation("1").getLastMessage().getText());
		assertTrue(EMChatManager.getInstance().getConversation("1").getUnreadMsgCount() > 0);
	}

	// C4
	@Test
	public void chatSignIn() throws Exception {
		IndexTabActivity a = home("haian", "123456");
		// App login also signs into chat as the server id "1" and loads the conversation with uid
		// 2.
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", ChatApplication.getInstance().getUserName());
		assertNotNull(EMChatManager.getInstance().getConversation("2"));
		// The new user is added straight to the server db so that the app login below can succeed.
		server.db.getJSONArray("users").put(new JSONObject().put("id", "9").put("name", "haibin").put("pswd", "p1"));
		// A chat login with a password that differs from the stored one; its callbacks are
		// ignored.
		EMChatManager.getInstance().login("9", "p0", new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		login(a, "haibin", "p1");
		// The toast reports a successful login with chat not connected, and the earlier
		// conversation with uid 2 is gone.
		assertEquals("登录成功,及时聊天未连线", ShadowToast.getTextOfLatestToast());
		assertNull(EMChatManager.getInstance().getConversation("2"));
	}

	// C5
	@Test
	public void chatOnOff() throws Exception {
		InfoSettingActivity s = open(InfoSettingActivity.class);
		login(s, "haian", "123456");
		DhCheckBox open = s.findViewById(R.id.istalkopen);
		// Switching chat off clears conversations and the chatopen preference. The second login
		// shows the setting holds across a login, and switching back on reloads conversations
		// asynchronously, hence the waitFor.
		open.performClick();
		assertEquals("关闭后你将不能发送和结束聊天信息", ShadowToast.getTextOfLatestToast());
		assertNull(EMChatManager.getInstance().getConversation("2"));
		assertFalse(Ioc.get(UserPerference.class).chatopen);
		login(s, "haian", "123456");
		assertNull(EMChatManager.getInstance().getConversation("2"));
		open.performClick();
		waitFor(() -> EMChatManager.getInstance().getConversation("2") != null);
		assertTrue(Ioc.get(UserPerference.class).chatopen);
	}

	// C6
	@Test
	public void chatVibration() throws Exception {
		home("haian", "123456");
		ShadowVibrator vib = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
		DhCheckBox notice = open(InfoSettingActivity.class).findViewById(R.id.istalknotice);
		// With notice off, an incoming message must not vibrate; once it is back on, the next
		// message vibrates for 200 ms.
		notice.performClick();
		assertEquals("关闭后聊天信息不再震动提醒", ShadowToast.getTextOfLatestToast());
		EMChatManager.getInstance().receiveMessage("3", "一");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(vib.isVibrating());
		notice.performClick();
		EMChatManager.getInstance().receiveMessage("3", "二");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, vib.getMilliseconds());
	}

	// C7
	@Test
	public void blacklist() throws Exception {
		InfoSettingActivity s = open(InfoSettingActivity.class);
		login(s, "haian", "123456");
		ChatActivity c = chat("3");
		// Blacklisting from the chat closes it, and while blocked, receiveMessage from that uid
		// returns null.
		viewWithText(c.getWindow().getDecorView(), "拉黑").performClick();
		assertTrue(c.isFinishing());
		assertNull(EMChatManager.getInstance().receiveMessage("3", "广告"));
		s.findViewById(R.id.blacknameline).performClick();
		BlacklistActivity b = Robolectric.buildActivity(BlacklistActivity.class, next()).setup().get();
		ListView l = find(b.getWindow().getDecorView(), ListView.class);
		// The one blocked user is listed; clicking the row unblocks it, and messages from that uid
		// arrive again.
		assertEquals(1, l.getCount());
		shadowOf(l).performItemClick(0);
		assertEquals("已移出黑名单", ShadowToast.getTextOfLatestToast());
		assertNotNull(EMChatManager.getInstance().receiveMessage("3", "你好"));
	}

	static NetJSONAdapter kefuRows(KefuChatListActivity k) {
		// The ListView wraps the adapter in a HeaderViewListAdapter, so it is unwrapped to reach
		// the NetJSONAdapter.
		return (NetJSONAdapter) ((HeaderViewListAdapter) ((ListView) k.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	// C8
	@Test
	public void kefuChat() throws Exception {
		// 24 seeded support messages plus the one greeting the server already holds, seen in C9's
		// count of 1, make 25 rows in all.
		for (int i = 1; i <= 24; i++) {
			server.db.getJSONArray("kefu").put(new JSONObject().put("userid", "1").put("type", 2).put("content", "消息" + i).put("pubdate", 1700000000 + i));
		}
		login(open(Activity.class), "haian", "123456");
		KefuChatListActivity k = open(KefuChatListActivity.class, "name", "小海");
		assertEquals("小海", ((android.widget.TextView) k.findViewById(R.id.navi_title)).getText().toString());
		NetJSONAdapter ad = kefuRows(k);
		// The first load holds 20 rows, oldest first: messages 6 to 24 (19 rows) and then the
		// greeting.
		waitFor(() -> ad.getCount() == 20);
		assertEquals("消息6", ad.getTItem(0).getString("content"));
		assertEquals("您好，有什么可以帮您？", ad.getTItem(19).getString("content"));
		// older messages: the list pulled down at its top
		ListView lv = (ListView) k.findViewById(R.id.listview);
		while (lv.getFirstVisiblePosition() > 0) lv.scrollListBy(-lv.getHeight() / 2);
		// A DOWN at y 0, MOVEs to 100, 200 and 300, and then an UP make a 300 px downward pull at
		// the top, which loads the older page.
		for (int y = 0; y <= 300; y += 100) lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 300, 0));
		// The older page adds messages 1 to 5 in front: 25 rows, with message 1 first and message
		// 6 at index 5.
		waitFor(() -> ad.getCount() == 25);
		assertEquals("消息1", ad.getTItem(0).getString("content"));
		assertEquals("消息6", ad.getTItem(5).getString("content"));
	}

	// C9
	@Test
	public void messageKefu() throws Exception {
		login(open(Activity.class), "haian", "123456");
		KefuChatListActivity k = open(KefuChatListActivity.class);
		assertEquals("客服妹妹", ((android.widget.TextView) k.findViewById(R.id.navi_title)).getText().toString());
		NetJSONAdapter ad = kefuRows(k);
		waitFor(() -> ad.getCount() == 1);
		// Posting empty text is refused with a toast and adds no row.
		k.findViewById(R.id.post).performClick();
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) k.findViewById(R.id.content)).setText("怎么发帖");
		k.findViewById(R.id.post).performClick();
		// The row is added as soon as post is clicked, before the server answers. The wait below
		// lasts until the server has stored it and the local row has a type field.
		assertEquals(2, ad.getCount());
		assertEquals("怎么发帖", ad.getTItem(1).getString("content"));
		waitFor(() -> server.find("kefu", "content", "怎么发帖") != null && ad.getTItem(1).has("type"));
		assertEquals(1, server.find("kefu", "content", "怎么发帖").getInt("type"));
	}

	// C10
	@Test
	public void connectionLost() throws Exception {
		IndexTabActivity a = home("haian", "123456");
		// USER_REMOVED shows the removal dialog and drops conversations; confirming it finishes
		// home and starts LoginActivity.
		EMChatManager.getInstance().disconnect(EMError.USER_REMOVED);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(texts(d.getWindow().getDecorView()).contains("移除通知\n此帐号已被移除，请重新登录"));
		assertNull(EMChatManager.getInstance().getConversation("2"));
		d.findViewById(R.id.confim).performClick();
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), startedClass());
		home("haian", "123456");
		// CONNECTION_CONFLICT shows the signed-in-elsewhere notice instead.
		EMChatManager.getInstance().disconnect(EMError.CONNECTION_CONFLICT);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("下线通知\n帐号在其他设备登录，您已被迫下线"));
	}

	// C11
	@Test
	public void newMessageAndAck() throws Exception {
		// Logs chat out first, so the tab icon starts as the plain message icon and switches to
		// the tip icon only when the message below arrives.
		EMChatManager.getInstance().logout(null);
		IndexTabActivity a = home("laozhang", "abcdef");
		ImageView msgV = (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(4)).getChildAt(0);
		assertEquals(R.drawable.tab_icon_message_n, shadowOf(msgV.getDrawable()).getCreatedFromResId());
		EMChatManager.getInstance().receiveMessage("2", "在吗");
		waitFor(() -> shadowOf(msgV.getDrawable()).getCreatedFromResId() == R.drawable.tab_icon_message_tip_n);
		say(chat("2"), "在的");
		// The ack from uid 2 marks the last sent message as acked, and the reopened chat shows it
		// with the read marker.
		EMChatManager.getInstance().receiveAck("2");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EMChatManager.getInstance().getConversation("2").getLastMessage().isAcked);
		assertTrue(screen(chat("2")).contains("我: 在的 (已读)"));
	}
}
