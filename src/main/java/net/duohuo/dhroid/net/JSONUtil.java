/*
 * Reads typed values from a JSONObject without throwing. Each getter goes through get, which turns
 * a null object, null key, missing key or JSON null into null, and the getter then substitutes its
 * default.
 */
package net.duohuo.dhroid.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-tolerant JSON reads with defaults. A key absent as written but containing dots, such as
 * "system_more.wallet.jump_url", is followed through nested objects.
 */
public class JSONUtil {

	/**
	 * The literal key wins. Only when that key is absent and has a dot after its first character
	 * is it split and walked. Example: "a.b" on {a:{b:1}} gives 1, and any step that is not an
	 * object gives null.
	 */
	private static Object get(JSONObject jo, String key) {
		if (jo == null || key == null) {
			return null;
		}
		Object value = jo.opt(key);
		if (value == null && key.indexOf('.') > 0) {
			value = jo;
			for (String part : key.split("\\.")) {
				value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
			}
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Example: " 42 " gives 42.0 and "x" gives null. An absent key makes value.toString() throw
	 * inside the try, so it also gives null.
	 */
	private static Double number(JSONObject jo, String key) {
		Object value = get(jo, key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.valueOf(value.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(JSONObject jo, String key) {
		return getString(jo, key, "");
	}

	public static String getString(JSONObject jo, String key, String def) {
		Object value = get(jo, key);
		return value == null ? def : value.toString();
	}

	public static int getInt(JSONObject jo, String key) {
		return getInt(jo, key, 0);
	}

	public static int getInt(JSONObject jo, String key, int def) {
		Double value = number(jo, key);
		// intValue truncates toward zero, so "3.9" reads as 3.
		return value == null ? def : value.intValue();
	}

	public static long getLong(JSONObject jo, String key) {
		Double value = number(jo, key);
		return value == null ? 0 : value.longValue();
	}

	public static Float getFloat(JSONObject jo, String key) {
		Double value = number(jo, key);
		return value == null ? 0f : value.floatValue();
	}

	public static boolean getBoolean(JSONObject jo, String key) {
		Object value = get(jo, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		Double number = number(jo, key);
		// Numbers and numeric strings are true when non-zero. Other text is true only when it
		// equals "true" ignoring case, so "yes" is false.
		return number != null ? number != 0 : value != null && "true".equalsIgnoreCase(value.toString());
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		Object value = get(jo, key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		Object value = get(jo, key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public static JSONObject getJSONObjectAt(JSONArray ja, int index) {
		return ja == null ? null : ja.optJSONObject(index);
	}
}
