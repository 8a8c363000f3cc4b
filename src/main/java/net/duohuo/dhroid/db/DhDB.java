/*
 * Each public method takes the object lock. db(cls) then opens the helper's writable database and,
 * the first time a class is used after init, creates its table. The column list comes from
 * reflection in columns. values writes every value as text, and read turns a value back into the
 * field's type. The rowids map ties each object that was saved or returned by a query to its row,
 * so save and delete can target that row; an entry goes once its object is collected. init must
 * run before any other call, because it creates the helper.
 */
package net.duohuo.dhroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * Stores plain objects in SQLite: one table per class (its simple name), one column per instance
 * field of type String, int, long, boolean, float or double (boxed too). A row is known by its
 * SQLite rowid; an object that was saved or queried is updated by save and removed by delete.
 * A new database version drops the tables, which are made again on first use.
 */
public class DhDB {
	private SQLiteOpenHelper helper;
	/**
	 * Classes whose table was ensured since init. init clears it, so tables dropped by an upgrade
	 * are created again.
	 */
	private final Set<Class<?>> tables = new HashSet<Class<?>>();
	/**
	 * WeakHashMap compares keys with equals and hashCode, so two entity objects that are equal
	 * share one rowid entry.
	 */
	private final Map<Object, Long> rowids = new WeakHashMap<Object, Long>();

	public synchronized void init(String name, int version) {
		// onUpgrade runs on the first getWritableDatabase after init and drops every table.
		// Clearing here makes db(cls) create each table again.
		tables.clear();
		helper = new SQLiteOpenHelper(Ioc.getApplicationContext(), name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				List<String> names = new ArrayList<String>();
				// Lists every table except SQLite's internal ones and Android's locale table. All
				// of them are dropped, and no data is carried over.
				Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
						+ " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
				while (c.moveToNext()) {
					names.add(c.getString(0));
				}
				c.close();
				// The tables are dropped only after the cursor over sqlite_master has been closed.
				for (String n : names) {
					db.execSQL("DROP TABLE IF EXISTS \"" + n + "\"");
				}
			}
		};
	}

	public synchronized <T> T queryFrist(Class<T> cls, String where, Object... args) {
		// where is pasted into the SQL as written, so it must be non-null and must not carry its
		// own LIMIT.
		List<T> list = query(cls, where + " LIMIT 1", args);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized <T> List<T> queryAll(Class<T> cls) {
		return query(cls, null, new Object[0]);
	}

	/** Inserts a new object, or updates the row of one saved or queried before. */
	public synchronized void save(Object entity) {
		SQLiteDatabase db = db(entity.getClass());
		String table = entity.getClass().getSimpleName();
		ContentValues values = values(entity);
		Long rowid = rowids.get(entity);
		// An update that touches no row, for example because the row was deleted elsewhere, falls
		// through to the insert below, which records the new rowid.
		if (rowid != null && db.update(table, values, "rowid=?", new String[] { rowid.toString() }) > 0) {
			return;
		}
		// insertOrThrow throws an SQLException on failure instead of returning -1.
		rowids.put(entity, db.insertOrThrow(table, null, values));
	}

	/** Deletes the object's row; for an object never saved or queried, the rows equal to it. */
	public synchronized void delete(Object entity) {
		SQLiteDatabase db = db(entity.getClass());
		String table = entity.getClass().getSimpleName();
		// Removed first, so afterwards the object counts as never saved and a later save inserts
		// it again.
		Long rowid = rowids.remove(entity);
		if (rowid != null) {
			db.delete(table, "rowid=?", new String[] { rowid.toString() });
			return;
		}
		ContentValues values = values(entity);
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// Matches on every column, using IS NULL for null values because = NULL never matches.
		// Example: name "a" and age null give "name"=? AND "age" IS NULL, with the args ["a"].
		for (String key : values.keySet()) {
			where.append(where.length() > 0 ? " AND " : "").append('"').append(key).append('"');
			if (values.get(key) == null) {
				where.append(" IS NULL");
			} else {
				where.append("=?");
				args.add(values.getAsString(key));
			}
		}
		// A class with no columns gives a null where clause, which deletes every row of its table.
		db.delete(table, where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]));
	}

	public synchronized void delete(Class<?> cls, String where, Object... args) {
		db(cls).delete(cls.getSimpleName(), where, strings(args));
	}

	private <T> List<T> query(Class<T> cls, String where, Object[] args) {
		List<T> list = new ArrayList<T>();
		// The rowid is aliased as dh_rowid in column 0, so getLong(0) reads it while the entity
		// columns are still found by their own names.
		Cursor c = db(cls).rawQuery("SELECT rowid AS dh_rowid, * FROM \"" + cls.getSimpleName() + "\""
				+ (where == null ? "" : " WHERE " + where), strings(args));
		try {
			// Each entity class needs a no-argument constructor; a private one works.
			Constructor<T> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T o = ctor.newInstance();
				for (Field f : columns(cls)) {
					int i = c.getColumnIndex(f.getName());
					// An SQL NULL leaves the field at whatever value the constructor gave it.
					if (i >= 0 && !c.isNull(i)) {
						f.set(o, read(c, i, f.getType()));
					}
				}
				rowids.put(o, c.getLong(0));
				list.add(o);
			}
		} catch (Exception e) {
			throw new IllegalStateException("DhDB cannot read " + cls.getName(), e);
		} finally {
			c.close();
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == boolean.class || t == Boolean.class) {
			// values stores booleans as 1 or 0, so any nonzero value reads as true.
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getString(i);
	}

	private static String[] strings(Object[] args) {
		// With no arguments it passes null selection args, for a where clause that has no
		// placeholders.
		if (args == null || args.length == 0) {
			return null;
		}
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			s[i] = args[i] == null ? null : String.valueOf(args[i]);
		}
		return s;
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(entity.getClass())) {
				Object v = f.get(entity);
				if (v instanceof Boolean) {
					v = (Boolean) v ? 1 : 0;
				}
				// Every value is written as a string. SQLite's INTEGER and REAL column affinity
				// converts numeric text back into numbers when it stores them.
				values.put(f.getName(), v == null ? null : v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static List<Field> columns(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		// Walks the superclasses, so inherited fields become columns too, with the subclass's own
		// fields listed first.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Fields of any other type are left out of both the schema and the values.
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && type(f.getType()) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static String type(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		} else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		} else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}

	private SQLiteDatabase db(Class<?> cls) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// add is true only the first time. CREATE TABLE IF NOT EXISTS leaves an existing table
		// unchanged, so a field added to the class gets a column only after a version change drops
		// the table.
		if (tables.add(cls)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + cls.getSimpleName() + "\" (");
			List<Field> fields = columns(cls);
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? ", " : "").append('"').append(fields.get(i).getName()).append("\" ")
						.append(type(fields.get(i).getType()));
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}
}
