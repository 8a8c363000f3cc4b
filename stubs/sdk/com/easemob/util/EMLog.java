// Stand-in for Easemob's logger.
package com.easemob.util;

import android.util.Log;

public class EMLog {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
