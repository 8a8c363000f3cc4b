/*
 * Shows a two-page pager of shared content: page 0 is a paged grid of posts with a floating clock,
 * and page 1 is a list of groups whose first entry fills a header above the remaining rows.
 * onActivityCreated installs the pager adapter before initTabNew and initTabGroup attach adapters
 * and scroll listeners. Scrolling the pager seeks a tab-background animation, and scrolling the
 * grid fades the clock in and out and moves it. A "share_new" bus event refreshes whichever page
 * is current until onDestroy unregisters it. Posting requires login, then loads a label list into
 * a popup.
 */
package net.duohuo.magapp.activity.showself;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.adapter.SimplePageAdapter;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.showself.adapter.ShowItemAdapter;
import net.duohuo.magapp.activity.showself.view.ShowTopicPopWindow;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.ClockView;
import net.duohuo.magapp.view.MagGridView;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowShelfIndexFragment2 extends MagBaseFragment{
	
	 /**
	  * Inflated on its own and used as page 0; gridV, clockBox and clockV are looked up inside it,
	  * and the clock text views inside clockBox.
	  */
	 @InjectView(layout = R.layout.show_grid_with_clock)
	 View gridWithClockV;
	
	 @InjectView(id= R.id.grid_view,inView= "gridWithClockV")
	 MagGridView gridV;
	 @InjectView(layout = R.layout.show_group_list_top)
	 ViewGroup hotTop;
	 @InjectView(layout = R.layout.g_single_listview)
	 MagListView listV;
	 
	 @InjectView(id=R.id.clockbox,inView= "gridWithClockV")
	 View clockBox;
	 @InjectView(id=R.id.clock,inView= "gridWithClockV")
	 ClockView clockV;
	 
	 @InjectView(id=R.id.date,inView= "clockBox")
	 TextView clockDateV;
	 @InjectView(id=R.id.time,inView= "clockBox")
	 TextView clockTimeV;
	 
	 @InjectView(id=R.id.post , click = "onPost")
	 View postV;
	
	 @InjectView(click = "onNavi" , id = R.id.navinewtab)
	 TextView naviNewTab;
	 @InjectView(click = "onNavi" , id =R.id.navihottab)
	 TextView naviHotTab;
	 
	 NetJSONAdapter adapter;
	 NetJSONAdapter grouAdapter;
	 
	 @Inject
	 EventBus bus;
	 
	 @InjectView(id=R.id.navi_tab_bg)
	 View naviTabBg;
	 
	 /**
	  * Never started; its play time (0 to 1000 ms) is seeked from the pager scroll offset so the
	  * tab background follows the finger.
	  */
	 ObjectAnimator anim;
	 
	 @InjectView(id = R.id.page)
	 ViewPager pager; 
	 
	 SimplePageAdapter pageAdapter;
	 
	 /**
	  * Created lazily in the first grid scroll callback that sees a measured grid height.
	  */
	 ObjectAnimator animClock;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.showself_index, null);
		
		return view;
	}
	
	/**
	 * The clicked tab's index among its siblings is used as the page index, so the tabs' order in
	 * their parent must match page order: 0 for the grid, 1 for the group list.
	 */
	public void onNavi(View v){
		ViewGroup parent = (ViewGroup) v.getParent();
		int index  = parent.indexOfChild(v);
		pager.setCurrentItem(index, true);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		MagIUtil.touchAnimAlpha(postV);
		//----初始化分页----//
		pageAdapter = new SimplePageAdapter(this.getActivity(), new SimplePageAdapter.ViewCreater() {
			@Override
			public View createViewAt(int po) {
				return po==0 ? gridWithClockV : listV;
			}
			@Override
			public int getCount() {
				return 2;
			}
		});
		
		pager.setAdapter(pageAdapter);
		initTabNew();
		initTabGroup();
		
		// Registered under the class's simple name, the same key onDestroy uses to unregister.
		bus.registerListener("share_new", this.getClass().getSimpleName(), new OnEventListener(){
			@Override
			public Boolean doInUI(Event event) {
				refresh();
				return super.doInUI(event);
			}
		});
	}
	
	public void initTabGroup(){
		this.listV.addHeaderView(hotTop);
		this.listV.setDivider(null);
		this.grouAdapter = new NetJSONAdapter("http://a.forumhost.example/mv3_wshare_indexlist", this.getActivity(), R.layout.show_group_list_item){
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				
				// Background colours cycle by row; with four colours, position 5 gets colors[1].
				int color = ShowItemAdapter.colors[position%ShowItemAdapter.colors.length];
				
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				View v = holder.getView(R.id.picbg);
				v.setBackgroundColor(color);
				
				ImageView picV = (ImageView) holder.getView(R.id.pic);
				
				// The picture is drawn at 20% opacity over the coloured background.
				ViewHelper.setAlpha(picV, 0.2f);
				
				TextView titleV = (TextView) holder.getView(R.id.title);
				String title = JSONUtil.getString(item, "name");
				titleV.setText(title);
				
				TextView subtitleV = (TextView) holder.getView(R.id.subtitle);
				try {
					subtitleV.setVisibility(TextUtils.isEmpty(JSONUtil.getString(item, "sname"))?View.GONE:View.VISIBLE);
					subtitleV.setText(JSONUtil.getString(item, "sname"));
					
					TextView hotText = (TextView) holder.getView(R.id.hottext);
					hotText.setText(JSONUtil.getString(item, "note"));
					//--给图片点击事件的绑定----//
					boolean isnew = picV.getTag() == null;
					
					if(isnew){
						v.setOnClickListener(ongroupclick);
						MagIUtil.touchAnimAlpha(v);
					}
					v.setTag(item);
					
					// Throws if "items" is missing, which skips the rest of this bind through the
					// catch below. Item 0 goes to the large picture and items 1 onward to picbox
					// children; with 3 items and 4 children, children 0 and 1 show items 1 and 2
					// and children 2 and 3 are hidden.
					JSONArray slidepicurls = item.getJSONArray("items");
					
					
					if(slidepicurls.length() > 0){
						JSONObject jo = slidepicurls.getJSONObject(0);
						String tburl = jo.getString("picurl");
						// The view is recycled before a new url is bound into it.
						MagIUtil.recycleImageView(picV);
						ViewUtil.bindView(picV, tburl, VF.op_write);
					}
					LinearLayout  picbox = (LinearLayout) holder.getView(R.id.picbox);
					for (int i = 0; i < picbox.getChildCount(); i++) {
						ImageView childpicV  =(ImageView) picbox.getChildAt(i);
						childpicV.setTag(item);
						if(isnew){
							MagIUtil.touchAnimAlpha(childpicV);
							childpicV.setOnClickListener(ongroupclick);
						}
						if((i+1) < slidepicurls.length()){
							JSONObject jo = slidepicurls.getJSONObject(i+1);
							String tburl = jo.getString("picurl");
							MagIUtil.recycleImageView(childpicV);
							ViewUtil.bindView(childpicV, tburl, VF.op_write);
							childpicV.setVisibility(View.VISIBLE);
							
						}else{
							childpicV.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		};
		this.grouAdapter.setDataBulider(new NetJSONAdapter.DataBulider() {
			@SuppressLint("NewApi") @Override
			public JSONArray onDate(Response response) {
				// Drops element 0 because the header shows it; a response with one group yields an
				// empty list.
				JSONArray array = response.jSONArrayFrom("data");
				JSONArray newArray = new JSONArray();
				// the first group is shown in the header, not in the list
				for(int i = 1 ; i < array.length() ; i++ ){
					newArray.put(JSONUtil.getJSONObjectAt(array, i));
				}
				return newArray;
			}
		});
		this.grouAdapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// Fills the header from element 0 of the same response. Picbox children past the
				// item count are left as they are, unlike row binding, which hides them.
				JSONObject object = JSONUtil.getJSONObjectAt(response.jSONArrayFrom("data"), 0);
				JSONArray items = JSONUtil.getJSONArray(object, "items");
				
				ViewGroup picbox = (ViewGroup) hotTop.findViewById(R.id.picbox);
				
				View v = hotTop.findViewById(R.id.hotfrist);
				v.setTag(object);
				MagIUtil.touchAnimAlpha(v);
				v.setOnClickListener(ongroupclick);
				
				for(int i = 0 ; i < picbox.getChildCount() ; i++){
					ImageView picV = (ImageView)picbox.getChildAt(i);
					if(i < items.length()){
						try {
							String picurl = items.getJSONObject(i).getString("picurl");
							MagIUtil.recycleImageView(picV);
							ViewUtil.bindView(picV, picurl, VF.op_write);
							picV.setTag(object);
							MagIUtil.touchAnimAlpha(picV);
							picV.setOnClickListener(ongroupclick);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
				
			}
		});
		
		// Items are read from the "data" key before the first load is started.
		this.grouAdapter.fromWhat("data");
		this.grouAdapter.refresh();
		this.grouAdapter.showProgressOnFrist(false);
		
		this.listV.setAdapter(grouAdapter);
	}
	
	
	
	
	/**
	 * Every view given this listener must carry a group JSONObject as its tag, since the tag is
	 * cast and passed to JumpUtil.
	 */
	View.OnClickListener ongroupclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			JumpUtil.jump(getActivity(), jo);
		}
	};
	
	
	
	
	@Override
	public void refresh() {
		// Returns without action until views have been injected; otherwise only the visible page
		// reloads.
		if(gridV!=null){
			if(pager.getCurrentItem() == 0){
				gridV.autoRefresh();
				
			}
			else{
				listV.autoRefresh();
			}
		}
	}
	@SuppressLint("NewApi")
	public void initTabNew() {
		//-----初始化滑动页动画---//
		int pad = DhUtil.dip2px(this.getActivity() , 78);
		anim= ObjectAnimator.ofFloat(naviTabBg, "translationX", 0,pad);
		anim.setDuration(1000);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int po) {
			}
			
			@Override
			public void onPageScrolled(int to, float persent, int over) {
				// Position 0 seeks by the offset directly; other positions seek by its complement,
				// so resting on page 1 (offset 0) gives 1000 ms, the fully shifted state.
				if(to ==0){
					anim.setCurrentPlayTime((long)(persent*1000));
				}else{
					anim.setCurrentPlayTime((long)((1-persent)*1000));
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		adapter = new ShowItemAdapter("http://a.forumhost.example/mv3_wshare_contentlist",this.getActivity());
		adapter.setStep(60);
		gridV.setAdapter(adapter);
		gridV.autoRefresh();
		
		// The tag records clock visibility: 0 means hidden or fading out, 1 means shown. The clock
		// starts hidden.
		clockBox.setTag(0);
		ViewHelper.setAlpha(clockBox, 0);
		gridV.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastfrist;
			int lasttime;
			ObjectAnimator fadeout,fadeanin;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 int tag = (Integer) clockBox.getTag();
				 // When idle the clock fades out over 500 ms after a 500 ms delay; any other
				 // scroll state cancels a pending fade-out and fades it in over 200 ms.
				 if(scrollState == SCROLL_STATE_IDLE){
					
					if(tag != 0){
						clockBox.setTag(0);
						if(fadeout == null){
							fadeout = ObjectAnimator.ofFloat(clockBox, "alpha", 1,0);
							fadeout.setDuration(500);
							fadeout.setStartDelay(500);
						}
						fadeout.start();
					}
				 }else{
					 if(tag != 1){
						 if(fadeout != null){
							 fadeout.cancel();
						 }
						 clockBox.setTag(1);
						 if(fadeanin == null){
							 fadeanin = ObjectAnimator.ofFloat(clockBox, "alpha",ViewHelper.getAlpha(clockBox), 1);
							 fadeanin.setDuration(200);
						 }
						fadeanin.start();
					 }
				 }
			}
			@SuppressLint("SimpleDateFormat") SimpleDateFormat formate1 = new SimpleDateFormat("HH:mm");
			@SuppressLint("SimpleDateFormat") SimpleDateFormat formate2 = new SimpleDateFormat("MM月dd日");
			@Override
			public void onScroll(AbsListView view, final int frist, int visibleItemCount,int totalItemCount) {
				
				if(gridV.getHeight()> 0){
					if(animClock ==  null){
						// Slides the clock from the top down to 100 dp above the grid's bottom as
						// play time goes from 0 to 1000 ms.
						animClock= ObjectAnimator.ofFloat(clockBox, "translationY", 0,gridV.getHeight()-DhUtil.dip2px(getActivity(), 100));
						animClock.setDuration(1000);
					}
					
					View vtop = gridV.getChildAt(0);
					if(vtop == null){
						return;
					}
					int  top = vtop.getTop();
					int  height = vtop.getHeight();
					
					// current is the first visible position plus the fraction of its row scrolled
					// off. With first 10, top -30, height 120 it is 10.25; with 50 items time is
					// 205 ms. Values are capped at 1000.
					if(top <= 0){
						float current = frist + (-top)/(float)height;
						int time = (int) ((current/(float) adapter.getCount()) * 1000);
						if(time >1000) time = 1000;
						
						lasttime = time;
						// The clock position and text only change when the first visible position
						// changes, not on every pixel of scroll.
						if(frist != lastfrist){
							lastfrist= frist;
							
							animClock.setCurrentPlayTime(time);
							
							// The clock shows the "pubdate" of the top visible item, and rows
							// without it leave the clock unchanged.
							JSONObject jo = adapter.getTItem(frist);
							
							if(jo!=null && jo.has("pubdate")){
								final Date date =MagIUtil.getDate( JSONUtil.getString(jo, "pubdate"));
								
								clockV.setTime(date.getHours(), date.getMinutes());
								
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Time is formatted on a 24-hour clock with an AM/PM
										// suffix chosen by whether the hour is below 12.
										clockTimeV.setText(formate1.format(date)+" "+ (date.getHours() < 12?"AM":"PM"));
										clockDateV.setText(formate2.format(date));
									}
								});
								
							}
							
						}
					}
				}
				
			}
		});
	
	}
	
	
	/**
	 * Once logged in, fetches the label list, using the cache and also refreshing from the
	 * network, and shows it in a topic popup. A failed login does nothing.
	 */
	public void onPost(View view) {
		UserPerference.checkLogin(this.getActivity(), new LoginActivity.LoginCallBack() {
			@Override
			public void onLoginSuccess() {
				DhNet net = new DhNet("http://a.forumhost.example/mv3_wshare_lablelist");
				net.useCache(CachePolicy.POLICY_CACHE_AndRefresh);
				net.doGetInDialog(new NetTask(getActivity()) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						ShowTopicPopWindow pop = new ShowTopicPopWindow(getActivity(), response.jSONArrayFrom("data"));
						pop.show(getActivity());
					}
				});
			}
			@Override
			public void onLoginFail() {
				
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must use the same key as the registration in onActivityCreated.
		bus.unregisterListener("share_new", this.getClass().getSimpleName());
	}
}
