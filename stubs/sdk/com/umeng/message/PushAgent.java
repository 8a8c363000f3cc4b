// Stand-in for the Umeng push agent: registration id, aliases, and delivery to the intent service.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
	private static PushAgent instance;
	private Context context;
	private Class<?> serviceClass;
	private final Set<String> aliases = new HashSet<String>();

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * The flag is ignored in this stub, whereas Umeng's agent uses it to switch its debug logging.
	 */
	public void setDebugMode(boolean debug) {
	}

	public void setPushIntentServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public void onAppStart() {
	}

	public void enable() {
		enable(null);
	}

	public void enable(final IUmengRegisterCallback callback) {
		SharedPreferences sp = prefs();
		if (!sp.contains("registration_id")) {
			// The id is made locally as a random 32-hex-character string, whereas Umeng's agent
			// gets its device token by registering with Umeng's servers.
			sp.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onRegistered(getRegistrationId());
				}
			});
		}
	}

	public String getRegistrationId() {
		return prefs().getString("registration_id", "");
	}

	public synchronized boolean addAlias(String alias, String type) throws Exception {
		return aliases.add(type + ":" + alias);
	}

	public synchronized boolean removeAlias(String alias, String type) throws Exception {
		return aliases.remove(type + ":" + alias);
	}

	/** A push arrives: the body goes to the registered service as extra "body". */
	public boolean deliverMessage(String body) {
		if (serviceClass == null || getRegistrationId().length() == 0) {
			return false;
		}
		context.startService(new Intent(context, serviceClass).putExtra("body", body));
		return true;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
	}
}
