package net.duohuo.magapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;

/**
 * A chat message arrived: the unread badges refresh through the "new_msg" event, the phone
 * vibrates when the user keeps chat vibration on, and the broadcast goes no further.
 */
public class MagNewMessageBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Ioc.get(EventBus.class).fireEvent(API.Event.new_msg);
		if (Ioc.get(UserPerference.class).chatvibrator) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(200);
			}
		}
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
