package net.duohuo.dhroid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {
	/** Decodes the file, downsampled by powers of two to fit maxW x maxH; null if unreadable. */
	public static Bitmap getLocalImage(File file, int maxW, int maxH) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/** Writes the bitmap to out as a JPEG of that quality. */
	public static boolean compressImage(Bitmap bitmap, File out, int quality) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(out);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
		} catch (IOException e) {
			LogUtil.d("PhotoUtil", e.toString());
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The image at path, decoded to fit w x h and saved as a JPEG of that quality beside it
	 * ("&lt;path&gt;temp.jpg"); the original file when it cannot be decoded.
	 */
	public static File onPhotoZoom(String path, int w, int h, int quality) {
		File src = new File(path);
		Bitmap bitmap = getLocalImage(src, w, h);
		if (bitmap == null) {
			return src;
		}
		File out = new File(path + "temp.jpg");
		return compressImage(bitmap, out, quality) ? out : src;
	}
}
