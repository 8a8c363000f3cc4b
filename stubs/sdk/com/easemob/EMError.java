// Stand-in for Easemob's error codes.
package com.easemob;

public class EMError {
	public static final int INVALID_PASSWORD_USERNAME = -1005;
	public static final int CONNECTION_CONFLICT = -1014;
	public static final int USER_REMOVED = -1023;
}
