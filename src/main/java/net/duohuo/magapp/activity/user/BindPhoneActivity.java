/*
 * Shows the phone number passed in the "phone" extra and offers an update button that opens
 * UserPhoneEditActivity.
 */
package net.duohuo.magapp.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;

public class BindPhoneActivity extends MagBaseActivity {

	@InjectExtra(name = "phone")
	String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bindphone_activity);
		setTitle("绑定手机");
		ViewUtil.bindView(findViewById(R.id.phone), phone);
		findViewById(R.id.update).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent it = new Intent(getActivity(), UserPhoneEditActivity.class);
						startActivity(it);
						// Finishes this screen so it does not stay under the editor on the back
						// stack.
						BindPhoneActivity.this.finish();
					}
				});

	}
}
