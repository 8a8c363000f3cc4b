/*
 * Runs a Task's doInBackground on a shared daemon pool, then posts to the main thread to dismiss
 * the optional progress dialog and call doInUI(null, 0).
 */
package net.duohuo.dhroid.thread;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;

/**
 * Runs Tasks on worker threads.
 */
public class ThreadWorker {
	/**
	 * A cached pool creates threads as needed, with no bound, and reuses them when idle.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ThreadWorker");
			t.setDaemon(true);
			return t;
		}
	});

	/** With showDialog a progress dialog shows on the task's context until the task is done. */
	public static void execuse(boolean showDialog, final Task task) {
		final Dialog dialog = showDialog ? Ioc.get(IDialog.class).showProgressDialog(task.context,
				"请稍候...") : null;
		pool.execute(new Runnable() {
			public void run() {
				// doInUI runs only when doInBackground returned normally. A RuntimeException is
				// printed and skips doInUI, but the dialog is still dismissed.
				boolean done = false;
				try {
					task.doInBackground();
					done = true;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				final boolean ok = done;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						try {
							if (dialog != null) {
								dialog.dismiss();
							}
						} catch (Exception e) {
						}
						if (ok) {
							task.doInUI(null, 0);
						}
					}
				});
			}
		});
	}
}
