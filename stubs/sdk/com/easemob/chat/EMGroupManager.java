// Stand-in for Easemob's group service: the app has no group chats, so there are none to load.
package com.easemob.chat;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void loadAllGroups() {
	}

	public void getGroupsFromServer() {
	}
}
