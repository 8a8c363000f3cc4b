/*
 * get first checks the instance cache. If there is no cached instance, it follows a binding, asks
 * the Application for the system service of an android.* type, or builds a concrete class through
 * make. Any non-null result is cached under the requested type. make fills the new object's
 * @Inject fields through InjectUtil, which calls get again, so dependencies are created on demand.
 * The cache and the bindings change only under the container's lock.
 */
package net.duohuo.dhroid.ioc;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.FieldsInjectable;
import net.duohuo.dhroid.util.Perference;

/**
 * Holds one instance per type: bound implementations, Android system services, and any other
 * concrete class, made on first request with its @Inject fields filled.
 */
public class IocContainer {
	private static final IocContainer share = new IocContainer();
	private Application application;
	private final Map<Class<?>, Class<?>> binds = new HashMap<Class<?>, Class<?>>();
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public static IocContainer getShare() {
		return share;
	}

	synchronized void init(Application application) {
		// A different Application drops every cached instance, while the bindings are kept.
		if (this.application != application) {
			instances.clear();
		}
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	public Context getApplicationContext() {
		return application;
	}

	synchronized void bind(Class<?> type, Class<?> impl) {
		binds.put(type, impl);
		// Dropping the cached instance makes the next get follow the new binding. Example: after
		// bind(A, B), get(A) calls get(B) and caches the result under both A and B.
		instances.remove(type);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Class<T> cls) {
		Object o = instances.get(cls);
		if (o != null) {
			return (T) o;
		}
		Class<?> impl = binds.get(cls);
		// A class bound to itself is built directly, because following that binding would recurse
		// forever.
		if (impl != null && impl != cls) {
			o = get(impl);
		} else if (cls.getName().startsWith("android.") && application != null) {
			// A null result for an unknown service is returned but not cached.
			o = application.getSystemService(cls);
		} else if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
			o = make(cls);
		}
		if (o != null) {
			instances.put(cls, o);
		}
		return (T) o;
	}

	private Object make(Class<?> cls) {
		Object o;
		try {
			Constructor<?> c;
			try {
				c = cls.getDeclaredConstructor();
				c.setAccessible(true);
				o = c.newInstance();
			} catch (NoSuchMethodException e) {
				// A class without a no-argument constructor must have one that takes a Context,
				// and it receives the Application.
				c = cls.getDeclaredConstructor(Context.class);
				c.setAccessible(true);
				o = c.newInstance(application);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Ioc cannot make " + cls.getName(), e);
		}
		// Stored before its fields are filled, so objects that refer to each other get one instance.
		instances.put(cls, o);
		if (o instanceof Perference) {
			((Perference) o).load();
		}
		InjectUtil.inject(o);
		if (o instanceof FieldsInjectable) {
			((FieldsInjectable) o).injected();
		}
		return o;
	}
}
