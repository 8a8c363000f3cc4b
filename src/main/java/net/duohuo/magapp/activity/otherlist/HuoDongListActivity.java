/*
 * Shows the event list in one of two row styles, chosen by UIConfig.activity_list. Both styles
 * load the same endpoint's "list" array and show the title, picture, interest count and event
 * date. Tapping a row follows the row's jump_url through JumpUtil.
 */
package net.duohuo.magapp.activity.otherlist;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONObject;

/**
 * 活动列表
 * 
 *
 */
public class HuoDongListActivity extends MagBaseActivity {
	// 列表adapter
	NetJSONAdapter adapter;
	// 列表控件
	@InjectView(id = R.id.listview, itemClick = "toActiveDetali")
	MagListView listV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("活动");
		// Style 1 uses large picture cards without dividers; any other value uses compact rows
		// that also carry a tag icon.
		if(UIConfig.activity_list == 1){
			adapter = new NetJSONAdapter("http://a.forum.example/mv3_cms_activitylist", HuoDongListActivity.this, R.layout.info_huodong_item){
				// The picture height is computed once per adapter from the screen width minus
				// 26dp, and then applied to every row.
				int height = (int)(IUtil.getDisplayWidth() * 0.55944055f - DhUtil.dip2px(HuoDongListActivity.this.getActivity(), 26));
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					// The base class binds the added fields first; the override then sets the
					// picture height and the two text views the fields do not cover.
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					View v = holder.getView(R.id.pic);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
					params.height = height;
					v.setLayoutParams(params);
					
					TextView clickV = (TextView)holder.getView(R.id.click);
					// The interest count is shown in pink through an HTML font tag, so the click
					// value is inserted into markup.
					clickV.setText(Html.fromHtml("已有<font color='#E8587F'>" + JSONUtil.getString(item, "click") + "</font>人感兴趣"));
					TextView state = (TextView)holder.getView(R.id.state);
					state.setText(JSONUtil.getString(item, "activitydate"));
				}
			};
			adapter.addField("title", R.id.title);
			adapter.addField("picurl", R.id.pic, VF.op_write);
			listV.setDivider(null);
		}else{
			adapter = new NetJSONAdapter("http://a.forum.example/mv3_cms_activitylist", HuoDongListActivity.this, R.layout.huodong_list_item){
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					TextView clickV = (TextView)holder.getView(R.id.click);
					clickV.setText(Html.fromHtml("<font color='#E8587F'>" + JSONUtil.getString(item, "click") + "</font>人感兴趣"));
					TextView state = (TextView)holder.getView(R.id.des);
					state.setText(JSONUtil.getString(item, "activitydate"));
				}
			};
			adapter.addField("title", R.id.title);
			adapter.addField("picurl", R.id.pic, VF.op_write);
			adapter.addField("icon", R.id.tag, VF.op_write);
		}
		adapter.fromWhat("list");
		adapter.refresh();
		listV.setAdapter(adapter);
	}


	/**
	 * Header rows come before the data, so the position is shifted back by the header count. For
	 * example, with one header, position 1 maps to item 0, and a tap on the header (position 0) is
	 * ignored.
	 */
	public void toActiveDetali(AdapterView<?> parent, View view, int position, long id){
		if(position - listV.getHeaderViewsCount() >= 0 ){
			JSONObject jo = adapter.getTItem(position - listV.getHeaderViewsCount());
			JumpUtil.jumpIn(getActivity(), JSONUtil.getString(jo, "jump_url"));
		}
	}
}
