/*
 * Looks up the acknowledged message by the intent's from and msgid in its chat conversation and
 * sets isAcked on it. A missing extra, conversation or message just skips the update.
 */
package net.duohuo.magapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

/**
 * The other side read a message: it is marked acked in its conversation.
 */
public class MagAckMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String msgid = intent.getStringExtra("msgid");
		String from = intent.getStringExtra("from");
		EMConversation conversation = from == null ? null : EMChatManager.getInstance().getConversation(from);
		EMMessage msg = conversation == null || msgid == null ? null : conversation.getMessage(msgid);
		if (msg != null) {
			msg.isAcked = true;
		}
		// Aborting stops lower-priority receivers from handling the same ack; only an ordered
		// broadcast can be aborted, hence the check.
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
