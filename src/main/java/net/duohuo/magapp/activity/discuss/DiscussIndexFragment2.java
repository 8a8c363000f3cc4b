/*
 * Shows the discussion tab as one list: a header of hot users, then the forums the user follows,
 * then recommended forums, all from one forum-index request. The data builder joins the two forum
 * arrays and records userforumcount. The item binder, the floating section bar and the scroll
 * listener all read that count to place the boundary between the two sections. A successful load
 * fills the header, and a non-cached load may show a one-time guide tip; following a forum,
 * opening the forum manager and composing a post each pass a login check first.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.GroupStopListView;
import net.duohuo.magapp.view.TipTopPopWin;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussIndexFragment2 extends MagBaseFragment {

	/**
	 * setGroupView and setGroupid in onActivityCreated give this list catLine as its floating
	 * section bar; item taps reach toList by the method name in the annotation.
	 */
	@InjectView(id = R.id.listview, itemClick = "toList")
	GroupStopListView listV;

	NetJSONAdapter adapter;
	@Inject
	EventBus bus;
	/**
	 * Floating section bar above the list; the scroll listener sets its visibility and title, and
	 * its filter button opens the forum manager.
	 */
	@InjectView(id = R.id.catline)
	ViewGroup catLine;
	@InjectView(id = R.id.userline, inView = "topV")
	ViewGroup topUserLine;
	@InjectView(layout = R.layout.discuss_index_head)
	View topV;
	/**
	 * Number of followed forums at the front of the adapter data, set by the data builder on each
	 * load; positions below it are followed forums, the rest recommended. It keeps its previous
	 * value when parsing fails.
	 */
	int userforumcount = 0;

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discuss_index_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_discuss_title));
		findViewById(R.id.navi_back).setVisibility(View.GONE);
		listV.setGroupView(catLine);
		listV.setGroupid(R.id.catline);
		listV.addHeaderView(topV);
		listV.setDivider(null);
		catLine.findViewById(R.id.catfilter).setOnClickListener(tomanagerclick);
		adapter = new NetJSONAdapter("http://api.forum.example/mv3_bbs_forumindex", getActivity(), R.layout.discuss_index_item2) {
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder mholder = BeanAdapter.ViewHolder.getHolder(itemV);
				// Followed forums (position < userforumcount) hide the follow button; recommended
				// ones show it.
				mholder.getView(R.id.fav).setVisibility(
						position < userforumcount ? View.GONE : View.VISIBLE);
				// Example: with 3 followed and 5 recommended forums, position 0 shows the followed
				// title with the filter button, position 3 shows the recommended title without it,
				// and every other row hides its in-row section bar. With no followed forums,
				// position 0 fails this test and takes the next branch, showing the recommended
				// title with the filter button.
				if (position == 0 && position != userforumcount) {
					mholder.getView(R.id.catline).setVisibility(View.VISIBLE);
					ViewUtil.bindView(mholder.getView(R.id.catname),
							"关注版块");
					mholder.getView(R.id.catfilter).setVisibility(View.VISIBLE);
				} else if (position == userforumcount) {
					mholder.getView(R.id.catline).setVisibility(View.VISIBLE);
					ViewUtil.bindView(mholder.getView(R.id.catname),
							"推荐版块");
					mholder.getView(R.id.catfilter).setVisibility(
							userforumcount != 0 ? View.GONE : View.VISIBLE);
				} else {
					mholder.getView(R.id.catline).setVisibility(View.GONE);
				}
				mholder.getView(R.id.catline).setOnClickListener(onClickListener);
				mholder.getView(R.id.catfilter).setOnClickListener(
						tomanagerclick);
			}
		};
		adapter.addField("icon", R.id.pic, VF.op_write);
		adapter.addField("name", R.id.title);
		adapter.addField("des", R.id.des);
		adapter.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		// followed forums first, then the recommended ones
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
			@Override
			public JSONArray onDate(Response response) {
				JSONArray ja;
				try {
					JSONObject jo = response.jSONFrom("data");
					// forum_user becomes the result array itself and the forum_hot items are
					// appended to it, so followed forums keep indexes 0 to userforumcount-1. A
					// missing key or a non-object element throws, and the builder then returns
					// null.
					ja = jo.getJSONArray("forum_user");
					userforumcount = ja.length();
					JSONArray forum_hot = jo.getJSONArray("forum_hot");
					for (int i = 0; i < forum_hot.length(); i++) {
						JSONObject ho = forum_hot.getJSONObject(i);
						ja.put(ho);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ja = null;
				}
				return ja;
			}
		});

		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// The header reads user_hot from the same data object the builder parsed.
				bindListHead(response.jSONFrom("data"));
				// The tip is offered only for a response that isCache() reports as not cached.
				if (!response.isCache()) {
					showTip();
				}
			}
		});
		adapter.singleList();
		adapter.showProgressOnFrist(false);
		
		adapter.setOnInViewClickListener(R.id.fav, new BeanAdapter.InViewClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position, final Object values) {
				UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						// values is the tapped row's JSONObject, and its id is posted as fid.
						// Afterwards the whole list reloads, so userforumcount and both sections
						// are rebuilt from the new data.
						String fid = JSONUtil.getString(((JSONObject)values), "id");
						DhNet net=new DhNet("http://api.forum.example/mv3_bbs_follow");
						net.addParam("fid", fid);
						net.doPostInDialog(new NetTask(getActivity()) {
							@Override
							public void doInUI(Response response, Integer what) {
								adapter.refreshDialog();
							}
						});
					}
					@Override
					public void onLoginFail() {
					
					}
				});
				
			}
		});
		
		listV.setAdapter(adapter);
		listV.autoRefresh();
		// The same event name and key are passed to unregisterListener in onDestroy, so the two
		// calls must change together.
		bus.registerListener("discuss_cat_change",
				DiscussIndexFragment.class.getName(), new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						adapter.refresh();
						return super.doInUI(event);
					}
				});

		setNaviAction(R.drawable.navi_btn_composepost_n, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						Intent it = new Intent(getActivity(), DiscussPostActivity.class);
						startActivity(it);
					}
					@Override
					public void onLoginFail() {
					}
				});
			}
		});

		listV.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int frist,
					int visibleItemCount, int totalItemCount) {
				// Hidden while the first visible position is 0 or 1.
				catLine.setVisibility(frist > 1 ? View.VISIBLE : View.GONE);
				// Header rows are subtracted so the first visible position is compared as a data
				// index. Example: with one header and 3 followed forums, first visible position 4
				// gives 3 ≥ 3 and shows the recommended title.
				if (frist - listV.getHeaderViewsCount() >= userforumcount) {
					ViewUtil.bindView(catLine.findViewById(R.id.catname),
							"推荐版块");
				} else {
					ViewUtil.bindView(catLine.findViewById(R.id.catname),
							"关注版块");
				}
			}
		});
	}
	/**
	 * Shared by the floating bar's filter button and each row's filter button; it opens the forum
	 * manager only after a successful login check.
	 */
	View.OnClickListener tomanagerclick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
				@Override
				public void onLoginSuccess() {
					Intent it = new Intent(getActivity(), DiscussManager3Activity.class);
					startActivity(it);
				}
				@Override
				public void onLoginFail() {
				}
			});
			
		}
	};

	/**
	 * Builds the header from user_hot: the first user fills the fixed top picture and name, and
	 * each later user gets an inflated view appended to topUserLine. Every entry keeps its
	 * JSONObject as the view tag, which click hands to JumpUtil. The row is cleared first so
	 * repeated loads don't stack duplicates. A missing user_hot throws before the row is cleared;
	 * an empty one throws after clearing, leaving only the previous top user shown.
	 */
	public void bindListHead(JSONObject jo){
		try {
			JSONArray array = jo.getJSONArray("user_hot");
			topUserLine.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			JSONObject first =array.getJSONObject(0);
			ImageView topPic = (ImageView)topV.findViewById(R.id.top_pic);
			TextView topName = (TextView)topV.findViewById(R.id.topname);
			ViewUtil.bindView(topPic, JSONUtil.getString(first, "faceurl"),VF.op_headround);
			ViewUtil.bindView(topName, JSONUtil.getString(first, "name"));
			ViewGroup parent = (ViewGroup)topPic.getParent();
			parent.setTag(first);
			parent.setOnClickListener(click);
			MagIUtil.touchAnimAlpha(parent);
			for (int i =1; i < array.length(); i++) {
				JSONObject data= array.getJSONObject(i);
				View v= inflater.inflate(R.layout.discuss_index_head_top_user, null);
				v.setTag(data);
				topUserLine.addView(v);
				v.setOnClickListener(click);
				MagIUtil.touchAnimAlpha(v);
				ViewUtil.bindView(v.findViewById(R.id.pic), JSONUtil.getString(data, "faceurl"),VF.op_headround);
				ViewUtil.bindView(v.findViewById(R.id.count), JSONUtil.getString(data, "name"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	View.OnClickListener click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JumpUtil.jump(getActivity(), (JSONObject) v.getTag());
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregisterListener("discuss_cat_change",
				DiscussIndexFragment.class.getName());
	}
   public void toList(AdapterView<?> parent, View view, int position, long id){
	   // The header views count as list positions, so they are removed before indexing the
	   // adapter; a tap on a header itself opens nothing.
	   if (position < listV.getHeaderViewsCount()) {
		   return;
	   }
	   JSONObject jo = adapter.getTItem(position-listV.getHeaderViewsCount());
	   Intent it=new Intent(getActivity(), DiscussListActivity.class);
	   it.putExtra("fid", JSONUtil.getString(jo, "id"));
	   it.putExtra("title", JSONUtil.getString(jo, "name"));
	   startActivity(it);
   }
	/**
	 * Shows the guide overlay at most once, tracked by TipPerference.discussindex. A background
	 * task waits 600 ms before the UI step measures rows. If the fragment is hidden by then,
	 * nothing is shown and the flag stays false, so the next fresh load tries again.
	 */
	public void showTip() {
		final TipPerference tip = Ioc.get(TipPerference.class);
		if (!tip.discussindex) {
			ThreadWorker.execuse(false, new Task(getActivity()) {
				@Override
				public void doInBackground() {
					super.doInBackground();
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void doInUI(Object obj, Integer what) {
					if(isHidden()){
						return;
					}
					
					listV.scrollTo(0,0);
					TipTopPopWin pop = new TipTopPopWin(getActivity());
					// The cast requires the host to be IndexTabActivity and throws
					// ClassCastException otherwise.
					IndexTabActivity activity = (IndexTabActivity) getActivity();
					TipTopPopWin.Point point = new TipTopPopWin.Point();
					int[] location = new int[2];
					// Child 2 of the list must exist. Its screen position anchors a 60dp circle at
					// the right edge, 10dp above that child's top. Example: a 1080px-wide display
					// at 3x density gives x = 1080 - 180 = 900 and w = h = 180.
					listV.getChildAt(2).getLocationOnScreen(location);
					point.x=IUtil.getDisplayWidth()-DhUtil.dip2px(getActivity(), 60);
					point.y=location[1]-DhUtil.dip2px(getActivity(), 10);
					point.w=DhUtil.dip2px(getActivity(), 60);
					point.h=DhUtil.dip2px(getActivity(), 60);
					pop.addViewCirclePoint(point);
					ImageView imageView = new ImageView(getActivity());
					// Id 1 is the anchor that the text's BELOW rule refers to.
					imageView.setId(1);
					imageView.setImageResource(R.drawable.coverguide_arrow_right);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							DhUtil.dip2px(getActivity(), 80), DhUtil.dip2px(
									getActivity(), 80));
					// The 80dp arrow starts just under the circle and sits 10dp from the right
					// edge.
					params.topMargin = point.y+point.h;
					params.rightMargin = DhUtil.dip2px(getActivity(), 10);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					pop.addView(imageView, params);
					
					TextView text = new TextView(getActivity());
					text.setTextColor(Color.WHITE);
					text.setPadding(DhUtil.dip2px(getActivity(),
							20), 0, DhUtil.dip2px(getActivity(),
							20), 0);
					text.setTextSize(17);
					text.setText("点击查看更多版块,还可以进行版块管理哦~");
					text.setId(R.id.text);
					RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					textparams.addRule(RelativeLayout.BELOW, 1);
					pop.addView(text, textparams);
					pop.show(getActivity());
					// The flag is committed only after the popup is shown, so a tip that is
					// skipped is never marked as seen.
					TipPerference tip = Ioc.get(TipPerference.class);
					tip.discussindex = true;
					tip.commit();
				}
			});
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Reloads through the list's own refresh, so the pull-to-refresh flow also runs the load
		// callbacks.
		listV.autoRefresh();
	}
   
}
