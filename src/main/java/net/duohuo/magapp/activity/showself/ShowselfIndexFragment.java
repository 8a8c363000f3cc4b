/*
 * Shows a tabbed feed of user posts: it fetches the tab list from the server, builds one ViewPager
 * page per tab, and lazily creates and caches one network adapter per page index.
 * UIConfig.wshare_list picks a grid page or a list page, and buildAdapter picks the matching
 * adapter class and item layout. Page 0 also carries a header gallery whose items come from the
 * first page of page 0's own response. getAdapter and the page factory rely on navis and adapters,
 * which are set only inside loadNavi's callback, so the tab list must load before any page is
 * built.
 */
package net.duohuo.magapp.activity.showself;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.adapter.SimplePageAdapter;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.showself.adapter.ShowPicAdapter;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.magapp.view.MagGridView;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.SecTabView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.MyGallery;
import net.duohuo.uikit.view.PageDotView;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowselfIndexFragment extends MagBaseFragment {

	@InjectView(id = R.id.page)
	ViewPager pageV;
	@InjectView(id = R.id.sec_tab_view)
	SecTabView secTabView;

	/**
	 * Tab descriptors from the "data" array; its length sets the page count, and entries from
	 * index 2 on supply the label id used as a filter.
	 */
	JSONArray navis;
	LayoutInflater inflater;
	SimplePageAdapter pageAdapter;

	@InjectView(layout=R.layout.g_head_gallery)
	View headV;
	@InjectView(id=R.id.gallery,itemClick="toGalleryDetail",inView="headV")
	MyGallery galleryV;
	@InjectView(id=R.id.dots,inView="headV")
	PageDotView dotV;
	
	//存放adapter
	Map<Integer, NetJSONAdapter> adapters;
	/**
	 * Built with an empty URL and filled only by page 0's load callback, never by a request of its
	 * own.
	 */
	NetJSONAdapter galleryAdapter;
	/**
	 * Attached only to list-mode pages; grid pages do not get this listener.
	 */
	AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MagListView listView = (MagListView) parent;
			NetJSONAdapter adapter = (NetJSONAdapter) listView.getNetAdapter();
			// On page 0 the gallery header takes position 0, so position 1 maps to item 0, and a
			// click on the header gives -1 and is ignored.
			int index = position -listView.getHeaderViewsCount();
			if(index >= 0 && index < adapter.getCount()){
				JSONObject jo = adapter.getTItem(position -listView.getHeaderViewsCount());
				Intent it = new Intent(getActivity(),ShowDetailActivity.class);
				it.putExtra("id", JSONUtil.getString(jo, "id"));
				getActivity().startActivity(it);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflater is kept because page views are inflated later, inside loadNavi's network
		// callback.
		View view = inflater.inflate(R.layout.g_tab_page, null);
		this.inflater = inflater;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_show_title));

		findViewById(R.id.navi_back).setVisibility(View.GONE);

		// The tab view is bound to the pager before loadNavi adds any tabs.
		secTabView.bindPage(pageV);
		loadNavi();
		setNaviAction(R.drawable.navi_icon_camera,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence[] items = {"举报啊","收藏"};
				ActionSheet actionsheet = new ActionSheet(getActivity(), items);
				actionsheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {

					@Override
					public void onAction(int index, String action) {
					}
				});
				actionsheet.show(getActivity());
			}
		});

		galleryAdapter = new NetJSONAdapter("",getActivity(),R.layout.show_self_head_item){
			
			// Banner height is the display width minus 20dp, scaled by 56/310 with integer
			// division; for example, a width of 1080 at density 3 gives (1080-60)*56/310 = 184.
			int height = ((IUtil.getDisplayWidth() -  DhUtil.dip2px(getActivity(), 20))*56)/310;
			int top = DhUtil.dip2px(getActivity(), 10);
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				ImageView picV  = (ImageView) BeanAdapter.ViewHolder.getHolder(itemV).getView(R.id.pic);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picV.getLayoutParams();
				params.height =height;
				// The extra top margin is applied only outside grid mode.
				if(UIConfig.wshare_list != 1){
					params.topMargin = top;
				}
				picV.setLayoutParams(params);
			}
		};
		galleryAdapter.addField("picurl", R.id.pic, VF.op_write);
		galleryV.setAdapter(galleryAdapter);
		// The dots are bound again in page 0's load callback once gallery items arrive, so this
		// first binding only reflects the adapter's state at creation.
		dotV.bindGallery(galleryV, galleryAdapter.getCount());
		
	}

	/**
	 * 加载导航
	 */
	public void loadNavi() {
		DhNet naviNet = new DhNet("http://api.forum.example/mv3_wshare_headerlist");
		naviNet.useCache(CachePolicy.POLICY_CACHE_AndRefresh);
		naviNet.doPost(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// Each run of this callback replaces navis, the adapter map and the pager adapter,
				// discarding adapters built from an earlier run.
				navis  = response.jSONArrayFrom("data");
				secTabView.addTabs(navis);
				adapters = new HashMap<Integer, NetJSONAdapter>();
				pageAdapter = new SimplePageAdapter(getActivity(), new SimplePageAdapter.ViewCreater() {
					@SuppressLint("NewApi")
					@Override
					public View createViewAt(int po) {
						// The adapter is refreshed only while empty, so a cached page adapter
						// keeps its data when its view is recreated.
						NetJSONAdapter adapter = getAdapter(po);
						if(adapter.getCount()==0){
							adapter.refresh();
						}
						View v = inflater.inflate(UIConfig.wshare_list==1 ? R.layout.show_self_grid_view :R.layout.g_single_listview, null);
						if(UIConfig.wshare_list == 1){
							MagGridView gridV = (MagGridView) v.findViewById(R.id.grid_view);
							gridV.setAutoLoad();
							// Only the first page carries the gallery header, matching the header
							// offset in itemclick and the page-0 callback in getAdapter.
							if(po == 0){
								gridV.addHeaderView(headV);
							}
							gridV.setAdapter(adapter);
						}else{
							MagListView listV = (MagListView) v;
							listV.setAutoLoad();
							if(po == 0){
								listV.setHeaderDividersEnabled(false);
								listV.addHeaderView(headV);
							}
							listV.setAdapter(adapter);
							listV.setOnItemClickListener(itemclick);
						}
						return v;
					}

					@Override
					public int getCount() {
						// One page per tab entry.
						return navis.length();
					}
				});
				pageV.setAdapter(pageAdapter);
			}
		});
	}

	/**
	 * 每个页面对应一个adapter
	 */
	public NetJSONAdapter getAdapter(int po) {
		// Returns the cached adapter for a page index or builds, configures and caches a new one,
		// so each index gets one adapter for the life of the current map.
		NetJSONAdapter adapter = null;
		if(adapters.containsKey(po)) {
			adapter = adapters.get(po);
		}else {
			adapter = buildAdapter(po);
			// Page 0 requests order=new and page 1 order=hot, while later pages filter by the id
			// of the tab at the same index; buildAdapter switches to the label endpoint for
			// exactly those pages (po > 1).
			if (po == 0) {
				adapter.addParam("order", "new");
				adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
					@Override
					public void callBack(Response response) {
						// The gallery is reset only when page 1 of the feed loads, so loading
						// further pages leaves the header as it is.
						if (adapters.get(0).getPageNo() == 1) {
							JSONArray array = response.jSONArrayFrom("jump_16");
							// A missing or empty "jump_16" array hides the whole header box
							// instead of showing an empty gallery.
							if (array == null || array.length() == 0) {
								headV.findViewById(R.id.headbox).setVisibility(View.GONE);
							} else {
								galleryAdapter.clear();
								galleryAdapter.addAll(array);
								dotV.bindGallery(galleryV, galleryAdapter.getCount());
								headV.findViewById(R.id.headbox).setVisibility(View.VISIBLE);

							}
						}
					}
				});
			} else if (po == 1) {
				adapter.addParam("order", "hot");
			} else {
				adapter.addParam("labelid",
						JSONUtil.getString(JSONUtil.getJSONObjectAt(navis, po), "id"));
			}

			adapter.showProgressOnFrist(true);
			adapter.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
			adapters.put(po, adapter);
		}
		return adapter;
	}

	/**
	 * Chooses the endpoint by page index (label list for po > 1, plain list otherwise) and the
	 * item presentation by UIConfig.wshare_list: mode 1 uses ShowPicAdapter, mode 2 a user-card
	 * list, mode 3 a headline card with click and comment counts.
	 */
	private NetJSONAdapter buildAdapter(int po) {
		NetJSONAdapter adapter = null;
		if(UIConfig.wshare_list == 1){
			adapter = new ShowPicAdapter(po > 1 ? "http://api.forum.example/mv3_wshare_contentlabellist"
					: "http://api.forum.example/mv3_wshare_contentlist", getActivity());
		}else if(UIConfig.wshare_list == 2){
			adapter = new NetJSONAdapter(po > 1 ? "http://api.forum.example/mv3_wshare_contentlabellist"
					: "http://api.forum.example/mv3_wshare_contentlist", getActivity(), R.layout.showself_list_item_user) {
				
				int width = IUtil.getDisplayWidth() -DhUtil.dip2px(getActivity(), 70);
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					PicShowBox picbox = (PicShowBox) holder.getView(R.id.picshowbox);
					picbox.initPicWidth(width);
					picbox.setShowDetail(false);
					TextView contentV = (TextView) holder.getView(R.id.des);
					try {
						// The cast works because the data builder has already replaced "des" with
						// spanned text before any row is bound.
						contentV.setText((SpannableString) item.get("des"));
						picbox.setPics(item.getJSONArray("slidepicurl"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			//包装数据
			adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
				@Override
				public JSONArray onDate(Response response) {
					// The data builder runs on each response before rows are bound, converting
					// "des" into face-icon spanned text once per item rather than on every bind.
					JSONArray array = response.jSONArrayFrom("list");
					for(int i=0;i<array.length();i++){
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
			adapter.addField("pubdate", R.id.time,VF.neartime );
			adapter.fromWhat("list");
			
		}else if(UIConfig.wshare_list == 3){
			adapter = new NetJSONAdapter(po > 1 ? "http://api.forum.example/mv3_wshare_contentlabellist"
					: "http://api.forum.example/mv3_wshare_contentlist", getActivity(), R.layout.info_index_juhe_item) {
				@Override
				public void bindView(View itemV, int position, JSONObject item) {
					super.bindView(itemV, position, item);
					BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
					PicShowBox picbox = (PicShowBox) holder.getView(R.id.picshowbox);
					picbox.initPicWidth(IUtil.getDisplayWidth());
					picbox.setShowDetail(false);

					TextView contentV = (TextView) holder.getView(R.id.title);
					try {
						picbox.setPics(item.getJSONArray("slidepicurl"));
						
						contentV.setText((SpannableString) item.get("des"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			//包装数据
			adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
				@Override
				public JSONArray onDate(Response response) {
					JSONArray array = response.jSONArrayFrom("list");
					for(int i=0;i<array.length();i++){
						try {
							JSONObject jo = array.getJSONObject(i);
							// pubdate is read as seconds and scaled to milliseconds before
							// formatting; for example, 1500 becomes 1,500,000 ms.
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
		}
		// Every mode reads its rows from the response's "list" array.
		adapter.fromWhat("list");
		return adapter;
	}

	public void toGalleryDetail(AdapterView<?> parent, View view, int position,long id) {
		// The gallery has no header views, so the position indexes the adapter directly.
		JSONObject jo = galleryAdapter.getTItem(position);
		JumpUtil.jump(getActivity(), jo);
	}
	@Override
	public void refresh() {
		// In list mode the page view is the MagListView itself; in grid mode it is a container
		// whose grid_view child does the refresh.
		View v = pageAdapter.getView(pageV.getCurrentItem());
		if(v instanceof MagListView){
			((MagListView) v).autoRefresh();
		}else{
			MagGridView gridV = (MagGridView) v.findViewById(R.id.grid_view);
			if(gridV != null){
				gridV.autoRefresh();
			}
		}
	}
	
	public void refreshGallery() {
		// Advances the gallery by one and wraps to the start; for example, with 3 items and item 2
		// selected, 3 is out of range and becomes 0.
		int po = galleryV.getSelectedItemPosition() + 1;
		if(po >= galleryAdapter.getCount()){
			po = 0;
		}
		galleryV.setSelection(po, true);
	}
	
}
