/*
 * Builds the side menu: a profile header that reflects the login state, fixed rows that open user
 * screens, and rows whose destinations come from the index config. onActivityCreated wires every
 * listener and then calls loadConfig. loadConfig reads the config and appends extra rows to
 * actionbox. It also relabels the five fixed service rows. Taps go through one of three paths, and
 * each path checks login first: a fixed activity, a config key resolved at tap time, or a jump URL
 * stored in the row's tag. onResume redraws the header each time the fragment comes back.
 */
package net.duohuo.magapp.activity.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.user.MyDiscussListActivity;
import net.duohuo.magapp.activity.user.MyShowListActivity;
import net.duohuo.magapp.activity.user.SetActivity;
import net.duohuo.magapp.activity.user.UserCollectlistActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧滑菜单
 */
public class MenuLeftFragment extends MagBaseFragment {
	/**
	 * Header views. onResume fills them from the stored user, or resets them to the logged-out
	 * look.
	 */
	@InjectView(id = R.id.head)
	ImageView headV;
	@InjectView(id = R.id.name)
	View nameV;
	@InjectView(id = R.id.loginname)
	View loginnameV;
	@InjectView(id = R.id.tagv)
	ImageView tagV;
	@InjectView(id = R.id.signature)
	TextView signatureV;
	@Inject
	UserPerference perference;
	/**
	 * loadConfig appends one inflated row here for each entry in the config's user_more array.
	 */
	@InjectView(id = R.id.actionbox)
	ViewGroup actionbox;
	/**
	 * Set in onActivityCreated before loadConfig runs, because loadConfig's callback uses it to
	 * inflate rows.
	 */
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.index_menu_left, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
		// The top spacer is shown only when UIConfig asks for a status bar and the device is API
		// 19 or newer; if the layout has no such view, nothing happens.
		if(UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19){ 
			View v = findViewById(R.id.top);
			if(v != null){
				v.setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.tologin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the host activity is IndexTabActivity; any other host fails this cast on
				// the first tap.
				IndexTabActivity tabac = (IndexTabActivity)getActivity();
				tabac.showAccountChange();		
			}
		});
		jump(R.id.myshare, MyShowListActivity.class);
		jump(R.id.mydiscuss, MyDiscussListActivity.class);
		jump(R.id.userlayout, UserHomeActivity.class);
		jump(R.id.myfav, UserCollectlistActivity.class);
		View settingv = findViewById(R.id.setting);
		jump(settingv, SetActivity.class);
		MagIUtil.touchAnimAlpha(settingv);
		View teamworkV = findViewById(R.id.teamwork);
		MagIUtil.touchAnimAlpha(teamworkV);
		// These rows only store a config key now; the real destination is looked up when the row
		// is tapped.
		toconfig(teamworkV, "left_teamwork");
		toconfig(findViewById(R.id.wallet), "system_more.wallet.jump_url");
		toconfig(findViewById(R.id.score_mail), "system_more.mall.jump_url");
		toconfig(findViewById(R.id.coins), "system_more.task.jump_url");
		toconfig(findViewById(R.id.sign), "system_more.signin.jump_url");
		toconfig(findViewById(R.id.exchange), "system_more.exchange.jump_url");
		loadConfig();
	}

	/**
	 * Login is re-checked on every tap; when checkLogin returns false, no activity is started.
	 */
	private void jump(View v, final Class clazz) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserPerference.checkLogin(getActivity(), null)) {
					Intent it = new Intent(getActivity(), clazz);
					startActivity(it);
				}
			}
		});
	}

	private void jump(int id, Class clazz) {
		View v = findViewById(id);
		// Only the myshare row is relabelled: its second child gets the Chinese for "my" followed
		// by the configured show-tab title.
		if (id == R.id.myshare) {
			ViewUtil.bindView(((ViewGroup) v).getChildAt(1), "我的" + getResources().getString(R.string.tab_show_title));
		}
		jump(findViewById(id), clazz);
	}

	/**
	 * Used for rows built by loadConfig. Their tag already holds the jump URL itself, so no config
	 * lookup happens on tap.
	 */
	View.OnClickListener clickjump = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (UserPerference.checkLogin(getActivity(), null)) {
				String key = v.getTag().toString();
				JumpUtil.jumpIn(getActivity(), key);
			}
		}
	};

	/**
	 * The key lives in the view's tag so that one shared listener can serve every row; calling
	 * this again replaces the key.
	 */
	public void toconfig(View v, final String key) {
		v.setTag(key);
		v.setOnClickListener(click);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (UserPerference.checkLogin(getActivity(), null)) {
				// The key is read from the tapped view before the request and captured, so the
				// callback resolves that row's key.
				final String key = v.getTag().toString();
				// Same URL and cache policy as loadConfig, so the tap reads the same config that
				// labelled the rows.
				DhNet net = new DhNet("http://a.forum.example/mv3_index_config");
				net.useCache(CachePolicy.POLICY_CACHE_ONLY);
				net.doGetInDialog(new NetTask(getActivity()) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						JSONObject jo = response.jSON();
						// The tag chooses the config field used as the jump target; for example,
						// the teamwork row reads the "left_teamwork" field.
						String jump = JSONUtil.getString(jo, key);
						JumpUtil.jumpIn(getActivity(), jump);
					}
				});
			}

		}
	};

	public void loadConfig() {
		DhNet net = new DhNet("http://a.forum.example/mv3_index_config");
		net.useCache(CachePolicy.POLICY_CACHE_ONLY);
		net.doGetInDialog(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// On a failed response nothing is added, and the fixed rows keep their layout
				// labels.
				if(response.isSuccess()){
					JSONArray ja = response.jSONArrayFrom("user_more");
					if(ja != null){
						for(int i=0;i<ja.length();i++){
							try {
								JSONObject jo = ja.getJSONObject(i);
								// Each entry becomes one row: child 0 gets the icon, child 1 the
								// name, and the tag holds jump_url for clickjump. A malformed
								// entry is logged and skipped, and later entries are still added.
								ViewGroup v = (ViewGroup)inflater.inflate(R.layout.user_link_more_item, null);
								actionbox.addView(v);
								ViewUtil.bindView(v.getChildAt(0), JSONUtil.getString(jo, "icon"));
								ViewUtil.bindView(v.getChildAt(1), JSONUtil.getString(jo, "name"));
								v.setTag(JSONUtil.getString(jo, "jump_url"));
								v.setOnClickListener(clickjump);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// These labels are set only when user_more was present. All five lookups
						// share one try block, so a missing wallet, mall, task, signin or exchange
						// object leaves that label and every later one unset.
						JSONObject sysMore = response.jSONFrom("system_more");
						try {
							String name = sysMore.getJSONObject("wallet").getString("name");
							TextView tv = (TextView)((ViewGroup)findViewById(R.id.wallet)).getChildAt(1);
							tv.setText(name);
							
							name = sysMore.getJSONObject("mall").getString("name");
							tv = (TextView)((ViewGroup)findViewById(R.id.score_mail)).getChildAt(1);
							tv.setText(name);
							
							name = sysMore.getJSONObject("task").getString("name");
							tv = (TextView)((ViewGroup)findViewById(R.id.coins)).getChildAt(1);
							tv.setText(name);
							
							name = sysMore.getJSONObject("signin").getString("name");
							tv = (TextView)((ViewGroup)findViewById(R.id.sign)).getChildAt(1);
							tv.setText(name);
							
							name = sysMore.getJSONObject("exchange").getString("name");
							tv = (TextView)((ViewGroup)findViewById(R.id.exchange)).getChildAt(1);
							tv.setText(name);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The in-memory image cache is cleared on every resume, before the avatar is bound again.
		ImageLoader.getInstance().clearMemoryCache();
		// Logged in: the stored avatar, name and signature are shown, the signature gets a bubble
		// background with 10dp side padding, and the VIP tag shows when tagvip is 1. Logged out:
		// the header shows prompts and the default avatar, the background is transparent, the left
		// padding is zero and the tag is hidden.
		if (UserPerference.checkLogin(null, null)) { 
			ViewUtil.bindView(headV, (perference.faceurl), VF.op_headround);
			ViewUtil.bindView(nameV, perference.nickname);
			ViewUtil.bindView(signatureV, perference.signature);
			signatureV.setBackgroundResource(R.drawable.sidebar_bubble_bg);
			signatureV.setPadding(DhUtil.dip2px(getActivity(), 10),
					signatureV.getPaddingTop(),
					DhUtil.dip2px(getActivity(), 10),
					signatureV.getPaddingBottom());
			tagV.setVisibility(perference.tagvip == 1 ? View.VISIBLE
					: View.INVISIBLE);
		} else {
			ViewUtil.bindView(nameV, "立即登录");
			headV.setImageResource(R.drawable.sidebar_proifle_default);
			signatureV.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			signatureV.setPadding(0, signatureV.getPaddingTop(),
					signatureV.getPaddingRight(), signatureV.getPaddingBottom());
			ViewUtil.bindView(signatureV, "登录之后更精彩");
			tagV.setVisibility(View.INVISIBLE);
		}

	}
}
