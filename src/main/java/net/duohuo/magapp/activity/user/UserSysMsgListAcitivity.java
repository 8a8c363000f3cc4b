package net.duohuo.magapp.activity.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONObject;

/**
 * Lists system messages. Opening it marks them all as seen by zeroing the stored unread count.
 */
public class UserSysMsgListAcitivity extends MagBaseActivity {

	NetJSONAdapter adapter;
	@InjectView(id=R.id.listview)
	MagListView listV;
	@Inject
	UserPerference perference;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("系统消息");
		listV.setEmptyView(findViewById(R.id.listview_empty));
		ViewUtil.bindView(findViewById(R.id.list_empty_text), "暂无系统消息");
		adapter = new NetJSONAdapter("http://app.example/mv3_msg_remindlist",this,R.layout.user_sysmsg_item){
			@Override
			public void bindView(View itemV, int postion, JSONObject item) {
				super.bindView(itemV, postion, item);
				// Status 2 hides the dot, and every other value shows it. INVISIBLE rather than
				// GONE keeps the dot's space, so row layout does not shift.
				int status = JSONUtil.getInt(item,"status");
				System.out.println(postion+" " +status);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				holder.getView(R.id.dot).setVisibility(status==2?View.INVISIBLE:View.VISIBLE);
			}
		};
		adapter.addField("content", R.id.content);
		adapter.addField("pubdate", R.id.time,"neartime");
		adapter.fromWhat("list");
		adapter.refresh();
		listV.setAdapter(adapter);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
		// This is the counter behind the system-message badge in UserIndexFragment. The commit
		// persists the zero so the badge clears on its next bind.
		perference.msgcount = 0;
		perference.commit();
		setNaviAction("清空", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialoger.showDialog(getActivity(), "提示", "你确定清空所有系统消息", new DialogCallBack() {
					@Override
					public void onClick(int what) {
						// Only the positive button sends the clear request.
						if (what == Dialog.BUTTON_POSITIVE) {
							DhNet net = new DhNet("http://app.example/mv3_user_killsystmemsg");
							net.doGetInDialog(new NetTask(getActivity()) {
								@Override
								public void doInUI(Response response, Integer transfer) {
									// After the clear request, the list is reloaded from the
									// server rather than emptied locally.
									adapter.refresh();
								}
							});
						}
					}
				});
			}
		});
	}
}
