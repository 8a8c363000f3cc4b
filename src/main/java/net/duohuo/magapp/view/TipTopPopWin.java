package net.duohuo.magapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * Coach mark: a dark full-screen layer with clear circles or rectangles around the given Points
 * (screen coordinates) and the caller's views on a RelativeLayout laid out from the screen's top
 * left. A tap anywhere closes it.
 */
public class TipTopPopWin extends PopupWindow {

	public static class Point {
		public int x, y, w, h;

		public Point() {
		}

		public Point(View v) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			w = v.getWidth();
			h = v.getHeight();
		}

		/** Grows the box by dw and dh, keeping its centre. */
		public void addwh(int dw, int dh) {
			x -= dw / 2;
			y -= dh / 2;
			w += dw;
			h += dh;
		}
	}

	Layer layer;

	public TipTopPopWin(Activity activity) {
		super(new Layer(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layer = (Layer) getContentView();
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void addViewCirclePoint(Point p) {
		layer.holes.addCircle(p.x + p.w / 2f, p.y + p.h / 2f, Math.max(p.w, p.h) / 2f, Path.Direction.CW);
	}

	public void addViewRectPoint(Point p) {
		layer.holes.addRect(p.x, p.y, p.x + p.w, p.y + p.h, Path.Direction.CW);
	}

	public void addView(View v, RelativeLayout.LayoutParams params) {
		layer.addView(v, params);
	}

	public void show(Activity activity) {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
	}

	static class Layer extends RelativeLayout {
		Path holes = new Path();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int[] origin = new int[2];

		Layer(Context context) {
			super(context);
			holes.setFillType(Path.FillType.INVERSE_WINDING);
			paint.setColor(0xb0000000);
		}

		// The layer may start below the status bar: shift everything from screen to own coordinates.
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			getLocationOnScreen(origin);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(-origin[0]);
				getChildAt(i).offsetTopAndBottom(-origin[1]);
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			canvas.save();
			canvas.translate(-origin[0], -origin[1]);
			canvas.drawPath(holes, paint);
			canvas.restore();
			super.dispatchDraw(canvas);
		}
	}
}
