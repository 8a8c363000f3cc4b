package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.NaviTab;

import org.json.JSONObject;

/**
 * Shows the accounts linked to a user in two tabs. The tapped tab's position in filterLine picks
 * which entry of apis is loaded.
 */
public class UserFriendListActivity extends MagBaseActivity {
	@InjectExtra(name = "userid")
	String userid;
	@InjectView(id = R.id.listview)
	MagListView listV;
	NetJSONAdapter adapter;

	/**
	 * Order matters. Index 0 loads first, and each tab's child index in filterLine selects an
	 * entry here, so tab order and this array must stay aligned.
	 */
	String[] apis = {
			"http://app.example/mv3_user_attentionlist",
			"http://app.example/mv3_user_fanslist" };

	@InjectView(id = R.id.filter_line)
	ViewGroup filterLine;

	@Inject
	UserPerference perference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_renmai_activity);
		if (!TextUtils.isEmpty(userid) && !userid.equals(perference.uid)) {

		}
		setTitle("通讯录");

		listV.setHeaderDividersEnabled(false);
		adapter = new NetJSONAdapter(apis[0], this, R.layout.user_near_item) {
			@Override
			public void bindView(View itemV, int postion, final JSONObject item) {
				super.bindView(itemV, postion, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView sexV = (ImageView) holder.getView(R.id.sex);
				TextView ageV = (TextView) holder.getView(R.id.age);
				ageV.setText(JSONUtil.getString(item, "age"));
				MagIUtil.setSexView(sexV, item);

				holder.getView(R.id.juli).setVisibility(View.GONE);
			}
		};
		adapter.addParam("userid", userid);
		adapter.addField("faceurl", R.id.head, VF.op_write);
		adapter.addField("username", R.id.name);
		adapter.addField("signature", R.id.des);
		adapter.fromWhat("list");
		adapter.showProgressOnFrist(false);
		listV.setAutoLoad();
		listV.setAdapter(adapter);
		listV.autoRefresh();
		new NaviTab(filterLine).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing before swapping the URL keeps rows from the previous tab off screen
				// while the other list loads.
				adapter.clear();
				adapter.dhnet
						.setUrl(apis[filterLine.indexOfChild(v)]);
				listV.autoRefresh();
			}
		});
		listV.setOnItemClickListener(itemclick);
	}

	AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterview, View arg1,
				int position, long arg3) {
			MagListView listV = (MagListView) adapterview;
			NetJSONAdapter adapter = (NetJSONAdapter) listV.getNetAdapter();
			// Taps on header rows give a negative adjusted position and are ignored. For example,
			// with one header, position 0 becomes -1.
			if (position - listV.getHeaderViewsCount() >= 0) {
				JSONObject jo = adapter
						.getTItem(position - listV.getHeaderViewsCount());
				String userid = JSONUtil.getString(jo, "userid");
				// when the entry's userid is the current user, open the other side (fansid)
				if(perference.uid.equals(userid)){
					userid = JSONUtil.getString(jo, "fansid");
				}
				JumpUtil.jumpHome(getActivity(),userid);
			}
		}
	};
}
