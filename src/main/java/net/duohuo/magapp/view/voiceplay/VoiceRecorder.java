package net.duohuo.magapp.view.voiceplay;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;

/**
 * One voice clip recorded with MediaRecorder into the cache directory (AAC in an .m4a file).
 */
class VoiceRecorder {

	MediaRecorder recorder;
	File file;
	long startTime;

	boolean start(Context context) {
		file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			release();
			file.delete();
			Toast.makeText(context, "无法录音,请检查录音权限", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	boolean isRecording() {
		return recorder != null;
	}

	int seconds() {
		return recorder == null ? 0 : (int) ((System.currentTimeMillis() - startTime + 500) / 1000);
	}

	/** Ends the clip and returns its whole seconds; under one second it is dropped and 0 returned. */
	int stop() {
		int time = seconds();
		release();
		if (time < 1) {
			file.delete();
		}
		return time;
	}

	void cancel() {
		release();
		if (file != null) {
			file.delete();
		}
	}

	void release() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
		}
	}
}
