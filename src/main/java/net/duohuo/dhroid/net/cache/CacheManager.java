/*
 * Stores and reads response bodies as UTF-8 files under dhcache in the app's files dir, one file
 * per request path and parameter set. Both get and creata are synchronized on the instance. Writes
 * go to a .tmp file first, which is then renamed over the target. A missing or unreadable file
 * reads as null.
 */
package net.duohuo.dhroid.net.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * Response bodies kept as files in the app's files dir, keyed by URL and parameters.
 */
public class CacheManager {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public synchronized String get(String key, Map<String, Object> params) {
		File file = file(key, params);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), UTF8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void creata(String key, Map<String, Object> params, String value) {
		File file = file(key, params);
		try {
			// A null value deletes the entry instead of storing it.
			if (value == null) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
				File tmp = new File(file.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(value.getBytes(UTF8));
				} finally {
					out.close();
				}
				tmp.renameTo(file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File file(String key, Map<String, Object> params) {
		// The scheme and host are left out: the app names its one server by several hosts.
		StringBuilder sb = new StringBuilder(key.replaceFirst("^[a-zA-Z]+://[^/]*", ""));
		if (params != null) {
			for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
				sb.append('\n').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF8));
			// %032x pads the digest to 32 hex digits. If MD5 is unavailable, the string's hash
			// code in hex is used instead.
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			name = Integer.toHexString(sb.toString().hashCode());
		}
		return new File(new File(Ioc.getApplicationContext().getFilesDir(), "dhcache"), name);
	}
}
