/*
 * Base activity for the app's screens. On create it registers with ActivityStack, gets the IDialog
 * service and notifies the push agent. setContentView runs view injection and then wires the back
 * button and the status-bar spacer, so injected fields are usable only after it. Resume and pause
 * pair event injection with analytics calls. Starting activities and finishing apply slide
 * transitions, and finish also unregisters from ActivityStack.
 */
package net.duohuo.magapp.activity.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URLDecoder;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.duohuo.dhroid.activity.ActivityStack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magstatistics.MagStatistics;
import net.duohuo.uikit.util.IUtil;

public class MagBaseActivity extends SwipeBackActivity {

	public IDialog dialoger;


	@Inject
	public EventBus eventbus;

	@InjectExtra(name = "navititle")
	public String navititle;


	public Dialog progressdialog;

	/**
	 * Subclasses set this to false before setContentView to keep the status bar opaque.
	 */
	protected boolean showStatus = true;

	public void showStatueBlankBar() {
		if (!showStatus) {
			return;
		}
		// Makes the status bar translucent on API 19 and later when enabled in UIConfig, and
		// reveals the blank_for_statue spacer if the layout has one.
		if (UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View v = findViewById(R.id.blank_for_statue);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Orientation requests through this method are ignored.
		return ;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		try {
			// Anything thrown while dispatching, Errors included, is caught, and the touch is
			// reported as unhandled.
			handled = super.dispatchTouchEvent(ev);
		} catch (Error | Exception e) {
			System.gc();
		}
		return handled;
	}

	public void setTitle(String title) {
		// A navititle extra overrides the passed title and is URL-decoded, e.g. "a%20b" becomes "a
		// b"; one that doesn't decode, e.g. "5%折", is shown as it is.
		if (!TextUtils.isEmpty(navititle)) {
			try {
				title = URLDecoder.decode(navititle);
			} catch (IllegalArgumentException e) {
				title = navititle;
			}
		}
		if (title == null) {
			title = "";
		}
		// Titles are cut to 8 characters: "abcdefghijk" shows as "abcdefgh".
		if (title.length() > 8) {
			title = title.substring(0, 8);

		}
		super.setTitle(title);
		ViewUtil.bindView(findViewById(R.id.navi_title), title);
	}
	
	/**
	 * Makes the view with this id start clazz, with no extras, when clicked.
	 */
	public void jump(int id,final Class clazz){
		View v = findViewById(id);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity() ,clazz);
				startActivity(it);
			}
		});
	}
	

	/**
	 * Shows the navigation bar's text action with the given label and click handler.
	 */
	public void setNaviAction(String text , View.OnClickListener onClick){
		View	v = findViewById(R.id.navi_action_text);
			v.setVisibility(View.VISIBLE);
		ViewUtil.bindView(v, text);
		v.setOnClickListener(onClick);
			MagIUtil.touchAnimAlpha(v);
	}
	
	/**
	 * Shows the navigation bar's icon action with the given drawable and click handler.
	 */
	public void setNaviIcon(int icon, View.OnClickListener onClick) {
		ImageView v = (ImageView) findViewById(R.id.navi_action);
		v.setVisibility(View.VISIBLE);
		v.setImageResource(icon);
		v.setOnClickListener(onClick);
		MagIUtil.touchAnimAlpha(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unInject in onPause, so event injection is active only while the activity is
		// resumed.
		EventInjectUtil.inject(this);
		MobclickAgent.onResume(this);
		MagStatistics.get().onResume(this);
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventInjectUtil.unInject(this);
		MobclickAgent.onPause(this);
		MagStatistics.get().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
		// Unregisters from ActivityStack, the counterpart of addActivity in onCreate.
		ActivityStack.getInstanse().removeActivity(this);
		overridePendingTransition(R.anim.alpha_in, R.anim.push_right_out);
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IUtil.init(this);
		dialoger = Ioc.get(IDialog.class);
		// Registered here so that ActivityStack can pop this activity later.
		ActivityStack.getInstanse().addActivity(this);
		PushAgent.getInstance(getActivity()).onAppStart();
	}

	// 设置或取消半透明状态栏
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Lets anonymous inner classes reach the activity.
	 */
	public MagBaseActivity getActivity() {
		return this;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.alpha_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_right_in, R.anim.alpha_out);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs here because the injected views exist only after the layout is set.
		InjectUtil.inject(this);
		View backV = findViewById(R.id.navi_back);
		if (backV != null) {
			backV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			MagIUtil.touchAnimAlpha(backV);
		}
		showStatueBlankBar();
	}

	public Dialog showProgressDialog(String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = "加载中...";
		}
		// A dialog that is already showing is reused: a second call returns it with its first
		// message.
		if (progressdialog == null || !progressdialog.isShowing()) {
			progressdialog = dialoger.showProgressDialog(this, msg);
		}
		return progressdialog;
	}

	public void hidenProgressDialog() {
		try {
			// Any exception is ignored, including the case where no dialog has been shown and the
			// field is null.
			progressdialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void showToast(String msg) {
		dialoger.showToastShort(this, msg);
	}
	
	public void finishWithoutAnim(){
		// Calls the superclass finish directly, so the ActivityStack removal and the exit
		// transition in finish are skipped.
		super.finish();

	}
	

}
