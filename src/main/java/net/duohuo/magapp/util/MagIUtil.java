package net.duohuo.magapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import net.duohuo.dhroid.ioc.Ioc;

import org.json.JSONObject;

public class MagIUtil {

	static String deviceId;

	/** The device's ANDROID_ID, or a random id kept in the app's preferences when there is none. */
	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			Context c = Ioc.getApplicationContext();
			String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				SharedPreferences sp = c.getSharedPreferences("magdevice", Context.MODE_PRIVATE);
				id = sp.getString("deviceid", null);
				if (id == null) {
					id = UUID.randomUUID().toString().replace("-", "");
					sp.edit().putString("deviceid", id).commit();
				}
			}
			deviceId = id;
		}
		return deviceId;
	}

	/** The app's versionName. */
	public static String getVersion() {
		Context c = Ioc.getApplicationContext();
		try {
			String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** Dims the view while it is pressed; clicks still reach it. */
	public static void touchAnimAlpha(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.5f);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1f);
				}
				return false;
			}
		});
	}

	/** Male (sex 1) or female (anything else) mark: a blue or pink badge, or the sign as text. */
	public static void setSexView(View v, JSONObject item) {
		if (v == null) {
			return;
		}
		boolean male = item != null && item.optInt("sex") == 1;
		int color = male ? 0xff4a90e2 : 0xffe8587f;
		String sign = male ? "\u2642" : "\u2640";
		v.setVisibility(View.VISIBLE);
		if (v instanceof TextView) {
			((TextView) v).setText(sign);
			((TextView) v).setTextColor(color);
			return;
		}
		int size = (int) (14 * v.getResources().getDisplayMetrics().density);
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(sign, size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
		BitmapDrawable d = new BitmapDrawable(v.getResources(), bmp);
		if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	/** As setSexView, for feed rows: rows without a sex (ads, anonymous posts) hide the mark. */
	public static void setSexViewLink(View v, JSONObject item) {
		if (v == null) {
			return;
		}
		if (item == null || TextUtils.isEmpty(item.optString("sex"))) {
			v.setVisibility(View.GONE);
		} else {
			setSexView(v, item);
		}
	}

	/** Drops the old picture of a reused ImageView before it is bound again. */
	public static void recycleImageView(ImageView v) {
		if (v != null) {
			v.setImageDrawable(null);
		}
	}

	/** A time given in seconds; now when it cannot be read. */
	public static Date getDate(String seconds) {
		try {
			return new Date(Long.parseLong(seconds.trim()) * 1000);
		} catch (Exception e) {
			return new Date();
		}
	}
}
