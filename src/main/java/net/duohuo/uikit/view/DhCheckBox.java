/*
 * In drawn mode, onMeasure asks for 50x30 dp and onDraw paints a rounded track with a white thumb,
 * green and on the right when checked. Once setCheckBg sets a non-zero checked drawable, the
 * drawables replace that drawing, and the view takes its size from its minimum size and the
 * layout.
 */
package net.duohuo.uikit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch: a tap toggles it and tells the listener; setChecked does not. With setCheckBg the two
 * drawables are its background, otherwise it draws a plain rounded switch.
 */
public class DhCheckBox extends View {

	boolean checked = false;
	int checkedRes = 0;
	int uncheckedRes = 0;
	OnCheckChangeListener onCheckChangeListener;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF rect = new RectF();

	public DhCheckBox(Context context) {
		this(context, null);
	}

	public DhCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * Toggles first, so the listener receives the new state; super.performClick then runs any
	 * OnClickListener.
	 */
	@Override
	public boolean performClick() {
		setChecked(!checked);
		if (onCheckChangeListener != null) {
			onCheckChangeListener.onChange(this, checked);
		}
		return super.performClick();
	}

	public void setCheckBg(int checkedRes, int uncheckedRes) {
		this.checkedRes = checkedRes;
		this.uncheckedRes = uncheckedRes;
		// Reapplies the current state so the chosen background shows at once.
		setChecked(checked);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checkedRes != 0) {
			setBackgroundResource(checked ? checkedRes : uncheckedRes);
		}
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
		this.onCheckChangeListener = onCheckChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Without drawables the default size is 50x30 dp; with them only the suggested minimum,
		// usually from the background, counts.
		int w = Math.max(getSuggestedMinimumWidth(), checkedRes == 0 ? (int) (50 * d) : 0);
		int h = Math.max(getSuggestedMinimumHeight(), checkedRes == 0 ? (int) (30 * d) : 0);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checkedRes != 0) {
			return;
		}
		// The track's ends are half circles of radius h/2. At 150x90 px and density 3, r is 45 and
		// the thumb has radius 39, centred at x 45 when off and x 105 when on.
		float w = getWidth(), h = getHeight(), r = h / 2;
		rect.set(0, 0, w, h);
		paint.setColor(checked ? 0xff4cd964 : 0xffdddddd);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xffffffff);
		canvas.drawCircle(checked ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
	}

	public interface OnCheckChangeListener {
		void onChange(View v, boolean checked);
	}
}
