// Stand-in for Easemob's chat service, kept in this process: accounts, conversations, messages.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** receiveMessage is the way a message from another user arrives (with the new-message broadcast). */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private EMChatOptions chatOptions = new EMChatOptions();
	volatile String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String user, String password, EMCallBack callBack) {
		boolean ok;
		synchronized (this) {
			String known = passwords.get(user);
			ok = user != null && user.length() > 0 && password != null && password.length() > 0
					&& (known == null || known.equals(password));
			if (ok) {
				passwords.put(user, password);
				currentUser = user;
			}
		}
		if (!ok) {
			callBack.onError(EMError.INVALID_PASSWORD_USERNAME, "invalid user or password");
			return;
		}
		callBack.onSuccess();
		for (EMConnectionListener listener : listeners()) {
			listener.onConnected();
		}
	}

	/** Like the SDK, the callback comes later: after the caller's current UI work is done. */
	public void logout(final EMCallBack callBack) {
		synchronized (this) {
			currentUser = null;
		}
		if (callBack != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess();
				}
			});
		}
	}

	public void loadAllConversations() {
	}

	public synchronized boolean updateCurrentUserNick(String nick) {
		return currentUser != null;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public void setChatOptions(EMChatOptions chatOptions) {
		this.chatOptions = chatOptions;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + packageName();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + packageName();
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public synchronized void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation c : getAllConversations()) {
			count += c.getUnreadMsgCount();
		}
		return count;
	}

	/** The logged-in user's conversations that hold messages, most recent first. */
	public synchronized List<EMConversation> getAllConversations() {
		List<EMConversation> list = new ArrayList<EMConversation>();
		if (currentUser != null) {
			for (EMConversation c : conversationsOf(currentUser).values()) {
				if (c.getLastMessage() != null) {
					list.add(c);
				}
			}
		}
		Collections.sort(list, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		return list;
	}

	/** The logged-in user's conversation with the user, or null when nobody is logged in. */
	public synchronized EMConversation getConversation(String userName) {
		return currentUser == null ? null : conversationOf(currentUser, userName);
	}

	public synchronized void deleteConversation(String userName) {
		if (currentUser != null) {
			conversationsOf(currentUser).remove(userName);
		}
	}

	/** Sends a text from the logged-in user; the addressee finds it unread at the next login. */
	public synchronized EMMessage sendMessage(String to, String text) {
		if (currentUser == null) {
			return null;
		}
		EMMessage message = new EMMessage(currentUser, to, text);
		conversationOf(currentUser, to).add(message, false);
		if (!EMContactManager.getInstance().blacklistOf(to).contains(currentUser)) {
			conversationOf(to, currentUser).add(message, true);
		}
		return message;
	}

	/**
	 * A text from another user arrives for the logged-in user: it is stored unread and the
	 * new-message broadcast (extras msgid, from) is sent. Returns null when nobody is logged in or
	 * the sender is blacklisted.
	 */
	public EMMessage receiveMessage(String from, String text) {
		EMMessage message;
		synchronized (this) {
			if (currentUser == null || EMContactManager.getInstance().blacklistOf(currentUser).contains(from)) {
				return null;
			}
			message = new EMMessage(from, currentUser, text);
			conversationOf(currentUser, from).add(message, true);
		}
		broadcast(getNewMessageBroadcastAction(), message.getMsgId(), from);
		return message;
	}

	/** The user read what the logged-in user sent: the ack broadcast (msgid, from) goes out per message. */
	public void receiveAck(String from) {
		EMConversation c = getConversation(from);
		for (EMMessage message : c == null ? new ArrayList<EMMessage>() : c.getAllMessages()) {
			if (!message.isAcked && !from.equals(message.getFrom())) {
				broadcast(getAckMessageBroadcastAction(), message.getMsgId(), from);
			}
		}
	}

	private void broadcast(String action, String msgId, String from) {
		Context context = EMChat.getInstance().context;
		if (context != null && EMChat.getInstance().appInited) {
			Intent intent = new Intent(action);
			intent.setPackage(context.getPackageName());
			intent.putExtra("msgid", msgId);
			intent.putExtra("from", from);
			context.sendOrderedBroadcast(intent, null);
		}
	}

	/** The service drops the connection, e.g. EMError.USER_REMOVED or EMError.CONNECTION_CONFLICT. */
	public void disconnect(int error) {
		for (EMConnectionListener listener : listeners()) {
			listener.onDisconnected(error);
		}
	}

	private synchronized List<EMConnectionListener> listeners() {
		return new ArrayList<EMConnectionListener>(connectionListeners);
	}

	private Map<String, EMConversation> conversationsOf(String owner) {
		Map<String, EMConversation> map = conversations.get(owner);
		if (map == null) {
			map = new LinkedHashMap<String, EMConversation>();
			conversations.put(owner, map);
		}
		return map;
	}

	private EMConversation conversationOf(String owner, String userName) {
		Map<String, EMConversation> map = conversationsOf(owner);
		EMConversation c = map.get(userName);
		if (c == null) {
			c = new EMConversation(userName);
			map.put(userName, c);
		}
		return c;
	}

	private static String packageName() {
		Context context = EMChat.getInstance().context;
		return context == null ? "" : context.getPackageName();
	}
}
