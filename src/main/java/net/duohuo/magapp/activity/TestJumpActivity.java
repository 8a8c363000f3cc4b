/*
 * Shows a list loaded from API.Global.getAppAction() with each row's "name" field in a
 * category-item layout, then passes the list and its adapter to JumpUtil.jumpAdapter.
 */
package net.duohuo.magapp.activity;

import android.os.Bundle;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

public class TestJumpActivity extends MagBaseActivity {

	@InjectView(id=R.id.listview)
	MagListView listV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("跳转测试");
		NetJSONAdapter adapter = new NetJSONAdapter(API.Global.getAppAction(), getActivity(), R.layout.discuss_cat_item);
		// Rows are read from the "data" key of the JSON response.
		adapter.fromWhat("data");
		adapter.addField("name" , R.id.name);
		adapter.refresh();
		listV.setAdapter(adapter);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
	}

}
