package net.duohuo.dhroid.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Work for ThreadWorker: doInBackground on a worker thread; transfer hands values to doInUI on
 * the UI thread, and doInUI runs once more with what == 0 when doInBackground has returned.
 */
public abstract class Task {
	Context context;

	public Task(Context context) {
		this.context = context;
	}

	public void doInBackground() {
	}

	public abstract void doInUI(Object obj, Integer what);

	public void transfer(final Object obj, final Integer what) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				doInUI(obj, what);
			}
		});
	}
}
