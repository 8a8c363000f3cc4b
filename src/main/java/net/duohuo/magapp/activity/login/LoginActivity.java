/*
 * Runs the sign-in screen: account name and password login through UserLoginApi, plus QQ and
 * WeChat authorization whose results are posted to the forum server, which then either logs in
 * with the credentials it returns or sends the user to ChangeUserNameActivity. onCreate sets up
 * the field behaviour and decides which third-party buttons show from the cached config response.
 * Every successful path sets isLogin before calling finish, and the overridden finish reads
 * isLogin to report success or failure to the static loginCall, then clears it. onResume prefills
 * the fields from UserPerference, which RegisterActivity writes after a successful registration.
 */
package net.duohuo.magapp.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Iterator;
import java.util.Set;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.user.ChangeUserNameActivity;
import net.duohuo.magapp.net.UserLoginApi;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.ShareSdk;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.uikit.util.LocationCmp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends MagBaseActivity {

	@Inject
	DhDB db;

	@InjectView(id = R.id.name)
	EditText nameV;

	@InjectView(id = R.id.pswd)
	EditText pswdV;

	@InjectView(click = "onClear", id = R.id.clearname)
	View clearnameV;

	@InjectView(click = "onClear", id = R.id.clearpswd)
	View clearpswdV;
	
	@InjectView(click="onQQlogin",id=R.id.qqlogin)
	View qqV;

	@InjectView(click = "onLogin", id = R.id.login)
	TextView loginV;

	@InjectView(id = R.id.keyicon)
	ImageView keyIconV;

	@InjectView(id = R.id.nameicon)
	ImageView nameIconV;
	
	@InjectView(id=R.id.weichailogin)
	View weichatV;

	@InjectExtra(name="type")
	String type;

	/**
	 * Set true only inside the login success callbacks, just before finish, so finish can tell a
	 * completed login from any other exit.
	 */
	boolean isLogin = false;
	
	Handler handler = new Handler();

	@Inject
	UserPerference perference;
	
	
	/**
	 * Static, so it outlives this instance; finish notifies it at most once and then nulls it, so
	 * it must be assigned again before each launch that needs a result.
	 */
	public static LoginCallBack loginCall;
	
	/**
	 * When loginCall is set, exactly one of these two methods is called as this screen finishes.
	 */
	public static interface LoginCallBack{
		public void onLoginFail();
		public void onLoginSuccess();
	}

	@Inject
	LocationCmp locationCmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_activity);
		setTitle("登录");

		// Enables the push agent each time the login screen is created.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		// The navigation action opens registration through toRegister, which picks the phone or
		// plain form.
		setNaviAction("注册", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toRegister();
			}
		});

		// Loads the saved nickname and password that onResume copies into the inputs; onCreate
		// always runs before onResume, so the values are ready there.
		perference.load();

		// Clears the stored WeChat authorization on the same social service key that onWeilogin
		// uses; the listener ignores the outcome.
		UMSocialService mController = UMServiceFactory
				.getUMSocialService("com.umeng.login");
		mController.deleteOauth(getActivity(), SHARE_MEDIA.WEIXIN,
				new SocializeListeners.SocializeClientListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int status, SocializeEntity entity) {

					}
				});

		// Starts a location request; both listener methods ignore the result, so nothing on this
		// screen depends on it.
		locationCmp.getLocation(new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation arg0) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
			}
		});

		// The clear button shows only while the name field has text: typing into an empty field
		// reveals it, and deleting the last character hides it.
		nameV.addTextChangedListener(new TextWatcher() {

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
						.setVisibility(TextUtils.isEmpty(nameV.getText()) ? View.GONE
								: View.VISIBLE);
			}
		});
		// Gaining focus switches to the focused icon and darker text; losing focus always hides
		// the clear button even when the field has text, so only the focused field offers
		// clearing.
		nameV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean fouse) {
				if (fouse) {
					clearnameV
							.setVisibility(!TextUtils.isEmpty(nameV.getText()) ? View.VISIBLE
									: View.GONE);
					nameIconV.setImageDrawable(getResources().getDrawable(
							R.drawable.login_form_icon_profile_f));
					nameV.setTextColor(getResources().getColor(
							R.color.grey_dark));
				} else {
					clearnameV.setVisibility(View.GONE);
					nameIconV
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.login_form_icon_profile_n));
					nameV.setTextColor(getResources()
							.getColor(R.color.grey_light));
				}
			}
		});
		// Same show-when-non-empty rule as the name field, applied to the password clear button.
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
		// Mirrors the name field's focus handling, using the key icon instead of the profile icon.
		pswdV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean fouse) {
				if (fouse) {
					clearpswdV
							.setVisibility(!TextUtils.isEmpty(pswdV.getText()) ? View.VISIBLE
									: View.GONE);
					keyIconV.setImageDrawable(getResources().getDrawable(
							R.drawable.login_form_icon_key_f));
					pswdV.setTextColor(getResources().getColor(
							R.color.grey_dark));
				} else {
					clearpswdV.setVisibility(View.GONE);
					keyIconV.setImageDrawable(getResources().getDrawable(
							R.drawable.login_form_icon_key_n));
					pswdV.setTextColor(getResources()
							.getColor(R.color.grey_light));
				}
			}
		});
		
		// Wired in code rather than through the click attribute used for qqV; the handler only
		// delegates to onWeilogin.
		weichatV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onWeilogin(v);
			}
		});
		// The cache-only policy means the buttons reflect whatever index config the cache
		// currently holds.
		DhNet net = new DhNet("http://a.forum.example/mv3_index_config");
		//只读缓存
		net.useCache(CachePolicy.POLICY_CACHE_ONLY);
		net.doGet(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// When regist_user_qq is present, both flags come from the config, and a value of
				// 1 shows the button while any other value hides it. If regist_user_wx is missing,
				// the JSONException is logged and both buttons stay unchanged, because the
				// setVisibility calls come after both reads.
				if (jo.has("regist_user_qq")) {
					try {
						int qqType = jo.getInt("regist_user_qq");
						int wxType = jo.getInt("regist_user_wx");
						qqV.setVisibility(qqType == 1 ? View.VISIBLE : View.GONE);
						weichatV.setVisibility(wxType == 1 ? View.VISIBLE : View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Without the key in the cached config, the UIConfig flags decide instead,
					// with the same rule that 1 means visible.
					qqV.setVisibility(UIConfig.qq_login == 1 ? View.VISIBLE : View.GONE);
					weichatV.setVisibility(UIConfig.wx_login == 1 ? View.VISIBLE : View.GONE);
				}
			}
			
		});
	}

	/**
	 * Shared handler for both clear buttons. It assumes the button's parent holds the matching
	 * EditText at child index 1, so reordering that row layout breaks the cast or clears the wrong
	 * view.
	 */
	public void onClear(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		EditText et = (EditText) parent.getChildAt(1);
		et.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only non-empty saved values overwrite the fields.
		if (!TextUtils.isEmpty(perference.nickname)) {
			nameV.setText(perference.nickname);
		}
		if (!TextUtils.isEmpty(perference.pswd)) {
			pswdV.setText(perference.pswd);
		}
		// These visibilities are fixed regardless of content; the text watchers and focus
		// listeners adjust them again on the next edit or focus change.
		clearnameV.setVisibility(View.VISIBLE);
		clearpswdV.setVisibility(View.GONE);
	}

	/**
	 * Checks the name first, then the password; the first empty one shows a toast and stops, so no
	 * request goes out with an empty value.
	 */
	public void onLogin(View view) {

		final String name = nameV.getText().toString();
		if (TextUtils.isEmpty(name)) {
			showToast("请输入用户名");
			return;
		}

		final String pswd = pswdV.getText().toString();

		if (TextUtils.isEmpty(pswd)) {
			showToast("请输入密码");
			return;
		}
		
		// Only success is handled here; on any other outcome isLogin stays false.
		UserLoginApi ula = new UserLoginApi(getActivity());
		ula.login(name, pswd, new UserLoginApi.LoginScuuessCallBack() {
			
			@Override
			public void onSuccess() {
				//登录成功
				isLogin = true;
				LoginActivity.this.finish();
			}
		});

	}

	/**
	 * A UIConfig.register_phone value of 1 opens phone registration and any other value opens the
	 * plain form; neither branch passes extras, and this screen is not finished.
	 */
	public void toRegister() {
		if(UIConfig.register_phone==1){
			Intent it = new Intent(this,RegisterPhoneActivity.class);
			startActivity(it);
		}else{
			Intent it = new Intent(this,RegisterActivity.class);
			startActivity(it);
		}
	}
	/**
	 * The first progress dialog is hidden on error, cancel and completion alike; completion opens
	 * a second dialog while the sync request runs.
	 */
	public void onQQlogin(View view){
		showProgressDialog("授权中...");
		ShareSdk.addQQQZonePlatform(getActivity());
		final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				Toast.makeText(getActivity(), "授权错误", Toast.LENGTH_SHORT).show();
				hidenProgressDialog();
			}
			@Override
			public void onComplete(final Bundle value, SHARE_MEDIA platform) {
				hidenProgressDialog();
				// Continues only when the bundle exists and has a non-empty uid; otherwise a
				// failure toast is shown and no request is sent.
				if(value!=null&&!TextUtils.isEmpty(value.getString("uid"))){
					DhNet net = new DhNet("http://a.forum.example/mv3_user_qqsynclogin");
					// Every entry in the authorization bundle becomes a POST parameter, so the
					// server receives whatever keys the platform returned, uid included.
					Set<String> set = value.keySet();
					Iterator<String> ite = set.iterator();
					while (ite.hasNext()) {
						String key = ite.next();
						net.addParam(key, value.get(key));
					}
					showProgressDialog("获取信息中...");
					net.doPost(new NetTask(getActivity()) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							hidenProgressDialog();
							if(response.isSuccess()){
								JSONObject jo = response.jSON();
								// If synclogin is false, the returned name and pswd go straight
								// through UserLoginApi. If it is true, the user is sent to
								// ChangeUserNameActivity with those same values.
								boolean synclogin = JSONUtil.getBoolean(jo, "synclogin");
								if (!synclogin) {
									// 不绑定，直接登录
									UserLoginApi ula = new UserLoginApi(getActivity());
									ula.login(JSONUtil.getString(jo, "name"), JSONUtil.getString(jo, "pswd"), new UserLoginApi.LoginScuuessCallBack() {
										
										@Override
										public void onSuccess() {
											//登录成功
											isLogin = true;
											LoginActivity.this.finish();
										}
									});
								}else{
									 //绑定
								  Intent it = new Intent(getActivity(),ChangeUserNameActivity.class);
								  // The bind screen receives every authorization entry as a string
								  // extra, plus change_type 1 on this QQ path (the WeChat path
								  // passes 2), along with the server's name and pswd.
								  Set<String> set = value.keySet();
		  						  Iterator<String> ite = set.iterator();
								  while (ite.hasNext()) {
									String key = ite.next();
									it.putExtra(key, value.getString(key));
								  }
								  it.putExtra("change_type", 1);
								  it.putExtra("name", JSONUtil.getString(jo, "name"));
								  it.putExtra("pswd", JSONUtil.getString(jo, "pswd"));
								  startActivity(it);
								  // isLogin is still false here, so finish reports onLoginFail to
								  // any loginCall while the user moves on to the bind screen.
								  LoginActivity.this.finish();
								}
							}else{
								// A failed sync response shows the server message and leaves this
								// screen open.
								showToast(response.msg);
							}
						}
					});
					
				}else{
					showToast("授权失败");
				}
			}
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				hidenProgressDialog();
			}
		});
	}
	
	/**
	 * Same flow as onQQlogin but for WeChat: it registers the platform before showing the dialog,
	 * posts the bundle to the WeChat sync endpoint, and passes change_type 2 when the result
	 * requires binding.
	 */
	public void onWeilogin(View view){
		ShareSdk.addWXPlatform(getActivity());
		showProgressDialog("授权中...");
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				
			}
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				hidenProgressDialog();
				Toast.makeText(getActivity(), "授权错误", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(final Bundle value, SHARE_MEDIA platform) {
				hidenProgressDialog();
					DhNet net = new DhNet("http://a.forum.example/mv3_user_wxsynclogin");
					Set<String> set = value.keySet();
					Iterator<String> ite = set.iterator();
					while (ite.hasNext()) {
						String key = ite.next();
						net.addParam(key, value.get(key));
					}
					showProgressDialog("获取信息中...");
					net.doPost(new NetTask(getActivity()) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							hidenProgressDialog();
							if(response.isSuccess()){
								JSONObject jo = response.jSON();
								boolean synclogin = JSONUtil.getBoolean(jo, "synclogin");
								if (!synclogin) {
									// 不绑定，直接登录
									UserLoginApi ula = new UserLoginApi(getActivity());
									ula.login(JSONUtil.getString(jo, "name"), JSONUtil.getString(jo, "pswd"), new UserLoginApi.LoginScuuessCallBack() {
										
										@Override
										public void onSuccess() {
											//登录成功
											isLogin = true;
											LoginActivity.this.finish();
										}
									});
								}else{
									 //绑定
								  Intent it = new Intent(getActivity(),ChangeUserNameActivity.class);
								  Set<String> set = value.keySet();
		  						  Iterator<String> ite = set.iterator();
								  while (ite.hasNext()) {
									String key = ite.next();
									it.putExtra(key, value.getString(key));
								  }
								  it.putExtra("change_type", 2);
								  it.putExtra("name", JSONUtil.getString(jo, "name"));
								  it.putExtra("pswd", JSONUtil.getString(jo, "pswd"));
								  startActivity(it);
								  LoginActivity.this.finish();
								}
							}else{
								showToast(response.msg);
							}
						}
					});
			}
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				hidenProgressDialog();
			}
		});
	}

	/**
	 * Calls super first, then reports the outcome recorded in isLogin and nulls loginCall, so the
	 * callback fires once per assignment even if finish runs again.
	 */
	@Override
	public void finish() {
		super.finish();
		if(loginCall!=null){
			if(isLogin){
				loginCall.onLoginSuccess();
			}else{
				loginCall.onLoginFail();
			}
		}
		loginCall=null;
	}
	/**
	 * Ends the page-level analytics record for this screen and pauses session tracking whenever
	 * the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 页面统计
		 * */
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}
}
