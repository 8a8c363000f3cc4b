/*
 * Boots the app through its launcher intent, steps through every screen until `IndexTabActivity`
 * is reached, then writes the home screen to `target` as a PNG image and a text dump. Robolectric
 * does not run activities the app starts, so the loop builds each started activity itself.
 * `@GraphicsMode` NATIVE together with the screen qualifiers gives the views a real size and real
 * drawing for the bitmap.
 */
package net.duohuo.magapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.main.IndexTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): boots the app by its launcher against the server stand-in, follows it to the home screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Each pass taps 立即进入 when shown, otherwise turns the guide pager one page, until the app
		// has queued an activity start. It then builds that activity and repeats.
		while (!(activity instanceof IndexTabActivity)) {
			final Activity current = activity;
			waitFor(() -> {
					View enter = viewWithText(current.getWindow().getDecorView(), "立即进入");
					ViewPager pager = (ViewPager) current.findViewById(R.id.guide_pager);
					if (enter != null) enter.performClick();
					else if (pager != null) pager.setCurrentItem(pager.getCurrentItem() + 1);
					return shadowOf(app).peekNextStartedActivity() != null;
			});
			Intent next = shadowOf(app).getNextStartedActivity();
			System.out.println("started " + next.getComponent().getClassName());
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		final View root = activity.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("海安"));
		// The sleep and the trivial `waitFor` give late work a chance to land before the screen is
		// drawn.
		Thread.sleep(1000);
		waitFor(() -> true);
		new File("target").mkdirs();
		// The bitmap takes the decor view's laid-out size, so the drawing is only meaningful after
		// layout has run.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FileOutputStream txt = new FileOutputStream("target/start-screen.txt");
		// Written as UTF-8 because the screen text is Chinese.
		txt.write(texts(root).getBytes("UTF-8"));
		txt.close();
		System.out.println("home screen: target/start-screen.png, target/start-screen.txt");
	}
}
