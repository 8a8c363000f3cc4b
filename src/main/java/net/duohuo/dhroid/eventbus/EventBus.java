/*
 * Keeps a two-level map from event name to tag to listener, guarded by the instance lock.
 * fireEvent copies the listeners under the lock and calls them outside it. It calls them directly
 * when already on the main thread, and otherwise posts them through a Handler on the main looper.
 */
package net.duohuo.dhroid.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners keyed by event name and tag; registering the same pair again replaces the listener.
 */
public class EventBus {
	private final Map<String, Map<String, OnEventListener>> listeners = new HashMap<String, Map<String, OnEventListener>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public synchronized void registerListener(String event, String tag, OnEventListener listener) {
		Map<String, OnEventListener> byTag = listeners.get(event);
		if (byTag == null) {
			// Linked, so listeners are called in the order their tags were first registered.
			byTag = new LinkedHashMap<String, OnEventListener>();
			listeners.put(event, byTag);
		}
		byTag.put(tag, listener);
	}

	public synchronized void unregisterListener(String event, String tag) {
		Map<String, OnEventListener> byTag = listeners.get(event);
		if (byTag != null) {
			byTag.remove(tag);
		}
	}

	/**
	 * Calls every listener of the event on the UI thread.
	 */
	public void fireEvent(String event) {
		final Event e = new Event(event);
		final List<OnEventListener> targets;
		synchronized (this) {
			Map<String, OnEventListener> byTag = listeners.get(event);
			if (byTag == null) {
				return;
			}
			// The copy lets listeners register or unregister during delivery. A listener removed
			// after the copy still receives this event.
			targets = new ArrayList<OnEventListener>(byTag.values());
		}
		Runnable run = new Runnable() {
			public void run() {
				for (OnEventListener l : targets) {
					// The Boolean that doInUI returns is ignored.
					l.doInUI(e);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			handler.post(run);
		}
	}
}
