/*
 * Shows the signed-in user's profile settings and sends each change to the server. onResume
 * fetches the user detail into userInfo, and bindUserInfo copies its fields into the views and the
 * preferences. The sex, single-status and birth pickers each update userInfo, refresh their view
 * and post that one field through saveUserInfo. The signature and phone lines open other screens,
 * and their results appear when onResume reloads. The chat vibration and chat-enabled switches
 * only write local preferences. Every handler shares userInfo, which stays an empty object until
 * the first load succeeds.
 */
package net.duohuo.magapp.activity.user;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.BlacklistActivity;
import com.umeng.message.PushAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.net.UserLoginApi;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.uikit.view.DhCheckBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人设置
 * 
 */
public class InfoSettingActivity extends MagBaseActivity {

	/**
	 * Both this line and linesignature go to onLineClck, which tells them apart by view id.
	 */
	@InjectView(click = "onLineClck", id = R.id.lineage)
	View lineageV;
	@InjectView(id = R.id.sex)
	TextView sexV;

	@InjectView(click = "onSex", id = R.id.sexline)
	View sexlineV;

	@InjectView(click = "onLineClck", id = R.id.linesignature)
	View linesignatureV;

	@InjectView(id = R.id.issingle)
	TextView singleV;
	@InjectView(id = R.id.ishiden)
	DhCheckBox ishidenV;
	@InjectView(id = R.id.istalknotice)
	DhCheckBox istalknoticeV;
	@InjectView(id = R.id.istalkopen)
	DhCheckBox istalkOpenV;

