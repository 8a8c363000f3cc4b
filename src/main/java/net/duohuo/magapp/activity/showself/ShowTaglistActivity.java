/*
 * Lists topic labels fetched from the network, with each name shown behind a "#". Choosing one
 * either opens ShowPostActivity with that label and closes this screen (type 1), or returns the
 * label id and name to the caller as an OK result.
 */
package net.duohuo.magapp.activity.showself;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowTaglistActivity extends MagBaseActivity {
	
	@InjectView(id=R.id.listview,itemClick="onSelect")
	MagListView listV;
	
	NetJSONAdapter adapter;
	
	/**
	 * Any value other than 1, including the default 0, makes a selection return a result instead
	 * of opening the post screen.
	 */
	@InjectExtra(name = "type", def= "0")
	Integer type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_taglist_activity);
		this.setTitle("选择话题");
		
		adapter = new NetJSONAdapter("http://a.forumhost.example/mv3_wshare_lablelist", this.getActivity(), R.layout.showself_tag_item);
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
			
			@Override
			public JSONArray onDate(Response response) {
				JSONArray array = response.jSONArrayFrom("data");
				// Names are prefixed in place; an element that fails to parse is logged and left
				// unchanged.
				for(int i = 0 ; i < array.length() ; i++){
					JSONObject jo;
					try {
						jo = array.getJSONObject(i);
						jo.put("name", "#"+jo.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return array;
			}
		});
		adapter.addField("name",R.id.text);
		adapter.fromWhat("data");
		// Cached data is used only when the network request fails.
		adapter.useCache(CachePolicy.POLICY_ON_NET_ERROR);
		adapter.refreshDialog();
		
		listV.setAdapter(adapter);
	}
	
	public void onSelect(AdapterView<?> parent, View view, int po,
			long id) {
		// The click position counts list header views, so it is shifted by the header count, and
		// clicks on headers are ignored.
		if(po - listV.getHeaderViewsCount()>= 0){
			final JSONObject jo = adapter.getTItem(po-listV.getHeaderViewsCount());
			if(type ==1){
				Intent intent = new Intent(this.getActivity(),ShowPostActivity.class);
				intent.putExtra("labelid", JSONUtil.getString(jo, "id"));
				intent.putExtra("labelname",JSONUtil.getString(jo, "name"));
				this.getActivity().startActivity(intent);
				this.finish();
			}else{
				Intent intent = new Intent();
				intent.putExtra("labelid", JSONUtil.getString(jo, "id"));
				intent.putExtra("labelname",JSONUtil.getString(jo, "name"));
				setResult(RESULT_OK, intent);
				ShowTaglistActivity.this.finish();
			}
		}
	}
}
