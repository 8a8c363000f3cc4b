/*
 * Reads the source path from the intent, decodes and EXIF-rotates the picture, and shows it in a
 * CropView with a bottom bar of two buttons. CropView keeps one Matrix from bitmap to view
 * coordinates: onSizeChanged sets the starting placement, drags and pinches post changes to it,
 * and fit() pulls it back so the picture covers the square frame. crop() maps the frame back
 * through the inverse matrix. save() compresses that crop to the target path and closes the
 * activity whether or not this succeeded.
 */
package net.duohuo.uikit.picpick;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.duohuo.dhroid.util.PhotoUtil;
import net.duohuo.uikit.util.KitUtil;

import java.io.File;

/**
 * Crops a square out of the picture "file" (drag and pinch to place it) and saves it as JPEG to
 * "topath" at quality "compress".
 */
public class ImageZoomActivity extends Activity {

	CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("file");
		Bitmap bitmap = null;
		try {
			// The decode gets bounds of 1000 by 1000 through PhotoUtil. Any Throwable here, such
			// as from a null path or running out of memory, leaves bitmap null.
			bitmap = PhotoUtil.getLocalImage(new File(path), 1000, 1000);
			bitmap = KitUtil.rotaingImageView(KitUtil.getExifOrientation(path), bitmap);
		} catch (Throwable e) {
		}
		if (bitmap == null) {
			Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff000000);
		cropView = new CropView(this, bitmap);
		root.addView(cropView);
		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(0x99000000);
		// The bar is laid over the bottom of the crop view inside the FrameLayout, not placed
		// beside it.
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		addButton(bar, "取消").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addButton(bar, "确定").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		setContentView(root);
	}

	TextView addButton(LinearLayout bar, String text) {
		TextView button = new TextView(this);
		button.setText(text);
		button.setTextColor(0xffffffff);
		button.setTextSize(17);
		button.setGravity(Gravity.CENTER);
		// 14 dp, converted to pixels using the screen density.
		int pad = (int) (14 * getResources().getDisplayMetrics().density);
		button.setPadding(pad, pad, pad, pad);
		// Zero width with weight 1 gives each button an equal share of the bar.
		bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	void save() {
		boolean ok = false;
		try {
			// Quality defaults to 80 when the intent has no "compress" extra. Any failure,
			// including a missing "topath", leaves ok false.
			ok = PhotoUtil.compressImage(cropView.crop(), new File(getIntent().getStringExtra("topath")), getIntent().getIntExtra("compress", 80));
		} catch (Throwable e) {
		}
		if (ok) {
			// The request intent is returned as the result data. On failure no result is set, so
			// the caller gets RESULT_CANCELED.
			setResult(RESULT_OK, getIntent());
		} else {
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/**
	 * Shows the picture under a square frame; the picture always covers the frame.
	 */
	static class CropView extends View {
		Bitmap bitmap;
		Matrix matrix = new Matrix();
		RectF frame = new RectF();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ScaleGestureDetector scaleDetector;
		float lastX, lastY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					fit();
					return true;
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The frame is a centred square whose side is 90% of the shorter view side, and the
			// bitmap is scaled so its shorter side equals that side. For example, with a 1080x1920
			// view and a 1000x750 bitmap, the side is 972, the frame spans 54..1026 by 474..1446,
			// the scale is 1.296, and the 1296x972 picture is moved by -108 and 474. Any later
			// resize resets the user's placement.
			float side = Math.min(w, h) * 0.9f;
			frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
			float scale = side / Math.min(bitmap.getWidth(), bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
		}

		/** Keeps the picture at least as large as the frame and covering it. */
		void fit() {
			RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(r);
			float min = Math.min(r.width(), r.height());
			// Only a pinch can make the picture smaller than the frame. Scaling about the frame
			// centre brings the shorter side back to the frame width, and the bounds are then
			// mapped again.
			if (min < frame.width()) {
				float s = frame.width() / min;
				matrix.postScale(s, s, frame.centerX(), frame.centerY());
				r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				matrix.mapRect(r);
			}
			// Once the picture is at least frame-sized, at most one edge per axis can lie inside
			// the frame, and the shift moves that edge onto the frame's edge: a left edge at 80
			// with the frame's left at 54 gives dx -26.
			float dx = r.left > frame.left ? frame.left - r.left : (r.right < frame.right ? frame.right - r.right : 0);
			float dy = r.top > frame.top ? frame.top - r.top : (r.bottom < frame.bottom ? frame.bottom - r.bottom : 0);
			matrix.postTranslate(dx, dy);
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			scaleDetector.onTouchEvent(ev);
			int action = ev.getActionMasked();
			// Resetting the last point whenever a finger goes down or up keeps the next move from
			// jumping. When the first pointer lifts, index 1 is the one that stays.
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) {
				int keep = action == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
				lastX = ev.getX(keep);
				lastY = ev.getY(keep);
			} else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
				matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
				lastX = ev.getX();
				lastY = ev.getY();
				fit();
			}
			// Returning true keeps the whole gesture coming to this view.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, matrix, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four rectangles darken the areas above, below, left and right of the frame, leaving
			// the frame clear under its white outline.
			canvas.drawRect(0, 0, getWidth(), frame.top, paint);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(2);
			canvas.drawRect(frame, paint);
		}

		/** The part of the picture inside the frame. */
		Bitmap crop() {
			// If the view was never laid out the frame is empty, so a frame is computed as if the
			// view were the size of the bitmap.
			if (frame.isEmpty()) {
				onSizeChanged(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
			}
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			RectF r = new RectF(frame);
			inverse.mapRect(r);
			// With the example above left untouched, the frame maps back to 125..875 by 0..750, a
			// 750-pixel square. Rounded edges are clamped to the bitmap, and each side is at least
			// one pixel.
			Rect src = new Rect(Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
					Math.min(bitmap.getWidth(), Math.round(r.right)), Math.min(bitmap.getHeight(), Math.round(r.bottom)));
			return Bitmap.createBitmap(bitmap, src.left, src.top, Math.max(1, src.width()), Math.max(1, src.height()));
		}
	}
}
