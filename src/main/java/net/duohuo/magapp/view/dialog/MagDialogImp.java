/*
 * Implements the framework's IDialog by routing both toast lengths through one helper and by
 * building uikit dialogs. Each show-dialog method calls show() before returning the dialog, so the
 * caller can dismiss it later. The progress overload without a message forwards to the other one
 * with null.
 */
package net.duohuo.magapp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.uikit.view.dialog.MsgDialog;
import net.duohuo.uikit.view.dialog.UIProgressDialog;

/**
 * The app's IDialog: toasts, the uikit confirm dialog and the uikit progress dialog.
 */
public class MagDialogImp implements IDialog {

	@Override
	public void showToastShort(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_SHORT);
	}

	@Override
	public void showToastLong(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_LONG);
	}

	/** Empty messages show nothing; calls from other threads are posted to the UI thread. */
	void toast(final Context context, final String msg, final int duration) {
		// A null context or a null or empty message returns before any Toast is built, so such
		// calls do nothing.
		if (context == null || TextUtils.isEmpty(msg)) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		};
		// A Toast needs a looper thread, so comparing loopers runs it at once on the UI thread and
		// otherwise posts it to the main looper through a new Handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	@Override
	public Dialog showDialog(Context context, String title, String msg, DialogCallBack callBack) {
		MsgDialog dialog = new MsgDialog(context, title, msg, callBack);
		dialog.show();
		return dialog;
	}

	@Override
	public Dialog showProgressDialog(Context context, String msg) {
		UIProgressDialog dialog = new UIProgressDialog(context, msg);
		dialog.show();
		return dialog;
	}

	@Override
	public Dialog showProgressDialog(Context context) {
		return showProgressDialog(context, null);
	}
}
