/*
 * Shows a forum section's detail page: a header with the section's name, description and a row of
 * avatars, above a list of users loaded for the section id passed in. The header name is first
 * filled from the launch extra, then replaced when a load succeeds and bindListHead reads the
 * response's data object. Each avatar view carries its JSON as a tag, so the one shared onClick
 * can open the matching target.
 */
package net.duohuo.magapp.activity.discuss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块详情
 */
public class DiscussInfoHomeActivity extends MagBaseActivity implements View.OnClickListener{

	@InjectExtra(name = "fid")
	String fid;
	
	@InjectExtra(name = "name")
	String name;

	@InjectView(id = R.id.listview)
	MagListView listV;

	@InjectView(layout = R.layout.discuss_info_home)
	ViewGroup headV;
	
	@InjectView(id = R.id.userline, inView = "headV")
	ViewGroup topUserLine;

	NetJSONAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("\u7248\u5757\u8be6\u60c5");
		// The header is added before setAdapter so it sits above the user rows.
		listV.addHeaderView(headV);
		// Placeholder until the load returns; bindListHead overwrites it with the server's name.
		ViewUtil.bindView(headV.findViewById(R.id.name), name);

		adapter = new NetJSONAdapter("http://api.forum.example/mv3_bbs_forumview", getActivity(),
				R.layout.user_info_item) {

			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView sexV = (ImageView) holder.getView(R.id.sex);
				// Besides the mapped avatar and name fields, each row gets its sex icon set from
				// the row JSON.
				MagIUtil.setSexViewLink(sexV, item);
			}

		};
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			
			@Override
			public void callBack(Response response) {
				bindListHead(response.jSONFrom("data"));
				// The user-list captions stay hidden unless at least one row loaded, so an empty
				// list shows no caption.
				int count = adapter.getCount();
				if(count>0){
					headV.findViewById(R.id.userstext).setVisibility(View.VISIBLE);
					headV.findViewById(R.id.userstextline).setVisibility(View.VISIBLE);
				}
			}
		});
		adapter.addParam("fid", fid);
		adapter.addField("faceurl", R.id.head);
		adapter.addField("username", R.id.name);
		adapter.setJump(UserHomeActivity.class, "userid", "userid");
		adapter.fromWhat("user_hot");
		adapter.refresh();
		adapter.singleList();
		listV.setAdapter(adapter);
	}
	

	public void bindListHead(JSONObject jo){
		try {
			// getJSONArray throws when user_banzhu is absent; control then jumps to the catch
			// before the old avatars are removed, leaving avatars, name and description unchanged.
			JSONArray array = jo.getJSONArray("user_banzhu");
			// Clearing first stops a repeated load from appending a second set of avatars.
			topUserLine.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				View v = inflater.inflate(R.layout.user_item_head, null);
				// The tag lets onClick recover this entry's JSON without tracking an index.
				v.setTag(data);
				v.setOnClickListener(this);
				topUserLine.addView(v);
				ViewUtil.bindView(v.findViewById(R.id.pic), JSONUtil.getString(data, "faceurl"),VF.op_headround);
			}
			ViewUtil.bindView(headV.findViewById(R.id.name), JSONUtil.getString(jo, "name"));	
			ViewUtil.bindView(headV.findViewById(R.id.des), JSONUtil.getString(jo, "des"));	
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		JSONObject jo = (JSONObject) v.getTag();
		if(jo!=null){
			JumpUtil.jump(getActivity(), jo);
		}
	}


}
