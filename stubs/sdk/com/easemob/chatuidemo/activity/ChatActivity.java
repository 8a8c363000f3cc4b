// Stand-in for the Easemob demo's chat screen: the conversation with extra "userId".
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;

public class ChatActivity extends Activity {
	String userId;
	String name;
	EMConversation conversation;
	ArrayAdapter<String> adapter;
	EditText contentV;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The Easemob demo calls abortBroadcast for its own chat partner; this one does not,
			// so lower-priority receivers still get the message.
			if (userId.equals(intent.getStringExtra("from"))) {
				refresh();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("userId");
		conversation = EMChatManager.getInstance().getConversation(userId);
		if (userId == null || conversation == null) {
			Toast.makeText(this, "聊天未连线", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		name = ChatAllHistoryAdapter.nameOf(userId);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout top = new LinearLayout(this);
		TextView titleV = new TextView(this);
		titleV.setText(name);
		titleV.setTextSize(18);
		top.addView(titleV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button blackV = new Button(this);
		blackV.setText("拉黑");
		blackV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMContactManager.getInstance().addUserToBlackList(userId);
				Toast.makeText(ChatActivity.this, "已加入黑名单", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		top.addView(blackV);
		root.addView(top);
		ListView listV = new ListView(this);
		listV.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listV.setAdapter(adapter);
		root.addView(listV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bottom = new LinearLayout(this);
		contentV = new EditText(this);
		bottom.addView(contentV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button sendV = new Button(this);
		sendV.setText("发送");
		sendV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = contentV.getText().toString().trim();
				if (TextUtils.isEmpty(text) || EMChatManager.getInstance().sendMessage(userId, text) == null) {
					return;
				}
				contentV.setText("");
				refresh();
			}
		});
		bottom.addView(sendV);
		root.addView(bottom);
		setContentView(root);
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(5);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		refresh();
	}

	void refresh() {
		conversation.resetUnreadMsgCount();
		adapter.clear();
		for (EMMessage message : conversation.getAllMessages()) {
			boolean mine = !userId.equals(message.getFrom());
			adapter.add((mine ? "我" : name) + ": " + message.getText() + (mine && message.isAcked ? " (已读)" : ""));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			unregisterReceiver(receiver);
		}
	}
}
