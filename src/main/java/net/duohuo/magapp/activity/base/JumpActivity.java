package net.duohuo.magapp.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.duohuo.magapp.activity.main.IndexTabActivity;

/**
 * Target of a push notification: opens the home screen with the notification's jumpurl, which
 * IndexTabActivity.onTo opens, and closes itself.
 */
public class JumpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = new Intent(this, IndexTabActivity.class);
		it.putExtra("jumpurl", getIntent().getStringExtra("jumpurl"));
		startActivity(it);
		finish();
	}
}
