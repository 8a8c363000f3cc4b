package net.duohuo.magapp.activity.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a shake of the device to the page as the "startShake" callback. A shake is an
 * acceleration more than 10 m/s² away from gravity; further shakes within a second are ignored.
 */
public class ShakeListener implements SensorEventListener {

	WebObj webObj;
	long lasttime = 0;

	public ShakeListener(WebObj webObj) {
		this.webObj = webObj;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double a = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (Math.abs(a) > 10 && now - lasttime > 1000) {
			lasttime = now;
			JSONObject jo = new JSONObject();
			try {
				jo.put("success", true);
			} catch (JSONException e) {
			}
			webObj.jsCallBack("startShake", jo);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
