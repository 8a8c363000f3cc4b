/*
 * Shows a list of couriers loaded from the express list endpoint, with each row's picture, title,
 * contact name and phone. The call button on a row opens the dialer with that row's number.
 */
package net.duohuo.magapp.activity.otherlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONObject;

public class ExpressListActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview)
	MagListView listV;
	NetJSONAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("快递");
		// Rows use service_express_item. Each addField maps a JSON key to a view id in that
		// layout.
		adapter =  new NetJSONAdapter("http://a.forum.example/mv3_cms_expresslist", ExpressListActivity.this, R.layout.service_express_item);
		adapter.addField("picurl", R.id.head);
		adapter.addField("title", R.id.title);
		adapter.addField("lxphone", R.id.phone);
		adapter.addField("lxname", R.id.name);
		adapter.setOnInViewClickListener(R.id.call, new BeanAdapter.InViewClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position,
					Object values) {
				JSONObject object = (JSONObject)values;
				String phone = JSONUtil.getString(object, "lxphone");
				// An empty or absent lxphone leaves the button doing nothing. ACTION_DIAL only
				// fills in the dialer; it does not place the call.
				if(!TextUtils.isEmpty(phone)){
					Uri uri = Uri.parse("tel:" + JSONUtil.getString(object, "lxphone") );
					Intent it = new Intent(Intent.ACTION_DIAL, uri );
					startActivity(it);
				}
			}
		});
		// Items are read from the response's "list" array. The adapter is attached after refresh
		// is requested.
		adapter.fromWhat("list");
		adapter.refresh();
		listV.setAdapter(adapter);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
	}	
}
