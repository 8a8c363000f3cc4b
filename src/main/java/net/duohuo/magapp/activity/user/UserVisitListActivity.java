/*
 * Pages through API.User.visitlist for the stored uid with a NetJSONAdapter. Most columns bind
 * through addField, while the overridden bindView adds the age text and the sex icon. The list
 * loads more pages as it scrolls, and its first load starts in onCreate. Row taps go to toDetail,
 * which maps the list position to the adapter index and opens that visitor's home through
 * JumpUtil.jumpHome.
 */
package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONObject;

/**
 * The users who visited my home page, newest first, with the time of the visit. A tap opens the
 * visitor's home page.
 */
public class UserVisitListActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview, itemClick = "toDetail")
	MagListView listV;
	@Inject
	UserPerference perference;
	NetJSONAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("最近访客");
		listV.setEmptyView(findViewById(R.id.listview_empty));
		// Replaces the shared empty layout's text for this screen.
		ViewUtil.bindView(findViewById(R.id.list_empty_text), "还没有人来访");
		adapter = new NetJSONAdapter(API.User.visitlist, this, R.layout.user_near_item) {
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				// super.bindView fills the addField columns first; the age and sex views are then
				// set from the same row.
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				((TextView) holder.getView(R.id.age)).setText(JSONUtil.getString(item, "age"));
				MagIUtil.setSexView((ImageView) holder.getView(R.id.sex), item);
			}
		};
		// The visits requested are those of the stored uid, the logged-in user.
		adapter.addParam("userid", perference.uid);
		adapter.addField("faceurl", R.id.head, VF.op_write);
		adapter.addField("username", R.id.name);
		adapter.addField("signature", R.id.des);
		// pubdate goes into R.id.juli through the VF.neartime formatter.
		adapter.addField("pubdate", R.id.juli, VF.neartime);
		adapter.fromWhat("list");
		adapter.showProgressOnFrist(false);
		listV.setAutoLoad();
		listV.setAdapter(adapter);
		listV.autoRefresh();
	}

	public void toDetail(AdapterView<?> parent, View view, int position, long id) {
		// Positions before the first data row belong to headers and are ignored.
		if (position - listV.getHeaderViewsCount() >= 0) {
			JSONObject jo = adapter.getTItem(position - listV.getHeaderViewsCount());
			JumpUtil.jumpHome(getActivity(), JSONUtil.getString(jo, "userid"));
		}
	}
}
