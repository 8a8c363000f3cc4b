/*
 * inject makes two passes over the non-static fields of the target's class and its superclasses.
 * The first pass fills @Inject fields from Ioc and, for an activity, @InjectExtra fields from its
 * intent. The second pass resolves @InjectView fields, recursing so that a view named in inView is
 * resolved before the views looked up inside it. A view field can also get click and item-click
 * listeners that call a method of the target, found by name through reflection. unInjectView nulls
 * the view fields so that a later inject can look them up again.
 */
package net.duohuo.dhroid.ioc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.LogUtil;

import org.json.JSONObject;

/**
 * Fills the annotated fields of an activity, a support fragment, a view or a plain object, over
 * its whole class hierarchy. Running it again is harmless.
 */
public class InjectUtil {

	public static void inject(Object target) {
		// Collected once and shared by both passes and by the inView lookups.
		List<Field> fields = fields(target.getClass());
		for (Field f : fields) {
			try {
				if (f.isAnnotationPresent(Inject.class)) {
					f.set(target, Ioc.get(f.getType()));
				} else if (f.isAnnotationPresent(InjectExtra.class) && target instanceof Activity) {
					injectExtra(((Activity) target).getIntent(), target, f);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Fields already resolved in this pass. A parent view shared by several inView fields is
		// looked up once, and a cycle of inView names ends at the field's current value.
		Set<Field> done = new HashSet<Field>();
		for (Field f : fields) {
			if (f.isAnnotationPresent(InjectView.class)) {
				injectView(target, f, fields, done);
			}
		}
	}

	/**
	 * Clears the view fields, so the next inject takes the views of a new layout.
	 */
	public static void unInjectView(Object target) {
		for (Field f : fields(target.getClass())) {
			if (f.isAnnotationPresent(InjectView.class)) {
				try {
					f.set(target, null);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		// Subclass fields come first, so field() finds a subclass's field before a superclass
		// field of the same name.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static void injectExtra(Intent intent, Object target, Field f) throws IllegalAccessException {
		InjectExtra extra = f.getAnnotation(InjectExtra.class);
		Bundle extras = intent == null ? null : intent.getExtras();
		Object value = extras == null ? null : extras.get(extra.name());
		Object v = null;
		try {
			// An extra that fails to convert is logged and treated as absent, so def can still
			// apply.
			v = value == null ? null : convert(value, f.getType());
		} catch (Exception e) {
			LogUtil.d("InjectUtil", "extra " + extra.name() + ": " + e);
		}
		// Example: with no extra and def "5" on an int field, the field gets 5. A def that cannot
		// be converted throws rather than being skipped.
		if (v == null && extra.def().length() > 0) {
			try {
				v = convert(extra.def(), f.getType());
			} catch (Exception e) {
				throw new IllegalStateException("bad def of extra " + extra.name(), e);
			}
		}
		// With neither an extra nor a usable def, the field keeps its declared initial value.
		if (v != null) {
			f.set(target, v);
		}
	}

	private static Object convert(Object value, Class<?> type) throws Exception {
		// For primitive field types isInstance is false, so a boxed value goes on to the Number
		// branches below.
		if (type.isInstance(value)) {
			return value;
		}
		String s = value.toString().trim();
		if (type == String.class || type == CharSequence.class) {
			return value.toString();
		} else if (type == Integer.class || type == int.class) {
			// Example: the string extra "42" gives Integer.valueOf("42"), which is 42. A Long of
			// 42 gives intValue(), also 42.
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
		} else if (type == Long.class || type == long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(s);
		} else if (type == JSONObject.class) {
			return new JSONObject(s);
		}
		// Any other field type converts to null, which leaves the field unchanged.
		return null;
	}

	private static View injectView(Object target, Field f, List<Field> fields, Set<Field> done) {
		try {
			// On a second visit it returns whatever the field holds now.
			if (!done.add(f)) {
				return (View) f.get(target);
			}
			InjectView iv = f.getAnnotation(InjectView.class);
			View v;
			// Layout mode keeps a view the field already holds. Otherwise it inflates with no
			// parent, so the view comes back detached.
			if (iv.layout() != 0) {
				v = (View) f.get(target);
				Context context = context(target);
				if (v == null && context != null) {
					v = LayoutInflater.from(context).inflate(iv.layout(), null);
				}
			} else if (iv.inView().length() > 0) {
				// inView names another field, which is resolved first, and this id is searched
				// inside that field's view. An unknown name or a null parent view gives null.
				Field parentField = field(fields, iv.inView());
				View parent = parentField == null ? null : injectView(target, parentField, fields, done);
				v = parent == null ? null : parent.findViewById(iv.id());
			} else {
				// A plain id is searched in the activity's content, in the fragment's root view
				// (null before that view exists), or in the view itself. Any other target gets
				// null.
				v = find(target, iv.id());
			}
			// The field is overwritten every time, with null when no view was found.
			f.set(target, v);
			if (v != null && iv.click().length() > 0) {
				setClick(target, v, iv.click());
			}
			if (v instanceof AdapterView && iv.itemClick().length() > 0) {
				setItemClick(target, (AdapterView<?>) v, iv.itemClick());
			}
			return v;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(List<Field> fields, String name) {
		for (Field f : fields) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static Context context(Object target) {
		if (target instanceof Context) {
			return (Context) target;
		} else if (target instanceof Fragment) {
			return ((Fragment) target).getActivity();
		} else if (target instanceof View) {
			return ((View) target).getContext();
		}
		return null;
	}

	private static View find(Object target, int id) {
		if (target instanceof Activity) {
			return ((Activity) target).findViewById(id);
		} else if (target instanceof Fragment) {
			View root = ((Fragment) target).getView();
			return root == null ? null : root.findViewById(id);
		} else if (target instanceof View) {
			return ((View) target).findViewById(id);
		}
		return null;
	}

	private static Method method(Class<?> cls, String name, Class<?>... params) {
		// Walks up through the superclasses, so private methods declared there are found too, and
		// the nearest declaration wins.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, params);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}

	private static void call(Method m, Object target, Object... args) {
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the method's own exception so that it propagates as thrown. A checked
			// exception is wrapped in a RuntimeException.
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setClick(final Object target, View v, String name) {
		final Method withView = method(target.getClass(), name, View.class);
		// A method that takes a View is preferred. The no-argument form is looked up only when
		// that one is missing.
		final Method plain = withView != null ? null : method(target.getClass(), name);
		// A missing method is only logged, and the view gets no listener.
		if (withView == null && plain == null) {
			LogUtil.d("InjectUtil", "no click method " + name + " in " + target.getClass().getName());
			return;
		}
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (withView != null) {
					call(withView, target, view);
				} else {
					call(plain, target);
				}
			}
		});
	}

	private static void setItemClick(final Object target, AdapterView<?> v, String name) {
		// The method must take exactly (AdapterView, View, int, long), the same parameters as
		// onItemClick.
		final Method m = method(target.getClass(), name, AdapterView.class, View.class, int.class, long.class);
		if (m == null) {
			LogUtil.d("InjectUtil", "no item click method " + name + " in " + target.getClass().getName());
			return;
		}
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				call(m, target, parent, view, position, id);
			}
		});
	}
}
