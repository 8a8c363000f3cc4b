/*
 * Helpers for pictures and text fields. They read the EXIF rotation of a picture file, rotate a
 * bitmap by that angle, and add an input filter that strips surrogate characters from an EditText.
 */
package net.duohuo.uikit.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class KitUtil {

	public static void hidenSoftInput(EditText editText) {
		IUtil.hidenSoftInput(editText);
	}

	/**
	 * The rotation in degrees that the EXIF orientation of the picture asks for (0 when none).
	 */
	public static int getExifOrientation(String path) {
		// Any failure to read the file, and any orientation other than the three plain rotations
		// (mirrored ones too), gives 0.
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (o == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Angle 0 or a null bitmap returns the same object; otherwise a new filtered bitmap. A 400x300
	 * bitmap rotated by 90 becomes 300x400.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (angle == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Drops emoji and other characters outside the basic plane, which the server cannot store.
	 */
	public static void addFilter(EditText editText) {
		// Appends to the existing filters, so earlier ones such as a length limit keep working.
		InputFilter[] old = editText.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Stays null until the first surrogate; returning null tells the EditText to keep
				// the typed text unchanged.
				StringBuilder sb = null;
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					// Both halves of a surrogate pair are dropped: typing "a", an emoji and "b"
					// gives "ab".
					if (Character.isSurrogate(c)) {
						if (sb == null) {
							sb = new StringBuilder(source.subSequence(start, i));
						}
					} else if (sb != null) {
						sb.append(c);
					}
				}
				return sb;
			}
		};
		editText.setFilters(filters);
	}
}
