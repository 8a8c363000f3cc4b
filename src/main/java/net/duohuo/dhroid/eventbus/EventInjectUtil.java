package net.duohuo.dhroid.eventbus;

/**
 * Hooks for subscriptions that follow a screen's resumed state. Listeners are registered through
 * EventBus.registerListener; no annotation declares them, so there is nothing to bind here.
 */
public class EventInjectUtil {
	public static void inject(Object target) {
	}

	public static void unInject(Object target) {
	}
}
