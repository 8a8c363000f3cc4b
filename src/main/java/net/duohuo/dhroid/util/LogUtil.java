/*
 * Debug logging behind a global switch that starts on.
 */
package net.duohuo.dhroid.util;

import android.util.Log;

public class LogUtil {
	private static boolean logable = true;

	public static void setLogable(boolean logable) {
		LogUtil.logable = logable;
	}

	public static void d(String tag, String msg) {
		if (logable) {
			Log.d(tag, msg);
		}
	}
}
