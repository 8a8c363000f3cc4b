// Stand-in for Umeng push's logger.
package com.umeng.common.message;

public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
