/*
 * Lists the items the user has collected. Each row is widened so that a delete menu can slide in
 * from the right. Tapping a row opens its jump_url with the collect id appended. Deleting removes
 * the row locally and posts the delete, and a failed post or an error reloads the whole list.
 * While the screen is resumed, a "collect_del" event also reloads the list.
 */
package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.user.view.SlideMsgListView;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONObject;

public class UserCollectlistActivity extends MagBaseActivity {
	@InjectView(id = R.id.list)
	SlideMsgListView listView;

	NetJSONAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_collect_list);
		setTitle("我的收藏");
		listView.setEmptyView(findViewById(R.id.listview_empty));
		ViewUtil.bindView(findViewById(R.id.list_empty_text), "暂无收藏");
		adapter = new NetJSONAdapter("http://a.forum.example/mv3_user_collectlist",getActivity() ,R.layout.user_collect_item){
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				// The width is set only while the row's tag is still null. Recycled rows whose tag
				// is already set are not resized again.
				if(itemV.getTag() == null){
					// widen the content so the slide-out delete menu sits off screen
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					View v = holder.getView(R.id.contentbox);
					ViewGroup.LayoutParams params = v.getLayoutParams();
					// The content is the screen width plus 90dp. For example, a 1080px screen at
					// density 3 gives 1080 + 270 = 1350px.
					params.width = IUtil.getDisplayWidth() + DhUtil.dip2px(UserCollectlistActivity.this.getActivity(), 90);
					v.setLayoutParams(params);
				}
				super.bindView(itemV, position, item);
			}
		};
		
		// The date field goes through VF.neartime before it is shown in the time view.
		adapter.addField("date", R.id.time, VF.neartime);
		adapter.addField("title",R.id.title);
		adapter.fromWhat("list");
		// menuright is the delete button revealed by sliding a row.
		adapter.setOnInViewClickListener(R.id.menuright, new BeanAdapter.InViewClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position,
					Object values) {
				// The row is removed locally before the server delete. A failed delete reloads
				// the list, which brings the row back.
				adapter.remove(position);
				delCollect(JSONUtil.getString((JSONObject)values, "id"));
			}
		});
		adapter.refresh();
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on header or footer rows fall outside 0..count-1 and are ignored.
				int index = position - listView.getHeaderViewsCount();
				if(index<0 || index>=adapter.getCount()){
					return ;
				}
				JSONObject jo = adapter.getTItem(position - listView.getHeaderViewsCount());
				String jump_url = JSONUtil.getString(jo, "jump_url");
				// A URL without a query gets "?" first. "a/b" becomes "a/b?&magcollectid=7", and
				// "a/b?x=1" becomes "a/b?x=1&magcollectid=7".
				if(!jump_url.contains("?")){
					jump_url +="?";
				}
				JumpUtil.jumpIn(getActivity(), jump_url + "&magcollectid="+ JSONUtil.getString(jo, "id"));
			}
		});
	}
	
	
	/**
	 * Sends a POST to the delete endpoint with the collect id as the "id" parameter.
	 */
	public void delCollect(String id){
		DhNet net = new DhNet("http://a.forum.example/mv3_user_collectdel");
		net.addParam("id", id);
		net.doPost(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A non-success reply and a request error both call refresh, so the local list
				// returns to the server's state.
				if (!response.isSuccess()) {
					adapter.refresh();
				}
			}

			@Override
			public void onErray(Response response) {
				adapter.refresh();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is keyed by the class name and added in onResume and removed in onPause, so
		// events reach it only while this screen is in the foreground.
		eventbus.registerListener("collect_del", getClass().getName(),
				new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						adapter.refresh();
						return super.doInUI(event);
					}
				});
	};

	@Override
	protected void onPause() {
		super.onPause();
		eventbus.unregisterListener("collect_del", getClass().getName());
	};

}
