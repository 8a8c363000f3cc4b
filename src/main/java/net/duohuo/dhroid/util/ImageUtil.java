/*
 * Bitmap helpers for scaling to a fixed size and rounding corners.
 */
package net.duohuo.dhroid.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtil {
	/** The bitmap scaled to exactly w x h. */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/** A copy with corners rounded by radius pixels. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps an alpha channel, so the cut corners stay transparent.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN draws the source only where the rounded rectangle already put pixels, so the
		// image takes that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return out;
	}
}
