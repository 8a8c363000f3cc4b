// Stand-in for Easemob's contact service: contacts are the users one chatted with; blacklists.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();
	/**
	 * In memory only, per owner; Easemob keeps blacklists on its server.
	 */
	private final Map<String, List<String>> blacklists = new HashMap<String, List<String>>();

	public static EMContactManager getInstance() {
		return instance;
	}

	/**
	 * No server fetch or exception here, unlike the SDK.
	 */
	public List<String> getContactUserNames() {
		List<String> names = new ArrayList<String>();
		for (EMConversation c : EMChatManager.getInstance().getAllConversations()) {
			names.add(c.getUserName());
		}
		return names;
	}

	public synchronized List<String> getBlackListUsernames() {
		String me = EMChatManager.getInstance().currentUser;
		return me == null ? new ArrayList<String>() : new ArrayList<String>(blacklistOf(me));
	}

	public synchronized void addUserToBlackList(String userName) {
		String me = EMChatManager.getInstance().currentUser;
		if (me != null && !blacklistOf(me).contains(userName)) {
			blacklistOf(me).add(userName);
		}
	}

	public synchronized void deleteUserFromBlackList(String userName) {
		String me = EMChatManager.getInstance().currentUser;
		if (me != null) {
			blacklistOf(me).remove(userName);
		}
	}

	synchronized List<String> blacklistOf(String owner) {
		List<String> list = blacklists.get(owner);
		if (list == null) {
			list = new ArrayList<String>();
			blacklists.put(owner, list);
		}
		return list;
	}
}
