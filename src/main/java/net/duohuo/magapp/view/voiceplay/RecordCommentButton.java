/*
 * Drives a VoiceRecorder from touch events: a down starts it and posts tick, which refreshes the
 * label every 200 ms. Up, cancel and detaching all end in finish, which restores the idle label
 * and then either drops the clip or stops it and reports it. The cancel flag comes from the
 * finger's position and is read by both tick and the up handler.
 */
package net.duohuo.magapp.view.voiceplay;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.duohuo.dhroid.util.DhUtil;

/**
 * Press and hold to record a voice comment, release to hand the file and its seconds to the
 * callback. Sliding up off the button before releasing drops the clip; 60 seconds end it.
 */
public class RecordCommentButton extends TextView {

	public interface OnRecordCallBack {
		void onRecord(File file, int time);
	}

	static final int MAX_SECONDS = 60;

	OnRecordCallBack onRecordCallBack;
	VoiceRecorder recorder = new VoiceRecorder();
	CharSequence idleText;
	boolean cancel;

	/**
	 * seconds() rounds to the nearest second, so from 59.5 s the label reads 60 and the clip is
	 * kept, just as on a release.
	 */
	Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!recorder.isRecording()) {
				return;
			}
			int time = recorder.seconds();
			setText((cancel ? "松开手指,取消发送 " : "松开 结束 ") + time + "\"");
			if (time >= MAX_SECONDS) {
				finish(false);
			} else {
				postDelayed(this, 200);
			}
		}
	};

	public RecordCommentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		if (TextUtils.isEmpty(getText())) {
			setText("按住 说话");
		}
		idleText = getText();
	}

	public void setOnRecordCallBack(OnRecordCallBack onRecordCallBack) {
		this.onRecordCallBack = onRecordCallBack;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cancel = false;
			if (recorder.start(getContext())) {
				setPressed(true);
				post(tick);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// getY is relative to the button, so the finger must be more than 50 dp above its top
			// edge to cancel; moving back down clears the flag.
			cancel = event.getY() < -DhUtil.dip2px(getContext(), 50);
			break;
		case MotionEvent.ACTION_UP:
			finish(cancel);
			break;
		case MotionEvent.ACTION_CANCEL:
			finish(true);
			break;
		}
		return true;
	}

	void finish(boolean drop) {
		removeCallbacks(tick);
		setPressed(false);
		setText(idleText);
		if (!recorder.isRecording()) {
			return;
		}
		if (drop) {
			recorder.cancel();
			return;
		}
		int time = recorder.stop();
		// stop() has already deleted a clip that rounds to 0 seconds: 400 ms gives 0 and this
		// toast, while 700 ms gives 1 and reaches the callback.
		if (time < 1) {
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
		} else if (onRecordCallBack != null) {
			onRecordCallBack.onRecord(recorder.file, time);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		finish(true);
		super.onDetachedFromWindow();
	}
}
