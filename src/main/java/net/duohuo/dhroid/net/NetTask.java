package net.duohuo.dhroid.net;

import android.content.Context;

/**
 * Callbacks of one DhNet request: doInBackground on the worker, then doInUI on the UI thread,
 * or onErray instead of doInUI when the request failed.
 */
public abstract class NetTask {
	Context context;

	public NetTask(Context context) {
		this.context = context;
	}

	public void doInBackground(Response response) {
	}

	public abstract void doInUI(Response response, Integer transfer);

	public void onErray(Response response) {
	}
}
