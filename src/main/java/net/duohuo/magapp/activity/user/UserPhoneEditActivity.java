package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;

public class UserPhoneEditActivity extends MagBaseActivity {
	@InjectView(id = R.id.getcode, click = "getCode")
	TextView getCodeV;
	@InjectView(id = R.id.code)
	EditText codeV;
	@InjectView(id = R.id.phone)
	EditText phoneV;
	@InjectView(id = R.id.submit, click = "postCode")
	View submitV;

	Timer timer;
	/**
	 * Seconds until a new code may be requested. It goes back to 60 once it reaches 0.
	 */
	int countdown = 60;
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_edit);
		setTitle("绑定手机号");
	}

	/**
	 * The countdown starts only after the server accepts the request. On failure, the server's
	 * message is shown and the button stays as it was.
	 */
	public void getCode() {
		if ("0".equals(getCodeV.getTag())) {
			return;
		}
		DhNet net = new DhNet("http://app.example/mv3_index_mobilecode");
		net.addParam("phone", phoneV.getText().toString());
		net.addParam("type", "6");
		net.addParam("limitsec", "300");
		net.doGet(true, "发送验证码中", new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					showWaitTime();
				} else {
					showToast(response.getMsg());
				}
			}
		});
	}

	public void showWaitTime() {
		// The tag is "0" while counting down and "1" once a new code can be requested.
		getCodeV.setTag("0");
		timer = new Timer();
		getCodeV.setTextColor(getResources().getColor(R.color.grey_light));
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the view updates are posted to the
				// main-thread handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The first tick comes after 1s and shows 60. The display runs 60 down to
						// 1; when the decrement hits 0, the text switches to "重新获取" and the timer
						// stops.
						getCodeV.setText(Html
								.fromHtml("<font color='#F45555'>"
										+ countdown + "</font>s后重新获取"));
						countdown--;
						if (countdown == 0) {
							countdown = 60;
							getCodeV.setTextColor(getResources().getColor(
									R.color.link));
							getCodeV.setText("重新获取");
							getCodeV.setTag("1");
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
						}
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Success closes the screen. Otherwise the server message is shown and the fields are kept for
	 * another try.
	 */
	public void postCode() {
		DhNet net = new DhNet("http://app.example/mv3_index_bindphone");
		net.addParam("phone", phoneV.getText().toString());
		net.addParam("mobilecode", codeV.getText().toString());
		net.doPost(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					showToast("绑定成功");
					finish();
				} else {
					showToast(response.getMsg());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

}
