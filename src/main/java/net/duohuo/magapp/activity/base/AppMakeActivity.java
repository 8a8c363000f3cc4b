/*
 * Screen for editing the layout settings held in UIConfig.configjo. On create it warns by toast if
 * push registration is missing or if the package's receiver.MyPushIntentService class can't be
 * loaded. It then fills each setting row from the config and wires that row's minus and plus
 * buttons. OK validates every row against its range, writes the values back, saves the JSON to the
 * cache and re-parses it. It then clears the activity stack back to GuideActivity and opens
 * IndexTabActivity.
 */
package net.duohuo.magapp.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;

import net.duohuo.dhroid.activity.ActivityStack;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.login.GuideActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.util.UIConfig;

import org.json.JSONException;

public class AppMakeActivity extends MagBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_make_activity);

		String deviceid = PushAgent.getInstance(getActivity()).getRegistrationId();
		if (TextUtils.isEmpty(deviceid)) {
			showToast("推送注册失败,可能推送注册信息不对");
		}
		// The class is looked up only to check that it exists; failure just shows a toast.
		String clazz = getApplication().getPackageName() + ".receiver.MyPushIntentService";
		try {
			Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			showToast("推送的MyPushIntentService位置不存在,请放到对应包名下");
		}
	

		// Each row is a ViewGroup laid out as label, value, minus button, plus button. The value
		// view's tag is its config key, and its hint is the range written as "min~max".
		LinearLayout linV = (LinearLayout) findViewById(R.id.fields);
		for (int i = 0; i < linV.getChildCount(); i++) {
			ViewGroup lineV = (ViewGroup) linV.getChildAt(i);
			TextView text = (TextView) lineV.getChildAt(1);
			String tag = (String) text.getTag();
			try {
				// If the key is missing from the config, the value keeps its layout text.
				text.setText(UIConfig.configjo.getString(tag));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			View jian = lineV.getChildAt(2);
			jian.setOnClickListener(this);
			View jia = lineV.getChildAt(3);
			jia.setOnClickListener(this);

		}
		// index_tab is a free-text setting with no range check.
		EditText text = (EditText) findViewById(R.id.index_tab);
		try {
			text.setText(UIConfig.configjo.getString("index_tab"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout linV = (LinearLayout) findViewById(R.id.fields);
				for (int i = 0; i < linV.getChildCount(); i++) {
					ViewGroup lineV = (ViewGroup) linV.getChildAt(i);
					TextView text = (TextView) lineV.getChildAt(1);
					// Each row is checked in order before its value is stored.
					int num= Integer.parseInt(text.getText().toString());
					String hint = text.getHint().toString();
					String[] nums = hint.split("~");
					// With hint "1~5" and value 7, this shows "<label>的范围为1~5" and returns without
					// saving, caching or leaving the screen.
					if(num<Integer.parseInt(nums[0]) || num >  Integer.parseInt(nums[1])){
						TextView label = (TextView) lineV.getChildAt(0);
						showToast(label.getText() + "的范围为" +hint);
						return ;
					}
					String tag = (String) text.getTag();
					try {
						UIConfig.configjo.put(tag,text.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				EditText text = (EditText) findViewById(R.id.index_tab);
				try {
					UIConfig.configjo.put("index_tab", text.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CacheManager cache = Ioc.get(CacheManager.class);
				// Persists the edited config under UIConfig.cachekey.
				cache.creata(UIConfig.cachekey, null, UIConfig.configjo.toString());
				// Re-parses the config so the new values take effect before the index screen
				// opens.
				UIConfig.init();// 重新解析配置文件
				ActivityStack.getInstanse().popUntilActivity(GuideActivity.class);
				Intent it = new Intent(getActivity(), IndexTabActivity.class);
				startActivity(it);
			}
		});

	}

	@Override
	public void onClick(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		int index = parent.indexOfChild(v);
		TextView text = (TextView) parent.getChildAt(1);
		int num;
		if (index == 2) {
			num=  Integer.parseInt(text.getText().toString()) - 1 ;
		} else {
			num=  Integer.parseInt(text.getText().toString()) + 1;
		}
		String hint = text.getHint().toString();
		String[] nums = hint.split("~");
		// Example: with hint "1~3" and value 3, plus gives 4, which is above 3, so a toast shows
		// and the value stays 3.
		if(num<Integer.parseInt(nums[0]) || num >  Integer.parseInt(nums[1])){
			TextView label = (TextView) parent.getChildAt(0);
			showToast(label.getText() + "的范围为" +hint);
		}else{
			text.setText(""+num);
		}
	}

}
