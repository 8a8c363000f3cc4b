/*
 * Caches the display size in static fields and shows or hides the soft keyboard for a view. init
 * stores the size from an activity's display. The getters read the application resources instead
 * while no positive value has been stored. Once set, a value is not read again unless init runs
 * again.
 */
package net.duohuo.uikit.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.duohuo.dhroid.ioc.Ioc;

public class IUtil {

	static int displayWidth;
	static int displayHeight;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
	}

	public static int getDisplayWidth() {
		if (displayWidth <= 0) {
			displayWidth = Ioc.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		}
		return displayWidth;
	}

	public static int getDisplayHeight() {
		if (displayHeight <= 0) {
			displayHeight = Ioc.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		}
		return displayHeight;
	}

	public static void hidenSoftInput(View view) {
		// Hiding works through the view's window token, so the view must be attached to a window.
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftInput(View view) {
		// Focus comes first because the input method shows for the focused view; SHOW_IMPLICIT
		// marks the request as not made by the user.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
