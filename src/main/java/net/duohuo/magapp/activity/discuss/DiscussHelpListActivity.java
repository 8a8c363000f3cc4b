/*
 * Shows a paged list of help questions with a "提问" action that opens DiscussPostActivity after
 * login. Rows are read from the "list" key of the help-list endpoint's response. The first
 * successful response also supplies a "forum" object that is cached in forum. Once forum is known,
 * the post screen opens preset to that forum's fid and the decoded navigation title with canChange
 * false; before then it opens with no preset.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;


import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussHelpListActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview)
	MagListView listV;
	NetJSONAdapter adapter;
	JSONObject forum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("帮帮");
		setNaviAction("提问", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						Intent it = new Intent(getActivity(), DiscussPostActivity.class);
						if (forum != null) {
							it.putExtra("fid", JSONUtil.getString(forum, "fid"));
							// navititle may be null; only a non-null value goes through
							// JumpUtil.decode.
							it.putExtra("title", navititle == null ? null : JumpUtil.decode(navititle));
							it.putExtra("canChange", false);
						}
						startActivity(it);
						
					}
					@Override
					public void onLoginFail() {
						
					}		
				});
				
				

			}
		});
		
		adapter = new NetJSONAdapter("http://api.forum.example/mv3_cms_helplist", this, R.layout.discuss_help_list_item);
		adapter.addField("pubdate",R.id.time,VF.neartime);
		// Every request carries an empty fid parameter.
		adapter.addParam("fid", "");
		adapter.addField("faceurl",R.id.head);
		adapter.addField("username", R.id.name);
		adapter.addField("title",R.id.content);
		adapter.addField("click",R.id.renqi);
		adapter.fromWhat("list");
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			
			@Override
			public void callBack(Response response) {

					// Only the first successful response sets forum. If "forum" is missing, the
					// exception is logged and forum stays null, so the next successful load tries
					// again.
					if(response.isSuccess()&&forum == null){//直接转换一次，不是data对象。
						JSONObject jo = response.jSON();
						try {
							forum = jo.getJSONObject("forum");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
			}
		});
		adapter.showProgressOnFrist(false);
		adapter.showNext();
		listV.setDivider(null);
		listV.setAdapter(adapter);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
	}
	

}
