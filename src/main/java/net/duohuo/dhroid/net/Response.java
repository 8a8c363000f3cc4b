/*
 * Wraps a reply body as JSON and exposes its success and msg fields, its raw text for caching, and
 * a per-response bundle that DhNet uses to mark upload progress.
 */
package net.duohuo.dhroid.net;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.Const;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server reply: the JSON object envelope {success, msg, data, ...}, parsed leniently.
 */
public class Response {
	public boolean success;
	public String msg;
	public boolean isCache;
	private String plain;
	private JSONObject root;
	/**
	 * Package-private: DhNet fills it, and callers read it through getBundle.
	 */
	Map<String, Object> bundle = new HashMap<String, Object>();

	public Response(String plain) {
		this.plain = plain;
		// Any body that fails to parse leaves an empty root, so success is false and msg is empty.
		try {
			root = new JSONObject(plain);
		} catch (Exception e) {
			root = new JSONObject();
		}
		success = root.optBoolean("success");
		msg = root.optString("msg", "");
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isCache() {
		return isCache;
	}

	public JSONObject jSON() {
		return root;
	}

	public JSONObject jSONFrom(String key) {
		return root.optJSONObject(key);
	}

	public JSONArray jSONArrayFrom(String key) {
		return root.optJSONArray(key);
	}

	public JSONObject jSONFromData() {
		return jSONFrom(Const.response_data);
	}

	public String plain() {
		return plain;
	}

	public Object getBundle(String key) {
		return bundle.get(key);
	}
}
