/*
 * A lazily created singleton keeps page records as a JSON array string in its own
 * SharedPreferences. onResume stamps the time, onPause appends one record, and upload posts the
 * whole array with the stored user fields; on success it removes only the records it sent.
 * registUser stores the uid, nickname and face url that both paths read.
 */
package net.duohuo.magstatistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page statistics: each screen's name, start and seconds shown are kept (with the logged-in user)
 * until the next start-up, when upload sends them in one batch to the config's static_url.
 */
public class MagStatistics {

	static MagStatistics instance;
	SharedPreferences sp;
	long resumeTime;
	boolean sending = false;

	MagStatistics() {
		sp = Ioc.getApplicationContext().getSharedPreferences("magstatistics", Context.MODE_PRIVATE);
	}

	public static synchronized MagStatistics get() {
		if (instance == null) {
			instance = new MagStatistics();
		}
		return instance;
	}

	public void onResume(Activity activity) {
		resumeTime = System.currentTimeMillis();
	}

	public void onPause(Activity activity) {
		// Zero means there was no onResume since the last record, so a second onPause in a row
		// adds nothing; resetting the value below keeps this true.
		if (resumeTime == 0) {
			return;
		}
		try {
			JSONObject jo = new JSONObject();
			jo.put("page", activity.getClass().getSimpleName());
			jo.put("uid", sp.getString("uid", ""));
			// start is in epoch seconds and time in whole seconds, truncated: a page shown for
			// 2999 ms records 2.
			jo.put("start", resumeTime / 1000);
			jo.put("time", (System.currentTimeMillis() - resumeTime) / 1000);
			JSONArray records = records();
			records.put(jo);
			// Each pause rewrites the full array. A JSON error skips the record but still clears
			// resumeTime.
			sp.edit().putString("records", records.toString()).commit();
		} catch (Exception e) {
		}
		resumeTime = 0;
	}

	public void registUser(String uid, String nickname, String faceurl) {
		sp.edit().putString("uid", uid).putString("nickname", nickname).putString("faceurl", faceurl).commit();
	}

	public void upload(String staticUrl) {
		final JSONArray records = records();
		// The sending flag stops a second upload while one is in flight, so the same records are
		// not posted twice.
		if (TextUtils.isEmpty(staticUrl) || sending || records.length() == 0) {
			return;
		}
		sending = true;
		DhNet net = new DhNet(staticUrl);
		net.addParam("uid", sp.getString("uid", ""));
		net.addParam("nickname", sp.getString("nickname", ""));
		net.addParam("faceurl", sp.getString("faceurl", ""));
		net.addParam("data", records.toString());
		net.doPost(new NetTask(Ioc.getApplicationContext()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				sending = false;
				if (response.isSuccess()) {
					// Records added while this batch was on its way stay for the next upload.
					JSONArray now = records();
					JSONArray rest = new JSONArray();
					// The stored array only grows by appending, so entries past the sent length
					// are new: with 3 sent and 5 stored now, indexes 3 and 4 are kept.
					for (int i = records.length(); i < now.length(); i++) {
						rest.put(now.opt(i));
					}
					sp.edit().putString("records", rest.toString()).commit();
				}
			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				// On failure the records stay stored, and the next upload sends them again.
				sending = false;
			}
		});
	}

	JSONArray records() {
		try {
			return new JSONArray(sp.getString("records", "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}
}
