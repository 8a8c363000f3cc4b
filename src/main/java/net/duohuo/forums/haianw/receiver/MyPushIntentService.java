/*
 * Turns incoming push messages into tappable notifications. The push SDK calls onMessage with the
 * raw JSON, the code reads its "extra" and "body" objects, and only when extra's action equals 1
 * does it post a notification that opens JumpActivity with jump_url in its bundle.
 */
package net.duohuo.forums.haianw.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.magapp.activity.base.JumpActivity;
import net.duohuo.uikit.util.NotifiUtil;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyPushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try {
			String message = intent.getStringExtra("body");
			// Malformed JSON or a missing "extra" or "body" object throws into the catch below, so
			// nothing is shown.
			JSONObject msg = new JSONObject(message);
			JSONObject jo = msg.getJSONObject("extra");
			JSONObject body = msg.getJSONObject("body");

			Notification notif = null;
			if (JSONUtil.getInt(jo, "action") == 1) {
				Bundle bundle = new Bundle();
				bundle.putString("jumpurl", JSONUtil.getString(jo, "jump_url"));
				notif = NotifiUtil.buildNotify(context,
						JSONUtil.getString(body, "title"),
						JSONUtil.getString(body, "text"), JumpActivity.class,
						bundle);
				// Posting under one fixed id makes each new push replace the previous notification
				// instead of stacking.
				Ioc.get(NotificationManager.class).notify(10086, notif);

			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}
}
