package net.duohuo.dhroid.ioc;

/**
 * A binding of an implementation class to the type it is asked for by.
 */
public class Instance {
	public enum InstanceScope {
		SCOPE_SINGLETON
	}

	final Class<?> impl;

	Instance(Class<?> impl) {
		this.impl = impl;
	}

	public Instance to(Class<?> type) {
		IocContainer.getShare().bind(type, impl);
		return this;
	}

	/** Ioc keeps one instance per type, so every binding is a singleton. */
	public Instance scope(InstanceScope scope) {
		return this;
	}
}
