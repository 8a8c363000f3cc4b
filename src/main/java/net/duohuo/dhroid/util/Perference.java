package net.duohuo.dhroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * Keeps the public fields of a subclass (String, int, long, boolean, float) in the
 * SharedPreferences named by the class. Ioc loads the instances it makes.
 */
public class Perference {

	private SharedPreferences preferences() {
		return Ioc.getApplicationContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

	/** Sets the fields to the stored values; fields with nothing stored keep their values. */
	public void load() {
		Map<String, ?> stored = preferences().getAll();
		for (Field f : getClass().getFields()) {
			Object v = stored.get(f.getName());
			if (v == null || Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				f.set(this, v);
			} catch (Exception e) {
				LogUtil.d("Perference", f.getName() + ": " + e);
			}
		}
	}

	/** Stores the fields; a null field is removed from the store. */
	public void commit() {
		SharedPreferences.Editor editor = preferences().edit();
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			String key = f.getName();
			Class<?> t = f.getType();
			Object v;
			try {
				v = f.get(this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (v == null) {
				editor.remove(key);
			} else if (t == String.class) {
				editor.putString(key, (String) v);
			} else if (t == int.class || t == Integer.class) {
				editor.putInt(key, (Integer) v);
			} else if (t == long.class || t == Long.class) {
				editor.putLong(key, (Long) v);
			} else if (t == boolean.class || t == Boolean.class) {
				editor.putBoolean(key, (Boolean) v);
			} else if (t == float.class || t == Float.class) {
				editor.putFloat(key, (Float) v);
			}
		}
		editor.commit();
	}
}
