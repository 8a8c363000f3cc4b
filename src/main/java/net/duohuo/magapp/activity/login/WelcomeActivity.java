/*
 * Runs the launch splash and decides where the app goes next. On create it fetches a config, and
 * if the config's "welcome_first" list has entries, the first one is shown as an ad with a seconds
 * countdown; without an ad, a 3-second fallback moves on. A changed app version code sends the
 * user to GuideActivity at once; otherwise jump opens IndexTabActivity, and tapping the ad opens
 * it with the ad's jump URL. The isjumped and hasseead flags stop jump from acting after a
 * navigation or an ad tap, and stored credentials also start a background login.
 */
package net.duohuo.magapp.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.net.UserLoginApi;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magstatistics.MagStatistics;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	@Inject
	UserPerference perference;
	@Inject
	DhDB db;

	@Inject
	IDialog dialog;
	@Inject
	CacheManager cacheManager;

	@InjectView(click = "toSeeAd", id = R.id.bg)
	ImageView bgview;

	/**
	 * Set only when the config lists an ad; the 3-second fallback jumps only while this is false.
	 */
	boolean hasAd = false;
	Handler handler = new Handler();

	@InjectView(id = R.id.close)
	TextView closeV;

	Timer timer;

	/**
	 * Set by tapping the ad; from then on jump does nothing, so the countdown cannot override the
	 * ad's destination.
	 */
	boolean hasseead = false;
	/**
	 * Set by the first jump call or by jumpHelp; later jump calls from the timer, the delayed
	 * runnable or the close button then return without navigating.
	 */
	boolean isjumped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		IUtil.init(this);
		InjectUtil.inject(this);
		loadAd();
		// 初始化友盟推送
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable(new IUmengRegisterCallback() {
			public void onRegistered(String arg0) {
				
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jump();
			}
		});
		// Runs before the fallback is posted; when it opens the guide it sets isjumped, so all
		// later jump calls do nothing.
		jumpHelp();
		// If no ad has arrived within 3000 ms, the app moves on without waiting; an ad arriving
		// later finds isjumped already set, so its timers cannot navigate again.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!hasAd) {
					jump();
				}
			}

		}, 3000);
		// 登录
		if (TextUtils.isEmpty(perference.nickname)
				|| TextUtils.isEmpty(perference.pswd)) {
		} else {
			// Only runs when both nickname and password are stored; the login runs with isback set
			// and an empty success callback, so navigation does not wait for it.
			UserLoginApi loginApi = new UserLoginApi(WelcomeActivity.this);
			loginApi.setIsback(true).login(perference.nickname,
					perference.pswd, new UserLoginApi.LoginScuuessCallBack() {
						@Override
						public void onSuccess() {
							
						}
					});
		}
	}

	public void jumpHelp() {
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Compares the version code as text with the stored helpveison; on a first launch or after
		// an update they differ, so the new code is saved and the guide opens with "isback" set.
		String curversion = info.versionCode+"";
		if(!curversion.equals(perference.helpveison)){
			// 跳转到帮助
			isjumped = true;
			perference.helpveison = curversion;
			perference.commit();
			Intent intent = new Intent(this, GuideActivity.class);
			intent.putExtra("isback", true);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Recycles the splash image after each finish call, which every navigation path makes.
		MagIUtil.recycleImageView(bgview);
	}

	private void loadAd() {
		DhNet dhNet = new DhNet("http://api.forum.example/mv3_index_config");
		// Uses the cache-and-refresh policy; the background step writes each plain response back
		// into the cache under the same URL.
		dhNet.useCache(CachePolicy.POLICY_CACHE_AndRefresh);
		dhNet.doGet(new NetTask(this) {

			@Override
			public void doInBackground(Response response) {
				super.doInBackground(response);
				cacheManager.creata("http://api.forum.example/mv3_index_config",null,response.plain());
			}
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jSON = response.jSON();
				// The statistics upload runs before the success check, using whatever static_url
				// the response holds.
				MagStatistics.get().upload(JSONUtil.getString(jSON, "static_url"));
				if (response.isSuccess()) {
					JSONArray jData = response.jSONArrayFrom("welcome_first");
					if (jData!=null && jData.length() > 0) {
						hasAd = true;
						// Only the first ad entry is used; its "time" field, in seconds, drives
						// both the visible countdown and the delayed jump.
						final JSONObject jo = JSONUtil.getJSONObjectAt(jData, 0);
						displayPic(jo);
						int time = JSONUtil.getInt(jo, "time");
						time(time);
						startDelay(time);
					}
				}
			}
		});
	}

	public void time(final int time) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				// Counter kept inside the task and changed only on the UI thread through
				// runOnUiThread.
				int secondsLeft = time;
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// With time 3, the ticks at 1, 2 and 3 s show 3s, 2s and 1s; the tick
							// at 4 s calls jump, shows 0s, drops the counter to -1 and cancels the
							// timer.
							if(secondsLeft<=0){
								secondsLeft=0;
								jump();
							}
							ViewUtil.bindView(closeV,secondsLeft + "s后跳转");
							secondsLeft--;
							if(secondsLeft<0){
								timer.cancel();
							}
						}
					});
				}
			},1000,1000);
	}

	public void startDelay(int time) {
		// Also calls jump after time seconds, independently of the label; whichever of this and
		// the timer comes first navigates, and isjumped makes the other do nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				jump();
			}
		}, time * 1000);
	}

	public void displayPic(JSONObject jo) {
		bgview.setTag(jo);
		ViewUtil.bindView(bgview, JSONUtil.getString(jo, "picurl"),VF.op_write);
	}

	public void toSeeAd() {
		// Only displayPic sets this tag, so taps before an ad has loaded do nothing.
		JSONObject jo = (JSONObject) bgview.getTag();
		if (jo != null) {
			hasseead = true;
			PackageManager manager = getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String curversion = info.versionCode+"";
			// Same version check as jumpHelp: a match goes to the index with the ad's jump_url;
			// otherwise the new version is saved and the guide opens, here without the isback
			// extra.
			if(curversion.equals(perference.helpveison)){
				// 跳转到首页
				Intent intent = new Intent(this, IndexTabActivity.class);
				intent.putExtra("jumpurl", JSONUtil.getString(jo, "jump_url"));
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return;
			}else{
				perference.helpveison = curversion;
				perference.commit();
				Intent intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return;
			}
		}
	}

	public void jump() {
		// isjumped is set before the version check, so even a call that does not navigate blocks
		// every later one; navigation happens only when the stored version matches, which jumpHelp
		// has already ensured unless it opened the guide itself.
		if(!isjumped && !hasseead){
			isjumped = true;
			PackageManager manager = getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String curversion = info.versionCode+"";
			if(curversion.equals(perference.helpveison)){
				// 跳转到首页
				Intent intent = new Intent(this, IndexTabActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return;
			}
		}
	}
}
