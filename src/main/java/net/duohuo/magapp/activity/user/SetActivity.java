/*
 * Runs the settings screen. It shows the size of the image disk cache, clears that cache after the
 * user confirms, and opens configured pages whose addresses come from a cached index config, keyed
 * by each view's tag. It also opens the market page and the guide, and it logs the user out. The
 * cache size is summed on a background task and shown in doInUI. Logout clears cookies, the token
 * and the stored password, removes the push alias and the local MagUser row, fires "logout_out"
 * and finishes.
 */
package net.duohuo.magapp.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;

import java.io.File;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.login.GuideActivity;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends MagBaseActivity {
	
	@InjectView(id=R.id.logout,click="onLogout")
	View logoutV;
	
	@Inject
	UserPerference perference;
	
	@Inject
	DhDB db;
	
	@InjectView(id=R.id.cacheline,click="onClear")
	View cachelayoutV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		setTitle("设置");
		ThreadWorker.execuse(false, new Task(getActivity()){

			// length belongs to the task. doInBackground adds to it and doInUI reads the total
			// afterwards.
			long  length = 0;
			public void doInBackground() {
				super.doInBackground();
				// Only top-level entries of the cache directory are summed; files nested in
				// subfolders are not counted.
				File[] files = ImageLoader.getInstance().getDiskCache().getDirectory().listFiles();
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					length+= file.length();
				}
			};
			
			@Override
			public void doInUI(Object result, Integer transfer) {
				
				// Bytes become megabytes truncated to one decimal, then whole megabytes. For
				// example, 31457280 bytes gives 300, then 30, and "30M" is shown.
				ViewUtil.bindView(findViewById(R.id.cachetext), ((int)(length/1024f/1024f*10f))/10+"M");
			}
			
		});
		// Each view stores its config key as its tag, and the shared click listener reads that
		// tag.
		toconfig(R.id.score,"left_dianping");
		toconfig(R.id.reback,"left_feedfack");
		toconfig(R.id.invite,"invite_url");
		toconfig(R.id.about,"about_url");
		
		// This replaces the listener that toconfig just set on the score view, so tapping score
		// opens the market page instead of the config page.
		findViewById(R.id.score).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market URI points at this app's own package name.
				Uri localUri = Uri.parse("market://details?id="
				+ getPackageName());
		    Intent it = new Intent(Intent.ACTION_VIEW, localUri);
		    startActivity(it);
			}
		});
		
		findViewById(R.id.welcome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(),GuideActivity.class);
				startActivity(it);
			}
		});
	}
	
	public void toconfig(int id,String key){
		View v = findViewById(id);
		v.setTag(key);
		v.setOnClickListener(click);
	}
	
	// Opens the page whose address is stored under the view's tag in the cached index config
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag must have been set by toconfig, otherwise toString is called on null.
			final String key = v.getTag().toString();
			DhNet net= new DhNet("http://a.forum.example/mv3_index_config");
			// With a cache-only policy no network request is made. The address comes from a config
			// response stored earlier.
			net.useCache(CachePolicy.POLICY_CACHE_ONLY);
			net.doGet(new NetTask(getActivity()){
				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject jo = response.jSON();
					try {
						// getString throws JSONException when the key is missing. The exception is
						// caught and printed, and no page opens.
						String jump = jo.getString(key);
						JumpUtil.jumpIn(getActivity(), jump);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
	
	public void onClear(View view){
		dialoger.showDialog(getActivity(), "提示", "你确定删除缓存文件吗", new DialogCallBack() {
			@Override
			public void onClick(int what) {
				// Only the positive answer clears the cache. Any other answer leaves it untouched.
				if(what==DialogInterface.BUTTON_POSITIVE){
					ThreadWorker.execuse(true, new Task(getActivity()){

						@Override
						public void doInBackground() {
							super.doInBackground();
							// Exceptions during deletion are swallowed and file.delete results are
							// not checked, so doInUI still shows "0M" and the success toast.
							try{
								File[] files = ImageLoader.getInstance().getDiskCache().getDirectory().listFiles();
								for (int i = 0; i < files.length; i++)
								{
									File file = files[i];
									file.delete();
								}
							}catch (Exception e) {
							}
						}
						
						@Override
						public void doInUI(Object result, Integer transfer) {
							ViewUtil.bindView(findViewById(R.id.cachetext), "0M");
							showToast("清除成功");
						}
						
					});
				}
			}
		});
	}
	
	
	
	/**
	 * The token and password are committed before the uid is used. The uid is kept because the
	 * alias removal and the database lookup below both need it.
	 */
	public void onLogout(){
		
		
		DhNet.clearCookies();
		perference.token= null;
		perference.pswd = "";
		
		perference.commit();
		try {
			// The alias is "userid_" plus the uid, under the alias type "MAGAPP".
			PushAgent.getInstance(getActivity()).removeAlias("userid_"+perference.uid, "MAGAPP");//删除别名
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The first cached MagUser row for this uid is deleted if one exists. With no match,
		// nothing is deleted.
		MagUser user = db.queryFrist(MagUser.class, "userid=?", perference.uid);
		
		if(user!=null){
			db.delete(user);
			
		}
		DhNet.clearCookies();
		
		// Other listeners registered for "logout_out" react to the logout before this screen
		// closes.
		Ioc.get(EventBus.class).fireEvent("logout_out");
		
		finish();
		

	}
	
	
}
