// Stand-in for the Easemob demo's conversation list, as this app's chat list uses it.
package com.easemob.chatuidemo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.magapp.db.UserInfo;
import net.duohuo.magapp.net.API;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the forum server's mv3_user_chatindex (list[].uid "-1" system messages, "-2" customer
 * service, name, content, pubdate, unread) first, then the chat conversations, newest first. A row's
 * child 0 holds the content and, as child 1, the delete menu that SlideMsgListView slides open.
 */
public class ChatAllHistoryAdapter extends BaseAdapter {
	public static class ConversationUser {
		public String uid;
		public String name;
		String content;
		long time;
		int unread;
		boolean conversation;
	}

	private final Activity activity;
	private final List<ConversationUser> users = new ArrayList<ConversationUser>();
	private JSONArray serverList = new JSONArray();

	/**
	 * Unlike the demo adapter, an ArrayAdapter of EMConversation given its list, this one builds
	 * its rows itself from the chat manager and the forum server.
	 */
	public ChatAllHistoryAdapter(Activity activity) {
		this.activity = activity;
		build();
	}

	public void refresh() {
		build();
		new DhNet(API.User.chatindex).doGet(new NetTask(activity) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess() && response.jSONArrayFrom("list") != null) {
					serverList = response.jSONArrayFrom("list");
					build();
				}
			}
		});
	}

	void build() {
		users.clear();
		for (int i = 0; i < serverList.length(); i++) {
			JSONObject jo = serverList.optJSONObject(i);
			if (jo != null) {
				ConversationUser user = new ConversationUser();
				user.uid = jo.optString("uid");
				user.name = jo.optString("name");
				user.content = jo.optString("content");
				user.time = jo.optLong("pubdate") * 1000;
				user.unread = jo.optInt("unread");
				users.add(user);
			}
		}
		for (EMConversation c : EMChatManager.getInstance().getAllConversations()) {
			EMMessage last = c.getLastMessage();
			ConversationUser user = new ConversationUser();
			user.uid = c.getUserName();
			user.name = nameOf(user.uid);
			user.content = last.getText();
			user.time = last.getMsgTime();
			user.unread = c.getUnreadMsgCount();
			user.conversation = true;
			users.add(user);
		}
		notifyDataSetChanged();
	}

	/** The name cached for a user (UserInfo, saved when the user's page was seen), else the uid. */
	public static String nameOf(String uid) {
		try {
			UserInfo info = Ioc.get(DhDB.class).queryFrist(UserInfo.class, "id=?", uid);
			if (info != null && !TextUtils.isEmpty(info.getName())) {
				return info.getName();
			}
		} catch (Exception e) {
		}
		return uid;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = convertView == null ? new Row() : (Row) convertView.getTag();
		final ConversationUser user = users.get(position);
		row.view.scrollTo(0, 0);
		row.nameV.setText(user.name);
		row.timeV.setText(user.time > 0 ? new SimpleDateFormat("MM-dd HH:mm").format(new Date(user.time)) : "");
		row.contentV.setText(user.content);
		row.unreadV.setVisibility(user.unread > 0 ? View.VISIBLE : View.GONE);
		row.unreadV.setText(user.unread > 99 ? "99+" : String.valueOf(user.unread));
		row.menuV.setVisibility(user.conversation ? View.VISIBLE : View.GONE);
		row.menuV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMChatManager.getInstance().deleteConversation(user.uid);
				build();
				Ioc.get(EventBus.class).fireEvent("new_msg");
			}
		});
		return row.view;
	}

	class Row {
		final HorizontalScrollView view = new HorizontalScrollView(activity) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				content.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return false;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return false;
			}
		};
		final LinearLayout content = new LinearLayout(activity);
		final TextView nameV = text(16, Color.BLACK);
		final TextView timeV = text(12, Color.GRAY);
		final TextView contentV = text(14, Color.GRAY);
		final TextView unreadV = text(12, Color.WHITE);
		final TextView menuV = text(16, Color.WHITE);

		Row() {
			view.setHorizontalScrollBarEnabled(false);
			view.setOverScrollMode(View.OVER_SCROLL_NEVER);
			view.setTag(this);
			LinearLayout box = new LinearLayout(activity);
			view.addView(box);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(dp(12), dp(10), dp(12), dp(10));
			LinearLayout line1 = new LinearLayout(activity);
			line1.addView(nameV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			line1.addView(timeV);
			LinearLayout line2 = new LinearLayout(activity);
			contentV.setSingleLine(true);
			contentV.setEllipsize(TextUtils.TruncateAt.END);
			line2.addView(contentV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			unreadV.setBackgroundColor(Color.RED);
			unreadV.setPadding(dp(4), 0, dp(4), 0);
			line2.addView(unreadV);
			content.addView(line1);
			content.addView(line2);
			box.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			menuV.setText("删除");
			menuV.setGravity(Gravity.CENTER);
			menuV.setBackgroundColor(Color.RED);
			box.addView(menuV, new LinearLayout.LayoutParams(dp(80), LinearLayout.LayoutParams.MATCH_PARENT));
		}

		int dp(int value) {
			return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
		}

		TextView text(int sp, int color) {
			TextView v = new TextView(activity);
			v.setTextSize(sp);
			v.setTextColor(color);
			return v;
		}
	}
}
