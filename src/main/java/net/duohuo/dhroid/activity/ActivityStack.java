package net.duohuo.dhroid.activity;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, oldest first.
 */
public class ActivityStack {
	private static final ActivityStack instance = new ActivityStack();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityStack getInstanse() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.remove(activity);
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes the activities above the topmost instance of cls (all of them when there is none).
	 */
	public void popUntilActivity(Class<?> cls) {
		while (true) {
			Activity top;
			synchronized (this) {
				if (activities.isEmpty()) {
					return;
				}
				top = activities.get(activities.size() - 1);
				if (cls.isInstance(top)) {
					return;
				}
				activities.remove(top);
			}
			top.finish();
		}
	}

	/**
	 * Closes the app: finishes every activity in the stack and the given one.
	 */
	public void exit(Context context) {
		List<Activity> all;
		synchronized (this) {
			all = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (int i = all.size() - 1; i >= 0; i--) {
			if (!all.get(i).isFinishing()) {
				all.get(i).finish();
			}
		}
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			((Activity) context).finish();
		}
	}
}
