/*
 * The static player and playing fields are shared by every instance, so starting one clip stops
 * whichever clip was playing. Each view's label is redrawn by show() according to whether it is
 * the current one. Clicks toggle playback through stop() and play(), and the MediaPlayer callbacks
 * end playback on completion or error.
 */
package net.duohuo.magapp.view.voiceplay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.magapp.net.API;

/**
 * Shows a voice clip's seconds; a tap plays it (a url or a local file) with MediaPlayer, another
 * tap stops it. One clip plays at a time.
 */
public class VoicePlayView extends TextView implements View.OnClickListener {

	static MediaPlayer player;
	static VoicePlayView playing;

	String url;
	int time;

	public VoicePlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setOnClickListener(this);
		if (getBackground() == null) {
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0xffe3f3fc);
			bg.setCornerRadius(DhUtil.dip2px(context, 4));
			setBackgroundDrawable(bg);
			int pad = DhUtil.dip2px(context, 8);
			setPadding(pad * 2, pad, pad * 2, pad);
		}
		show();
	}

	public void setVoice(int time, String url) {
		bind(time, API.fixUrl(url));
	}

	public void setFile(File f, int time) {
		bind(time, f.getAbsolutePath());
	}

	void bind(int time, String url) {
		// A recycled row gets another clip: the old one stops.
		if (playing == this && !url.equals(this.url)) {
			stop();
		}
		this.time = time;
		this.url = url;
		show();
	}

	void show() {
		setText((playing == this ? "■ " : "▶ ") + time + "\"");
	}

	@Override
	public void onClick(View v) {
		// Read before stop(), which clears playing. A tap on the playing view then only stops it;
		// a tap on any other view stops the current clip and starts this one.
		boolean wasPlaying = playing == this;
		stop();
		if (!wasPlaying && !TextUtils.isEmpty(url)) {
			play();
		}
	}

	void play() {
		// The view is marked as playing before preparing, so the label switches to ■ at once,
		// although sound starts only after prepareAsync finishes.
		playing = this;
		show();
		final MediaPlayer p = new MediaPlayer();
		player = p;
		try {
			p.setDataSource(url);
			p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Each listener checks mp == player, so callbacks from a player that stop()
					// has released, or that a later play() has replaced, are ignored.
					if (mp == player) {
						mp.start();
					}
				}
			});
			p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp == player) {
						stop();
					}
				}
			});
			p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp == player) {
						stop();
					}
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			p.prepareAsync();
		} catch (Exception e) {
			stop();
		}
	}

	static void stop() {
		if (player != null) {
			try {
				// MediaPlayer.stop throws in states where stopping is not allowed; the exception
				// is ignored so that release still runs.
				player.stop();
			} catch (Exception e) {
			}
			player.release();
			player = null;
		}
		VoicePlayView v = playing;
		// playing is cleared before show() so the old view redraws with ▶.
		playing = null;
		if (v != null) {
			v.show();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (playing == this) {
			stop();
		}
		super.onDetachedFromWindow();
	}
}
