// Stand-in for Easemob's SDK entry: the app context; broadcasts start once the app is inited.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();
	Context context;
	boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setAppInited() {
		appInited = true;
	}
}
