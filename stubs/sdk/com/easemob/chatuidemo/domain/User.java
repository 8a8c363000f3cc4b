// Stand-in for the Easemob demo's contact: user name, nickname and index letter.
package com.easemob.chatuidemo.domain;

public class User {
	private String username;
	private String nick;
	private String header;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
