// Stand-in for Easemob's chat options: the stand-in makes no sound or vibration, so they change nothing.
package com.easemob.chat;

public class EMChatOptions {
	public void setNoticeBySound(boolean noticeBySound) {
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
	}
}
