/*
 * Shows a list of nearby users from the near-list endpoint, with a spinning radar view laid over
 * the list while results load. onCreate builds the adapter and a load-success callback that fades
 * the radar out and the list in. It also adds a filter button whose dialog rewrites request
 * parameters and brings the radar back, and it asks for the device location, whose coordinates are
 * added as lng/lat before a refresh. The tag on leidaV is the state shared by the load callback
 * and the filter callback, so the fade runs once per search. Tapping a row opens that user's home
 * page through toDetail.
 */
package net.duohuo.magapp.activity.user;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.user.view.NearPopFilterDialog;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.CircleRunView;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.LocationCmp;

import org.json.JSONObject;

public class NearUserActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview,itemClick="toDetail")
	MagListView listV;

	@Inject
	LocationCmp locationCmp;

	@InjectView(id = R.id.listbox)
	ViewGroup listbox;
	@InjectView(id=R.id.runview,inView="leidaV")
	CircleRunView leidarunV;
	
	NetJSONAdapter adapter;
	
	@InjectView(layout=R.layout.near_load_view)
	ViewGroup leidaV;
	NearPopFilterDialog filterPop;
	Long searchtime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("交友雷达");
		
		searchtime = System.currentTimeMillis();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The radar layout fills listbox at MATCH_PARENT, so it covers the list area until it is
		// faded out.
		listbox.addView(leidaV, params);
		leidarunV.setStyleAndColor(Paint.Style.FILL, "#489DFF");
		// The 30dp minimum radius is converted to pixels so the ring keeps the same size on every
		// screen density.
		leidarunV.setMinRadio(DhUtil.dip2px(getActivity(), 30));
		leidarunV.start();
		listV.setEmptyView(findViewById(R.id.listview_empty));
		
		ViewUtil.bindView(findViewById(R.id.list_empty_text), "附近好像没什么人");
		adapter = new NetJSONAdapter(
				"http://a.forum.example/mv3_user_nearlist",
				getActivity(), R.layout.user_near_item) {

			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView sexV = (ImageView) holder.getView(R.id.sex);
				TextView ageV = (TextView) holder.getView(R.id.age);
				ageV.setText(JSONUtil.getString(item, "age"));
				MagIUtil.setSexView(sexV, item);
				
				TextView juliV = (TextView) holder.getView(R.id.juli);
				// Long.parseLong throws unless activetime is an integer string, so each item needs
				// a numeric activetime. It is multiplied by 1000 before formatting, so 1500000000
				// becomes 1500000000000.
				juliV.setText(JSONUtil.getString(item, "distance")+"|"+VF.converTime(Long.parseLong(JSONUtil.getString(item, "activetime"))*1000)); 
			}

		};
		// tag 0: radar view is showing, 1: radar faded out after the first successful load
		leidaV.setTag(0);
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// Only a successful load with the tag still at 0 runs the fade. Later loads while
				// the tag is 1 leave the alpha values alone.
				if(response.isSuccess()){
					int flag =  (Integer)leidaV.getTag(); 
					if(flag == 0){
						leidaV.setTag(1);
						// Both fades wait 1000 ms and then run for 1000 ms, so the radar stays
						// fully visible for at least one more second after the data arrives.
						ObjectAnimator anim =ObjectAnimator.ofFloat(leidaV, "alpha", 1f ,0f).setDuration(1000);
						anim.setStartDelay(1000);
						anim.start();
						 anim =ObjectAnimator.ofFloat(listV, "alpha", 0f ,1f).setDuration(1000);
						anim.setStartDelay(1000);
						anim.start();
					}
				}
			}
		});
		// No progress indicator is shown on the first load, because the radar view is what shows
		// while loading.
		adapter.showProgressOnFrist(false);
		adapter.addField("faceurl", R.id.head);
		adapter.addField("name", R.id.name);
		adapter.addField("signature", R.id.des);
		adapter.addParam("activetime","4320");
		// Rows are read from the "list" field of the response.
		adapter.fromWhat("list");
	
		listV.setAdapter(adapter);
		
		setNaviIcon(R.drawable.navi_btn_filter, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is built once on the first tap and reused, so later taps keep the
				// same callback and dialog state.
				if(filterPop ==null){
					filterPop = new NearPopFilterDialog(getActivity(),new NearPopFilterDialog.OnFilterCallBack() {
						@Override
						public void onFilter(Map<String, Object> paramsM) {
							Set<String> keys= paramsM.keySet();
							for(Iterator<String> iterator = keys.iterator();iterator.hasNext();){
								
								String key = iterator.next();
								// The cast needs every value in the map to be a String, otherwise
								// it throws ClassCastException.
								String value = (String) paramsM.get(key);
								// The text "null" from the dialog becomes a real null. For
								// example, {"sex":"null"} calls addParam("sex", null).
								if("null".equals(value)){
									value=null;
								}
								adapter.addParam(key, value);
							}
							// After the new parameters are set, the radar fades back in and the
							// list fades out over 200 ms. Resetting the tag to 0 lets the next
							// successful load run the fade again.
							adapter.refresh();
							ObjectAnimator anim =ObjectAnimator.ofFloat(leidaV, "alpha", 0f ,1f).setDuration(200);
							anim.start();
							anim =ObjectAnimator.ofFloat(listV, "alpha", 1f ,0f).setDuration(200);
							anim.start();
							leidaV.setTag(0);
						}
					});
				}
				filterPop.show();
				  
				
			}
		});
		
		locationCmp.getLocation(new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation arg0) {
			}
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Each location fix overwrites lng/lat and reloads the list with the new
				// coordinates.
				adapter.addParam("lng", location.getLongitude());
				adapter.addParam("lat",location.getLatitude());
				adapter.refresh();
			}
		});
		
	}
	
	public void toDetail(AdapterView<?> parent, View view,int position,long id){
		// Header rows shift list positions, so the header count is subtracted. With one header,
		// position 1 maps to adapter item 0.
		JSONObject jo = adapter.getTItem(position - listV.getHeaderViewsCount());
		JumpUtil.jumpHome(getActivity(),JSONUtil.getString(jo, "userid"));
	}
	
	
	

}
