/*
 * Shows a paged news list from a JSON endpoint as a timeline grouped by day. The data builder runs
 * on each page before it is shown and adds display fields (popularity text, date, month and day)
 * plus the newday and bottom flags. bindView then reads those flags to draw date headers and
 * separators, and it picks a single-picture or three-picture row from the gallery size.
 * UIConfig.cms_list decides both the row layout and which timeline views are used.
 */
package net.duohuo.magapp.activity.information;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNewsListActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview)
	MagListView listV;
	NetJSONAdapter adapter;
	/**
	 * Width of each of the three gallery pictures: screen width minus a 29dp margin, split in
	 * three. On a 1080px screen at density 3, (1080 - 87) / 3 = 331px.
	 */
	int itemwith = (IUtil.getDisplayWidth() - DhUtil.dip2px(Ioc.getApplicationContext(), 29)) / 3;
	/**
	 * Same three-way split with a 67dp margin, used for gallery picture widths when cms_list is
	 * not 1.
	 */
	int itemwith2 = (IUtil.getDisplayWidth() - DhUtil.dip2px(Ioc.getApplicationContext(), 67)) / 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("资讯");
		listV.setDivider(null);
		// The row layout is chosen once here, so cms_list must already hold its value when the
		// activity is created.
		adapter = new NetJSONAdapter(
				"http://api.forum.example/mv3_cms_newslist", 
				getActivity(),
		((UIConfig.cms_list==1?R.layout.news_list_item:R.layout.news_list_item2))
			) {
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				JSONArray ja = JSONUtil.getJSONArray(item,"picurl_gallery");
				// A missing gallery, or one with fewer than three pictures, falls back to the
				// single-picture row (box1); three or more show the picture strip (box2).
				boolean isbox1=ja == null || ja.length() <3;
				holder.getView(R.id.box1).setVisibility(isbox1  ? View.VISIBLE : View.GONE);
				holder.getView(R.id.box2).setVisibility(!isbox1 ? View.VISIBLE: View.GONE);
				holder.getView(R.id.pic).setVisibility(
						TextUtils.isEmpty(JSONUtil.getString(item, "picurl")) ? View.GONE : View.VISIBLE);
				holder.getView(R.id.tag).setVisibility(
						TextUtils.isEmpty(JSONUtil.getString(item, "icon")) ? View.GONE : View.VISIBLE);
				if(!isbox1){
					ViewGroup picbox = (ViewGroup) holder.getView(R.id.picboxs);
					// There is one child per gallery picture; if the strip has more children than
					// the array has entries, ja.getString throws and that child is left unbound.
					for(int i=0;i<picbox.getChildCount();i++){
					ImageView imageV = (ImageView) picbox.getChildAt(i);
					ViewGroup.LayoutParams params = imageV.getLayoutParams();
					if(UIConfig.cms_list==1)
					params.width = itemwith;
					else
						params.width = itemwith2;
					// Height is three quarters of itemwith in both styles, with the integer
					// division done first: 331 / 4 * 3 = 82 * 3 = 246px.
					params.height = itemwith/4*3;
					imageV.setLayoutParams(params);
							try {
								ViewUtil.bindView(imageV, ja.getString(i), VF.op_write);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}
				
				//设置时间   top  dot  midline
				
				if(UIConfig.cms_list==1){
				// newday comes from the data builder below, so only the first item of each date
				// shows the date header.
				holder.getView(R.id.timebox).setVisibility(JSONUtil.getBoolean(item, "newday")?View.VISIBLE:View.GONE);
				holder.getView(R.id.topline).setVisibility(JSONUtil.getBoolean(item, "newday")?View.VISIBLE:View.GONE);
				}else if(UIConfig.cms_list==2){
					holder.getView(R.id.toptime).setVisibility(JSONUtil.getBoolean(item, "newday")?View.VISIBLE:View.GONE);
					holder.getView(R.id.dotv).setVisibility(JSONUtil.getBoolean(item, "newday")?View.VISIBLE:View.INVISIBLE);
					holder.getView(R.id.boxbg).setBackgroundResource(JSONUtil.getBoolean(item, "newday")?
							R.drawable.dailynews_list_bg_top:R.drawable.dailynews_list_bg_mid);
				}
				// An item flagged bottom (the last of its date), or the last row loaded, hides the
				// middle separator and shows the closing line instead; these two lines are always
				// set opposite to each other.
				holder.getView(R.id.midline).setVisibility(JSONUtil.getBoolean(item, "bottom")||position==adapter.getCount()-1?View.GONE:View.VISIBLE);
				holder.getView(R.id.bottomline).setVisibility(JSONUtil.getBoolean(item, "bottom")||position==adapter.getCount()-1?View.VISIBLE:View.GONE);
				}
		};
		adapter.fromWhat("list");
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
			// Date of the previous item processed; it is kept between pages, so a page that
			// continues the same date does not start a new header.
			String lastday = "";
			@Override
			public JSONArray onDate(Response response) {
				JSONArray list = response.jSONArrayFrom("list");
				// Loading page 1 starts over, so a date left from an earlier last page must not
				// suppress the first header.
				if(adapter.getPageNo()==1){
					lastday = "";
				}
				for(int i=0;i<list.length();i++ ){
					try {
						JSONObject jo = list.getJSONObject(i);
						// Derived fields are added next to the source ones, so pubdate is still
						// there for the neartime fields bound below.
						jo.put("_click", jo.get("click")+"人气");
						long pubdate = jo.getLong("pubdate");
						// pubdate is in seconds and is scaled to milliseconds for formatting.
						String time = VF.getStandardTime(pubdate*1000, "yyyy-MM-dd");
						boolean isnewday = false;
						if(!time.equals(lastday)){
							isnewday = true;
						}
						if(isnewday) {
							// The item before a new day is flagged as its day's last.
							if(i>0){
							 list.getJSONObject(i-1).put("bottom", true);
							}
						}
						jo.put("newday",isnewday);
						jo.put("time", time);
						// With the yyyy-MM-dd pattern, part 1 is the month number passed to
						// VF.getMonth and part 2 is the day of month, kept as text.
						String[] timesp = time.split("-");
						jo.put("mm", VF.getMonth(Integer.parseInt(timesp[1])));
						jo.put("dd", timesp[2]);
						lastday=time;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return list;
			}
		});
		
		
		// Several keys are bound to two views each, so both copies in the row layout get the same
		// value.
		adapter.addField("title", R.id.title);	
		adapter.addField("mm", R.id.timemm);
		adapter.addField("dd", R.id.timedd);
		adapter.addField("title", R.id.title1);
		adapter.addField("_click", R.id.click);	
		adapter.addField("_click", R.id.click1);
		adapter.addField("time", R.id.toptime);
		adapter.addField("pubdate", R.id.time, "neartime");
		adapter.addField("pubdate", R.id.time1, "neartime");
		adapter.addField("picurl", R.id.pic, VF.op_write);
		adapter.addField("icon", R.id.tag, VF.op_write);
		adapter.refresh();
		listV.setAdapter(adapter);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
	}
}
