/*
 * Collects a user name and password, rejects empty values, and posts them with the phone extra and
 * the device id to the registration endpoint through a dialog-wrapped request. The server message
 * is always toasted. On success the name and password are saved to UserPerference and the screen
 * finishes, which lets LoginActivity.onResume prefill them. The clear buttons and focus handling
 * follow the login screen's rules, without its icon and colour changes.
 */
package net.duohuo.magapp.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.MagIUtil;

/**
 * 注册页面
 */
public class RegisterActivity extends MagBaseActivity {

	@InjectView(click = "onRegist", id = R.id.regist)
	Button regist;

	@InjectView(id = R.id.name)
	EditText userNameV;

	@InjectView(id = R.id.pswd)
	EditText pswdV;

	@InjectView(click = "onClear", id = R.id.clearname)
	View clearnameV;

	@InjectView(click = "onClear", id = R.id.clearpswd)
	View clearpswdV;

	/**
	 * Read from the launching intent; LoginActivity.toRegister opens this screen without any
	 * extras, so nothing is supplied for it on that path.
	 */
	@InjectExtra(name = "phone")
	String phone;//注册的手机号
	
	@Inject
	UserPerference perference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_activity);
		setTitle("用户注册");
		// The name clear button is visible only while the field has text.
		userNameV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				clearnameV
				.setVisibility(TextUtils.isEmpty(userNameV.getText()) ? View.GONE
						: View.VISIBLE);
			}
		});
		// On focus the clear button follows the text; on blur it is always hidden, so only the
		// focused field can be cleared.
		userNameV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean fouse) {
				if (fouse) {
					clearnameV
							.setVisibility(!TextUtils.isEmpty(userNameV.getText()) ? View.VISIBLE
									: View.GONE);
				} else {
					clearnameV.setVisibility(View.GONE);
				}

			}
		});
		
		pswdV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				clearpswdV
						.setVisibility(TextUtils.isEmpty(pswdV.getText()) ? View.GONE
								: View.VISIBLE);
			}
		});
		pswdV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean fouse) {
				if (fouse) {
					clearpswdV
							.setVisibility(!TextUtils.isEmpty(pswdV.getText()) ? View.VISIBLE
									: View.GONE);
				} else {
					clearpswdV.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Relies on the clear button's parent holding the EditText at child index 1; a different row
	 * layout breaks the cast or clears the wrong view.
	 */
	public void onClear(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		EditText et = (EditText) parent.getChildAt(1);
		et.setText("");
	}

	/**
	 * The name is checked before the password; the first empty one shows a toast and no request is
	 * sent.
	 */
	public void onRegist(View view) {
		final String name = userNameV.getText().toString();
		if (TextUtils.isEmpty(name)) {
			showToast("请输入用户名");
			return;
		}

		final String pswd = pswdV.getText().toString();

		if (TextUtils.isEmpty(pswd)) {
			showToast("请输入密码");
			return;
		}
		
		DhNet net = new DhNet("http://a.forum.example/mv3_user_regist");
		net.addParam("name", name);
		net.addParam("pswd", pswd);
		net.addParam("phone", phone);
		net.addParam("device", MagIUtil.getDeviceId());
		net.doPostInDialog(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				// The server message is toasted whether or not registration succeeded; only
				// success stores the credentials and closes the screen.
				showToast(response.msg);
				if(response.isSuccess()){
					perference.nickname=name;
					perference.pswd=pswd;
					// Persists the nickname and password fields that LoginActivity reads back to
					// prefill its inputs.
					perference.commit();
					finish();
				}
			}
		});
		

	}

}
