/*
 * Helpers shared by the user tests on top of AppTestBase. They start activities through
 * Robolectric's full lifecycle, type into fields, and read toasts and screen text. They also tap
 * action-sheet rows and confirm dialogs, and write real JPEG files for the picker flows. loginAs
 * signs in from a bare host activity. cacheConfig runs the launcher screen so that the server
 * config gets cached, then empties the intent queue.
 */
package net.duohuo.magapp.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import net.duohuo.magapp.AppTestBase;
import net.duohuo.magapp.activity.login.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public abstract class UserTestBase extends AppTestBase {
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	static <T extends Activity> T start(Class<T> c, Intent it) {
		// setup() takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static Activity loginAs(String name, String pswd) throws Exception {
		Activity host = start(Activity.class, null);
		login(host, name, pswd);
		return host;
	}

	/** Stops the code countdown, which would go on touching the closed screen in later tests. */
	static boolean stopCountdown(Activity a) throws Exception {
		// Looks up "timer" only on the activity's own class, not on its superclasses.
		java.lang.reflect.Field f = a.getClass().getDeclaredField("timer");
		f.setAccessible(true);
		java.util.Timer t = (java.util.Timer) f.get(a);
		if (t != null) t.cancel();
		// Returns whether a timer existed, so waitFor(() -> stopCountdown(x)) keeps waiting until
		// the countdown has begun.
		return t != null;
	}

	/** Taps the row of the shown action sheet. */
	static void sheet(String item) {
		((View) viewWithText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item)
				.getParent()).performClick();
	}

	/** Taps OK on the shown confirm dialog. */
	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(net.duohuo.forums.haianw.R.id.confim).performClick();
	}

	/** The config as the launcher screen caches it. */
	static void cacheConfig() throws Exception {
		Activity w = start(WelcomeActivity.class, null);
		// Waits until the launcher's countdown exists, then stops it, and drains every intent the
		// launcher queued so later next() calls start empty.
		waitFor(() -> stopCountdown(w));
		while (next() != null) ;
	}

	/** A small real picture file. */
	static File picture(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// Encodes a 60×40 bitmap as JPEG at quality 90, so readers of the file get a decodable
		// image.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}
}
