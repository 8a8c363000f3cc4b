/*
 * A plain bean for one saved account: public fields with matching getters and setters. The account
 * switcher reads faceurl and nickname to show the row, and userid to mark the current account. To
 * log in again it uses the account (or the nickname when account is empty) together with pswd.
 */
package net.duohuo.magapp.db;

/**
 * An account that has logged in on this device (DhDB row), for the account switch.
 */
public class MagUser {
	public String userid;
	public String account;
	public String nickname;
	/**
	 * Sent unchanged to UserLoginApi.login when the user switches to this account.
	 */
	public String pswd;
	public String token;
	public String faceurl;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPswd() {
		return pswd;
	}

	public void setPswd(String pswd) {
		this.pswd = pswd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}
}
