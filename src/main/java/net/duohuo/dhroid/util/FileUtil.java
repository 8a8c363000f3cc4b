package net.duohuo.dhroid.util;

import android.content.Context;

import java.io.File;

import net.duohuo.dhroid.ioc.Ioc;

public class FileUtil {
	/** A writable directory for temporary files: the app's external cache, else its internal one. */
	public static File getCacheDir() {
		Context context = Ioc.getApplicationContext();
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}
}
