/*
 * Every method forwards to IocContainer.getShare(). bind only records the implementation class,
 * and Instance.to then registers it under the type it is asked for by.
 */
package net.duohuo.dhroid.ioc;

import android.app.Application;
import android.content.Context;

/**
 * Static access to the shared IocContainer.
 */
public class Ioc {
	public static void initApplication(Application application) {
		IocContainer.getShare().init(application);
	}

	public static Context getApplicationContext() {
		return IocContainer.getShare().getApplicationContext();
	}

	public static <T> T get(Class<T> cls) {
		return IocContainer.getShare().get(cls);
	}

	public static Instance bind(Class<?> impl) {
		return new Instance(impl);
	}
}
