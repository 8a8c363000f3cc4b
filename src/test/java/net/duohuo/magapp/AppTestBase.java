package net.duohuo.magapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import forumserver.ForumServer;

import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.AppMakeActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.net.UserLoginApi;
import net.duohuo.magapp.view.PicUploadLayout;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the forum stand-in for each test; the app reaches it through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer().start();
	}

	/** Stops the server once the app's background tasks are done, so that none answers into the next test. */
	@After
	public void stopServer() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (busy() && System.currentTimeMillis() < end) Thread.sleep(20);
		server.stop();
	}

	/**
	 * A one-off background task or a request is running (CircleRunView's animation loop runs until stopped, so it
	 * doesn't count).
	 */
	static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			String stack = java.util.Arrays.toString(t.getValue()), name = t.getKey().getName();
			if (name.equals("ThreadWorker") && stack.contains("doInBackground") && !stack.contains("CircleRunView")) return true;
			if (name.equals("DhNet") && stack.contains("net.duohuo.dhroid.net.DhNet")) return true;
		}
		return false;
	}

	/** Logs in through the app's own UserLoginApi, as LoginActivity does, and waits for its success callback. */
	public static void login(Activity activity, String name, String pswd) throws Exception {
		final boolean[] ok = new boolean[1];
		new UserLoginApi(activity).login(name, pswd, () -> ok[0] = true);
		waitFor(() -> ok[0]);
	}

	/** Runs the main looper's tasks one at a time until a picture on the screen's upload grid is still uploading. */
	public static void untilUploading(Activity a) throws Exception {
		PicUploadLayout pics = (PicUploadLayout) a.findViewById(R.id.picuploadlayout);
		long end = System.currentTimeMillis() + 20000;
		while (pics.checkPicUpload()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Runs the main looper until the condition holds, for at most twenty seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** The Intent of the next activity a screen started, or null. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Builds the activity that the intent names, as the system starts it. */
	public static Activity open(Intent it) throws Exception {
		return Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
	}

	/**
	 * Sets rows of the style editor (D2), given as label and value pairs, saves, and builds the home
	 * screen that the editor restarts.
	 */
	public static ActivityController<IndexTabActivity> styled(String... rows) throws Exception {
		Activity m = Robolectric.buildActivity(AppMakeActivity.class).setup().get();
		for (int i = 0; i < rows.length; i += 2) {
			ViewGroup row = (ViewGroup) viewWithText(m.findViewById(R.id.fields), rows[i]).getParent();
			for (int v = 1; v < Integer.parseInt(rows[i + 1]); v++) row.getChildAt(3).performClick();
		}
		m.findViewById(R.id.ok).performClick();
		return Robolectric.buildActivity(IndexTabActivity.class, next()).setup();
	}

	/** The tab page that the home screen shows. */
	public static Fragment page(FragmentActivity home) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f.isVisible() && f.getId() == R.id.content_frame) return f;
		}
		return null;
	}

	/** Taps tab i of the home screen and returns the page it shows. */
	public static Fragment openTab(FragmentActivity home, int i) {
		((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return page(home);
	}

	/** The popup window shown last. */
	public static PopupWindow pop() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The nearest clickable view holding the text. */
	public static View up(View root, String text) {
		View v = viewWithText(root, text);
		while (!v.isClickable()) v = (View) v.getParent();
		return v;
	}

	/** Taps the nearest clickable view holding the text. */
	public static void tap(View root, String text) {
		up(root, text).performClick();
	}

	/** Runs the main looper until the list shows the text. */
	public static void waitText(ListView l, String text) throws Exception {
		waitFor(() -> {
			shadowOf(l).populateItems();
			return texts(l).contains(text);
		});
	}

	/** The list row holding the text. */
	public static View row(ListView list, String text) {
		shadowOf(list).populateItems();
		View v = viewWithText(list, text);
		while (v.getParent() != list) v = (View) v.getParent();
		return v;
	}

	/** The first shown view under v whose text is the given one, or null. */
	public static View viewWithText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Every shown text under the view, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
