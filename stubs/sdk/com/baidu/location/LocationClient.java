// Stand-in for Baidu's location client (the device): a fix from system properties, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The fix: baidu.lat, baidu.lng, baidu.addr, baidu.city, each with a default. */
public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
	}

	/**
	 * Ignored: the scan span that makes the Baidu client repeat fixes has no effect, so a fix
	 * comes only from start or requestLocation.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		deliver();
	}

	public void stop() {
		started = false;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		deliver();
		return 0;
	}

	private void deliver() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = new BDLocation(
						Double.parseDouble(System.getProperty("baidu.lat", "32.5350")),
						Double.parseDouble(System.getProperty("baidu.lng", "120.4620")),
						System.getProperty("baidu.addr", "江苏省南通市海安县长江中路"),
						System.getProperty("baidu.city", "南通市"));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
