package net.duohuo.dhroid.eventbus;

/**
 * Receives events on the UI thread.
 */
public class OnEventListener {
	public Boolean doInUI(Event event) {
		return true;
	}
}
