package net.duohuo.dhroid.eventbus;

/**
 * A fired event.
 */
public class Event {
	public final String name;

	public Event(String name) {
		this.name = name;
	}
}
