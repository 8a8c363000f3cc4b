package net.duohuo.dhroid.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's toasts and dialogs. Returned dialogs are already showing.
 */
public interface IDialog {
	void showToastShort(Context context, String msg);

	void showToastLong(Context context, String msg);

	/** A confirm dialog; the callback gets DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	Dialog showDialog(Context context, String title, String msg, DialogCallBack callBack);

	Dialog showProgressDialog(Context context, String msg);

	Dialog showProgressDialog(Context context);
}