	@InjectView(click = "onSingle", id = R.id.issingleline)
	View issinglelineV;
	@Inject
	UserPerference perference;
	@Inject
	DhDB db;
	/**
	 * Until a load succeeds, handlers read empty strings and zeros from this object. Each
	 * successful load replaces it whole.
	 */
	JSONObject userInfo = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_home_my);
		setTitle("个人设置");
		jump(R.id.blacknameline, BlacklistActivity.class);
		ishidenV.setOnCheckChangeListener(new DhCheckBox.OnCheckChangeListener() {
			@Override
			public void onChange(View v, boolean flag) {
				saveUserInfo("showtype", flag ? "1" : "0");
			}
		});
		// A local-only setting, restored from preferences before its listener is attached.
		istalknoticeV.setChecked(perference.chatvibrator);
		istalknoticeV.setOnCheckChangeListener(new DhCheckBox.OnCheckChangeListener() {
			@Override
			public void onChange(View v, boolean flag) {
				if (!flag) {
					showToast("关闭后聊天信息不再震动提醒");
				}
				perference.chatvibrator = flag;
				perference.commit();
			}
		});
		// Turning chat off logs the chat session out and turning it on logs it in. The flag is
		// saved after that call.
		istalkOpenV.setChecked(perference.chatopen);
		istalkOpenV.setOnCheckChangeListener(new DhCheckBox.OnCheckChangeListener() {
			@Override
			public void onChange(View v, boolean flag) {
				if (!flag) {
					showToast("关闭后你将不能发送和结束聊天信息");
					new UserLoginApi(getActivity()).loginoutChat();
				} else {
					new UserLoginApi(getActivity()).loginChat();
				}
				perference.chatopen = flag;
				perference.commit();
			}
		});
		findViewById(R.id.phoneline).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Read from the last loaded userInfo. An empty value, which is also what it holds
				// before any load, opens the binding screen. Otherwise the change screen opens
				// with the current number.
				final String phone = JSONUtil.getString(userInfo, "phone");
				if (TextUtils.isEmpty(phone)) { //没有手机,编辑界面绑定
					Intent it = new Intent(getActivity(), UserPhoneEditActivity.class);
					startActivity(it);
				} else { //更换手机
					Intent it = new Intent(getActivity(), BindPhoneActivity.class);
					it.putExtra("phone", phone);
					startActivity(it);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so edits made in the signature or phone screens show up on
		// return.
		loadUserInfo();
	}

	public void loadUserInfo() {
		DhNet net = new DhNet("http://a.forum.example/mv3_user_detail");
		net.doGet(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer arg1) {
				if (response.isSuccess()) {
					// A failed response leaves the previous userInfo and views as they were.
					userInfo = response.jSONFrom("data");
					bindUserInfo();
				}
			}
		});

	}

	private void bindUserInfo() {
		ViewUtil.bindView(findViewById(R.id.signature), JSONUtil.getString(userInfo, "signature"));
		// The signature is also cached in preferences, not only shown.
		perference.signature = JSONUtil.getString(userInfo, "signature");
		perference.commit();
		ViewUtil.bindView(findViewById(R.id.birth), JSONUtil.getString(userInfo, "birth"));
		// A type of 1 shows 是 and 2 shows 否. Any other value, including 0 or a missing key, shows
		// 保密. These are the same codes onSingle sends.
		int dansheng = JSONUtil.getInt(userInfo, "type");
		singleV.setText(dansheng == 1 ? "是" : (dansheng == 2 ? "否" : "保密"));
		if (TextUtils.isEmpty(JSONUtil.getString(userInfo, "phone"))) {
			ViewUtil.bindView(findViewById(R.id.phone), "暂未绑定");
		} else {
			ViewUtil.bindView(findViewById(R.id.phone), JSONUtil.getString(userInfo, "phone"));
		}
		ishidenV.setChecked(JSONUtil.getBoolean(userInfo, "showtype"));
		bindSex();

	}

	public void onSex(View v) {
		// Sheet index 1 (女) stores sex code 2, and any other index stores code 1. userInfo is
		// updated before bindSex, so the label changes without a reload.
		ActionSheet sheet = new ActionSheet(getActivity(), new String[] { "男", "女" });
		sheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {

			@Override
			public void onAction(int what, String action) {
				try {
					if (what == 1) { //女
						userInfo.put("sex", 2);
						saveUserInfo("sex", "2");
					} else {
						userInfo.put("sex", 1);
						saveUserInfo("sex", "1");
					}
					bindSex();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		sheet.show(getActivity());

	}

	public void onSingle(View view) {
		// Sheet index 0 sends type 1, index 1 sends type 2, and any other index sends type 0. This
		// matches the decoding in bindUserInfo.
		ActionSheet sheet = new ActionSheet(getActivity(), new String[] { "单身", "非单身", "保密" });
		sheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {

			@Override
			public void onAction(int what, String action) {
				try {
					if (what == 0) {
						singleV.setText("是");
						userInfo.put("type", 1);
						saveUserInfo("type", "1");
					} else if (what == 1) {
						singleV.setText("否");
						userInfo.put("type", 2);
						saveUserInfo("type", "2");
					} else {
						singleV.setText("保密");
						userInfo.put("type", 0);
						saveUserInfo("type", "0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		sheet.show(getActivity());

	}

	/**
	 * Sends one field name and value per call to the edit endpoint. Callers update userInfo and
	 * the views themselves; this method only transmits the change.
	 */
	public void saveUserInfo(String name, String value) {
		DhNet net = new DhNet("http://a.forum.example/mv3_user_edit");
		net.addParam(name, value);
		net.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
				}
			}
		});
	}

	@SuppressLint("InlinedApi")
	public void onLineClck(View v) {
		if (v.getId() == R.id.lineage) {
			// For example, "1985-7-3" gives 1985, 6, 3, with the month made zero-based for
			// DatePickerDialog. Parsing stops at the first bad or missing part, which keeps that
			// part and later ones at the 1990-01-01 default. An empty string keeps all three
			// defaults.
			String birth = JSONUtil.getString(userInfo, "birth");
			int[] time = new int[] { 1990, 1, 1 };
			try {
				String bs[] = birth.split("-");
				time[0] = Integer.parseInt(bs[0]);
				time[1] = Integer.parseInt(bs[1]) - 1;
				time[2] = Integer.parseInt(bs[2]);
			} catch (Exception e) {
			}
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Turns the month back into a one-based number with no zero padding:
							// 2000, 0, 5 becomes "2000-1-5". The yyyy-MM-dd parser still reads
							// that form.
							String birth = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
							SimpleDateFormat dateformate = new SimpleDateFormat("yyyy-MM-dd");
							try {
								Date date = dateformate.parse(birth);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								// A date after now returns before it is stored, shown or sent.
								if (Calendar.getInstance().before(cal)) {
									showToast("选择时间不能大与当前时间");
									return;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							try {
								// Stored in userInfo first, so the birth view below is rebound
								// from the new value and then the value is sent.
								userInfo.put("birth", birth);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ViewUtil.bindView(findViewById(R.id.birth), JSONUtil.getString(userInfo, "birth"));
							saveUserInfo("birth", birth);

						}
					}, time[0], time[1], time[2]);
			datePickerDialog.show();

		} else {
			// Any other line opens the generic edit screen, which posts to the same edit endpoint.
			// Only the signature line gets its extras from this switch.
			Intent it = new Intent(getActivity(), SimpleEditActivity.class);
			it.putExtra("url", "http://a.forum.example/mv3_user_edit");
			switch (v.getId()) {
			case R.id.linesignature:
				it.putExtra("title", "修改签名");
				it.putExtra("hint", "输入签名...");
				it.putExtra("name", "signature");
				it.putExtra("content", JSONUtil.getString(userInfo, "signature"));
				it.putExtra("minlines", 4);
				break;
			}
			startActivity(it);
		}

	}

	private void bindSex() {
		// A missing or zero sex is treated as female: it is set to 2 and sent to the server. Each
		// bind that finds sex 0 therefore posts an edit.
		if (JSONUtil.getInt(userInfo, "sex") == 0) {
			try {
				userInfo.put("sex", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			saveUserInfo("sex", "2");
		}
		if (JSONUtil.getInt(userInfo, "sex") == 2) {
			sexV.setText("女");
		} else {
			sexV.setText("男");
		}
	}

	/**
	 * Clears cookies, the token and the password, then removes the push alias built from the uid.
	 * The uid is not cleared, so the alias and the database lookup below still use it.
	 */
	public void onLogout() {
		DhNet.clearCookies();
		perference.token = null;
		perference.pswd = "";
		perference.commit();
		try {
			PushAgent.getInstance(getActivity()).removeAlias("userid_" + perference.uid, "MAGAPP");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Deletes the cached user row for this uid only if one exists. Then the "logout_out" event
		// is fired and the screen closes.
		MagUser user = db.queryFrist(MagUser.class, "userid=?", perference.uid);
		if (user != null) {
			db.delete(user);
		}
		Ioc.get(EventBus.class).fireEvent("logout_out");
		finish();

	}

}
