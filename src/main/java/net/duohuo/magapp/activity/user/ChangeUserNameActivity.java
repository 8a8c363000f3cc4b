/*
 * Lets the user set a nickname and saves it to one of two endpoints, picked by the "change_type"
 * extra. The save sends every string extra of the launching intent along with the new name. On a
 * successful reply it logs in again with the new name and the "pswd" extra, and it closes only
 * once that login succeeds.
 */
package net.duohuo.magapp.activity.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Iterator;
import java.util.Set;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.net.UserLoginApi;

public class ChangeUserNameActivity extends MagBaseActivity {

	@InjectView(id = R.id.name)
	EditText nameV;
	@InjectView(id = R.id.clearname, click = "onClear")
	View clearnameV;
	@InjectExtra(name = "change_type")
	Integer type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_username_activity);
		nameV.setText(getIntent().getStringExtra("name"));
		setTitle("编辑昵称");
		setNaviAction("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text gives a toast, unchanged text asks for confirmation first, and any
				// other text saves at once.
				if (TextUtils.isEmpty(nameV.getText())) {
					showToast("用户名不可空");
				} else if (nameV.getText().toString()
						.equals(getIntent().getStringExtra("name"))) {
					dialoger.showDialog(getActivity(), "提示", "你没有修改昵称,确定使用该昵称吗?",
							new DialogCallBack() {
								@Override
								public void onClick(int what) {
									// Only the BUTTON1 choice goes on to save; any other button
									// leaves the screen open.
									if (what == DialogInterface.BUTTON1) {
										saveUserName();
									}
								}
							});
				} else {
					saveUserName();
				}
			}
		});

	}

	public void saveUserName() {
		String url = "";
		// A type of 1 picks the first endpoint and any other value picks the second.
		if (type == 1) {
			url = "http://api.forum.example/mv3_user_qqsyncedit";
		} else {
			url = "http://api.forum.example/mv3_user_wxsyncedit";
		}
		DhNet request = new DhNet(url);
		// Each intent extra becomes a request parameter; Bundle.getString gives null for an extra
		// that is not a string.
		Bundle values = getIntent().getExtras();
		Set<String> keys = values.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				request.addParam(key, values.getString(key));
			} catch (Exception e) {
			}
		}
		// The edited text is sent as "name", and the original nickname also arrives through the
		// "name" extra copied above.
		request.addParam("name", nameV.getText().toString());
		request.doPost(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					response.jSON();
					// Logs in with the new nickname, so the screen stays open if that login does
					// not succeed.
					new UserLoginApi(getActivity()).login(nameV.getText()
							.toString(), getIntent().getStringExtra("pswd"),
							new UserLoginApi.LoginScuuessCallBack() {
								@Override
								public void onSuccess() {
									finish();
								}
							});

				}
			}

		});
	}

	/**
	 * Relies on the text field being child 1 of the clear button's parent.
	 */
	public void onClear(View v) {
		ViewGroup vgp = (ViewGroup) v.getParent();
		((EditText) vgp.getChildAt(1)).setText("");
	}
}
