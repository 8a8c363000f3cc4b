/*
 * Builds a notification that opens an activity when tapped and returns it without posting it. The
 * tap intent is wrapped in a PendingIntent. From API 26 the notification goes on the "push"
 * channel, which is created on each call.
 */
package net.duohuo.uikit.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotifiUtil {

	/**
	 * A notification with the app icon that opens activityClass with the extras when tapped, and
	 * disappears after the tap.
	 */
	@SuppressWarnings("deprecation")
	public static Notification buildNotify(Context context, String title, String text, Class<?> activityClass, Bundle extras) {
		Intent it = new Intent(context, activityClass);
		if (extras != null) {
			it.putExtras(extras);
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per activity class, so a
		// new notification updates the extras that earlier ones for the same class deliver.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pi = PendingIntent.getActivity(context, 0, it, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel with an existing id does not add a second one, so calling this on
			// every build is allowed.
			nm.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "push");
		} else {
			builder = new Notification.Builder(context);
		}
		// Falls back to a system icon when the application declares no icon, because a
		// notification needs a small icon.
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
				.setTicker(title).setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
		return builder.build();
	}
}
