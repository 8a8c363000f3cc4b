/*
 * Verifies a phone number in two steps before registration: getCode asks the server to send a code
 * to the typed number, and postCode submits the number and code, opening RegisterActivity with the
 * phone on success. After a successful send, showWaitTime runs a once-per-second countdown on the
 * getCode label. The label's tag is "0" while counting and "1" afterwards, and getCode checks it
 * to refuse repeat requests. Each input has a clear button that is visible only while that field
 * has focus and text.
 */
package net.duohuo.magapp.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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

public class RegisterPhoneActivity extends MagBaseActivity {

	@InjectView(id = R.id.phone)
	EditText phoneV;
	@InjectView(id = R.id.code)
	EditText codeV;
	@InjectView(id = R.id.getcode, click = "getCode")
	TextView getCodeV;

	@InjectView(id = R.id.clearphone, click = "onClear")
	View clearphoneV;
	@InjectView(id = R.id.clearcode, click = "onClear")
	View clearcodeV;
	
	@InjectView(id = R.id.submit, click = "postCode")
	View submitV;


	/**
	 * Seconds shown on the label; decremented once per tick and reset to 60 when it reaches 0, so
	 * the next countdown starts fresh.
	 */
	int countdown = 60;

	/**
	 * A new timer is created for each countdown and set back to null when the countdown finishes,
	 * so onDestroy only cancels one that is still running.
	 */
	Timer timer;
	/**
	 * Moves timer ticks onto the main thread, because the label can only be changed there; this
	 * also means countdown is read and written on that one thread.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone_edit);
		setTitle("获取验证码");
		// Clear-button visibility follows the text on every edit, so emptying the field by typing
		// also hides the button.
		phoneV.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				clearphoneV.setVisibility(TextUtils.isEmpty(phoneV.getText())?View.GONE:View.VISIBLE);
			}
		});
		// Losing focus always hides the button, so only the focused field can show its clear
		// button.
		phoneV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean fouse) {
				if(fouse){
					clearphoneV.setVisibility(TextUtils.isEmpty(phoneV.getText())?View.GONE:View.VISIBLE);
				}else{
					clearphoneV.setVisibility(View.GONE);
				}
			}
		});
		codeV.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				clearcodeV.setVisibility(TextUtils.isEmpty(codeV.getText())?View.GONE:View.VISIBLE);
			}
		});
		codeV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean fouse) {
				if(fouse){
					clearcodeV.setVisibility(TextUtils.isEmpty(codeV.getText())?View.GONE:View.VISIBLE);
				}else{
					clearcodeV.setVisibility(View.GONE);
				}
			}
		});

	}

	public void getCode() {
		// showWaitTime sets the tag to "0" while a countdown runs; any other tag, including the
		// initial null, lets the request through.
		if ("0".equals(getCodeV.getTag())) {
			return;
		}
		DhNet net = new DhNet("http://api.forum.example/mv3_index_mobilecode");
		net.addParam("phone", phoneV.getText().toString());
		net.addParam("type", "3");
		net.addParam("limitsec", "300");
		// The countdown starts only after the server reports success; on failure the server
		// message is shown and the button stays usable.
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
			// Set before the first tick, so a tap during the first second is already refused.
			getCodeV.setTag("0");
			timer = new Timer();
			getCodeV.setTextColor(getResources().getColor(R.color.grey_light));
			// The first tick comes after 1000 ms and then one every 1000 ms: the label shows 60,
			// 59, down to 1, and the tick that takes countdown from 1 to 0 restores the link
			// colour, the retry text and tag "1".
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getCodeV.setText(Html.fromHtml("<font color='#F45555'>" + countdown + "</font>s后重新获取"));
							countdown--;
							if (countdown == 0) {
								countdown = 60;
								getCodeV.setTextColor(getResources().getColor(R.color.link));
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

	public void postCode() {
			DhNet net = new DhNet("http://api.forum.example/mv3_index_mobilecodeactive");
			net.addParam("phone", phoneV.getText().toString());
			net.addParam("type", "3");
			net.addParam("mobilecode", codeV.getText().toString());
			// On success the verified phone is passed to RegisterActivity as the "phone" extra and
			// this screen finishes, so Back does not return to it.
			net.doPostInDialog( new NetTask(getActivity()) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					if (response.isSuccess()) {
						Intent it = new Intent(getActivity(), RegisterActivity.class);
						it.putExtra("phone", phoneV.getText().toString());
						startActivity(it);
						finish();
					} else {
						showToast(response.getMsg());
					}
				}
			});
	}

	// 清空输入框事件
	public void onClear(View view) {
		((EditText) ((ViewGroup) view.getParent()).getChildAt(1)).setText("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ticks still scheduled when the screen closes; timer is already null once a
		// countdown has finished on its own.
		if (timer != null) {
			timer.cancel();
		}
	}

}
