/*
 * Builds its white panel in code. start() opens the recorder and schedules tick every 500 ms to
 * show the elapsed seconds. "完成" or reaching 60 seconds goes to finish, which stops the clip and
 * reports it; any other dismissal runs the dismiss listener, which discards the clip. The caller
 * shows the window and then calls start(); a failed start dismisses it again.
 */
package net.duohuo.magapp.view.voiceplay;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.duohuo.dhroid.util.DhUtil;

/**
 * Bottom panel that records a voice clip from start() until "完成" (or 60 seconds) and hands the
 * file and its seconds to the callback. "取消", back or a tap outside drops the clip.
 */
public class RecordPopWindow extends PopupWindow {

	public interface RecordCallback {
		void callback(File f, int time);
	}

	static final int MAX_SECONDS = 60;

	Activity activity;
	RecordCallback recordCallback;
	VoiceRecorder recorder = new VoiceRecorder();
	TextView timeV;
	Handler handler = new Handler();

	Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!recorder.isRecording()) {
				return;
			}
			int time = recorder.seconds();
			timeV.setText(time + "\"");
			if (time >= MAX_SECONDS) {
				finish();
			} else {
				handler.postDelayed(this, 500);
			}
		}
	};

	public RecordPopWindow(Activity activity, RecordCallback recordCallback) {
		super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.activity = activity;
		this.recordCallback = recordCallback;
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		int pad = DhUtil.dip2px(activity, 16);
		LinearLayout root = (LinearLayout) getContentView();
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(0xffffffff);
		root.setPadding(pad, pad, pad, pad);
		root.addView(text("正在录音,最长" + MAX_SECONDS + "秒", 14, 0xff999999));
		timeV = text("0\"", 36, 0xff333333);
		root.addView(timeV);
		LinearLayout buttons = new LinearLayout(activity);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button row spans the panel's width.
		root.addView(buttons, -1, -2);
		TextView cancelV = text("取消", 16, 0xff666666);
		cancelV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Zero width with weight 1 on both labels splits the row into equal halves.
		buttons.addView(cancelV, new LinearLayout.LayoutParams(0, -2, 1));
		TextView doneV = text("完成", 16, 0xff1fb0f7);
		doneV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttons.addView(doneV, new LinearLayout.LayoutParams(0, -2, 1));
		// Every dismissal passes through here. If the recorder is still running (after "取消", back
		// or a tap outside), the clip is cancelled and its file deleted. After finish() the
		// recorder has already stopped, so the file survives.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				handler.removeCallbacks(tick);
				if (recorder.isRecording()) {
					recorder.cancel();
				}
			}
		});
	}

	TextView text(String s, int sp, int color) {
		TextView v = new TextView(activity);
		v.setText(s);
		v.setTextSize(sp);
		v.setTextColor(color);
		v.setGravity(Gravity.CENTER);
		int pad = DhUtil.dip2px(activity, 8);
		v.setPadding(pad, pad, pad, pad);
		return v;
	}

	public void start() {
		if (recorder.start(activity)) {
			handler.post(tick);
		} else {
			dismiss();
		}
	}

	void finish() {
		handler.removeCallbacks(tick);
		// Stopping before dismiss() matters: otherwise the dismiss listener would see a running
		// recorder and delete the file before it reaches the callback.
		int time = recorder.isRecording() ? recorder.stop() : 0;
		dismiss();
		// A time of zero covers both a clip under one second, whose file stop() has already
		// deleted, and a recorder that was not running.
		if (time < 1) {
			Toast.makeText(activity, "录音时间太短", Toast.LENGTH_SHORT).show();
		} else {
			recordCallback.callback(recorder.file, time);
		}
	}
}
