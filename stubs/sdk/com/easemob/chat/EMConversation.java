// Stand-in for Easemob's conversation with one user: its messages and unread count.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String userName;
	/**
	 * Held only in memory and lost with the process; Easemob keeps conversations in a local
	 * database.
	 */
	final List<EMMessage> messages = new ArrayList<EMMessage>();
	int unread;

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unread;
	}

	public synchronized void resetUnreadMsgCount() {
		unread = 0;
	}

	synchronized void add(EMMessage message, boolean unread) {
		messages.add(message);
		if (unread) {
			this.unread++;
		}
	}
}
