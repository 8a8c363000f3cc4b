/*
 * Shows the posts filed under one label, in one of three layouts picked by UIConfig.wshare_list: a
 * picture grid, a card list with user header and pictures, or a compact list with view and comment
 * counts. Each branch builds its adapter on the same label-list endpoint and wires its own view.
 * Branches 2 and 3 also rewrite each row's "des" into spanned text before binding. After the
 * branch, shared code adds the label id, reads rows from "list", installs a callback that can
 * replace the title, and starts the first load. Tapping any row opens ShowDetailActivity.
 */
package net.duohuo.magapp.activity.showself;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.showself.adapter.ShowPicAdapter;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.MagGridView;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowListActivity extends MagBaseActivity{
	

	/**
	 * Label whose posts are listed; sent as the "labelid" request parameter.
	 */
	@InjectExtra(name="labelid")
	String labelid;

	/**
	 * Assigned by whichever layout branch runs, then configured and refreshed by the shared code
	 * after the branch.
	 */
	NetJSONAdapter adapter;
	
	@InjectExtra(name="title")
	String title;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(UIConfig.wshare_list == 1){
			setContentView(R.layout.show_self_list_view);
			adapter=new ShowPicAdapter("http://a.forum.example/mv3_wshare_contentlabellist", getActivity());
			adapter.showProgressOnFrist(false);
			MagGridView gridView = (MagGridView) findViewById(R.id.grid_view);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(itemclick);
		}else if(UIConfig.wshare_list == 2){
			setContentView(R.layout.g_list_view);
			
			adapter=new NetJSONAdapter("http://a.forum.example/mv3_wshare_contentlabellist", getActivity(), R.layout.showself_list_item_user) {
				
				// Picture area is the screen width less 70dp, e.g. a 1080px screen at a scale of 3
				// gives 1080 - 210 = 870px.
				int width = IUtil.getDisplayWidth()- DhUtil.dip2px(ShowListActivity.this.getActivity(), 70);
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					PicShowBox picbox = (PicShowBox)holder.getView(R.id.picshowbox);
					picbox.initPicWidth(width);
					picbox.setShowDetail(false);
					TextView contentV=(TextView) holder.getView(R.id.des);
					try {
						// The cast relies on onDate having replaced "des" with the SpannableString
						// from TextFaceUtil.spanText before rows are bound.
						contentV.setText((SpannableString)item.get("des"));
						picbox.setPics(item.getJSONArray("slidepicurl"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// Turn the face codes in "des" into spans before the list is shown
			adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
				@Override
				public JSONArray onDate(Response response) {
					JSONArray array = response.jSONArrayFrom("list");
	    			for(int i = 0;i < array.length();i++){
	    				try {
	    					JSONObject jo = array.getJSONObject(i);
	    					jo.put("des", TextFaceUtil.spanText(JSONUtil.getString(jo, "des")));
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    			return array;
				}
			});
			
			adapter.addField("faceurl", R.id.head);
			adapter.addField("username", R.id.name);
			adapter.addField("pubdate", R.id.time,VF.neartime);
			
			MagListView listV=(MagListView) findViewById(R.id.listview);
			listV.setDivider(null);
			listV.setAdapter(adapter);
			
			listV.setOnItemClickListener(itemclick);
			
		}else if(UIConfig.wshare_list == 3){
			setContentView(R.layout.g_list_view);
			
			adapter=new NetJSONAdapter("http://a.forum.example/mv3_wshare_contentlabellist", getActivity(), R.layout.info_index_juhe_item) {
				
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					PicShowBox picbox = (PicShowBox)holder.getView(R.id.picshowbox);
					picbox.initPicWidth(IUtil.getDisplayWidth());
					picbox.setShowDetail(false);
					TextView contentV=(TextView) holder.getView(R.id.title);
					try {
						picbox.setPics(item.getJSONArray("slidepicurl"));
						contentV.setText((SpannableString)item.get("des"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// Add a formatted "time" field and span the face codes in "des"
			adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
				@Override
				public JSONArray onDate(Response response) {
					JSONArray array = response.jSONArrayFrom("list");
	    			for(int i = 0;i < array.length();i++){
	    				try {
	    					JSONObject jo = array.getJSONObject(i);
	    					// pubdate arrives in seconds and is scaled to milliseconds for
	    					// converTime, e.g. 1500000000 becomes 1500000000000; the result is
	    					// stored as a new "time" field that addField binds below.
	    					String time = VF.converTime(JSONUtil.getLong(jo, "pubdate")*1000L);
	    					jo.put("time", time);
	    					jo.put("des", TextFaceUtil.spanText(JSONUtil.getString(jo, "des")));
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    			return array;
				}
			});
			
			adapter.addField("faceurl", R.id.head);
			adapter.addField("title", R.id.title);
			
			adapter.addField("username", R.id.name);
			adapter.addField("time", R.id.time);
			adapter.addField("click", R.id.click);
			adapter.addField("comment", R.id.comment);
			
			MagListView listV=(MagListView) findViewById(R.id.listview);
			listV.setDivider(null);
			listV.setAdapter(adapter);
			
			listV.setOnItemClickListener(itemclick);
		}
		
	
		// Applies to every layout, so the adapter must have been created by one of the branches
		// above.
		adapter.addParam("labelid", labelid);
		adapter.fromWhat("list");
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// Reads the label name from the top level of the response; an empty or absent
				// value keeps the title set from the extra.
				String labelname =JSONUtil.getString(response.jSON(), "laeblname"); 
				if(!TextUtils.isEmpty(labelname)){
					setTitle(labelname);
				}
			}
		});
		adapter.refresh();
		
		
		
		// Shows the extra's title until a load result supplies a non-empty label name through the
		// callback above.
		setTitle(title);
	}
	
	
	/**
	 * Shared by the grid and both lists; passes the clicked row's adapter id to the detail screen
	 * as a string extra.
	 */
	AdapterView.OnItemClickListener itemclick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent it=new Intent(getActivity(), ShowDetailActivity.class);
			it.putExtra("id",id+"");
			startActivity(it);
		}
		
	};
}
