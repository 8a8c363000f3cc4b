package net.duohuo.dhroid.net;

import android.content.Context;

/**
 * Sees every response DhNet delivers, on the UI thread, before the task's own doInUI.
 * The application binds its subclass in Ioc.
 */
public class GlobalHandler {
	public void doInUI(Context context, Response response, Integer transfer) {
	}
}
