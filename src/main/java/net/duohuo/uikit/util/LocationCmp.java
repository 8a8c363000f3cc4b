package net.duohuo.uikit.util;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import net.duohuo.dhroid.ioc.Ioc;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared location fix (Ioc component). It keeps the last fix and hands each new one, on the
 * main thread, to the listeners waiting for it.
 */
public class LocationCmp {

	LocationClient client;
	BDLocation location;
	boolean started = false;
	List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	Handler handler = new Handler(Looper.getMainLooper());

	public LocationCmp() {
		client = new LocationClient(Ioc.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation loc) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFix(loc);
					}
				});
			}

			@Override
			public void onReceivePoi(BDLocation loc) {
			}
		});
	}

	void onFix(BDLocation loc) {
		if (loc == null) {
			return;
		}
		location = loc;
		List<BDLocationListener> waiting = new ArrayList<BDLocationListener>(listeners);
		listeners.clear();
		for (BDLocationListener l : waiting) {
			l.onReceiveLocation(loc);
		}
	}

	/**
	 * The last fix, or null before the first one.
	 */
	public BDLocation getLocation() {
		return location;
	}

	/**
	 * Asks for a new fix and gives it once to the listener.
	 */
	public void getLocation(BDLocationListener listener) {
		listeners.add(listener);
		requestLocattion();
	}

	public void requestLocattion() {
		if (started) {
			client.requestLocation();
		} else {
			started = true;
			client.start();
		}
	}
}
