// Stand-in for the Easemob demo's Application: starts the chat SDK, holds the chat user.
package com.easemob.chatuidemo;

import android.app.Application;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.domain.User;

import java.util.Map;

public class ChatApplication extends Application {
	private static ChatApplication instance;
	private String userName;
	private String password;
	private Map<String, User> contactList;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		EMChat.getInstance().init(this);
	}

	public static ChatApplication getInstance() {
		return instance;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	public void logout(EMCallBack callBack) {
		EMChatManager.getInstance().logout(callBack);
		password = null;
		contactList = null;
	}
}
