// Stand-in for Easemob's chat message (text only).
package com.easemob.chat;

public class EMMessage {
	private static long seq;
	private final String msgId;
	private final String from;
	private final String to;
	private final String text;
	private final long msgTime = System.currentTimeMillis();
	public boolean isAcked;

	EMMessage(String from, String to, String text) {
		synchronized (EMMessage.class) {
			msgId = msgTime + "-" + (++seq);
		}
		this.from = from;
		this.to = to;
		this.text = text;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getText() {
		return text;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
