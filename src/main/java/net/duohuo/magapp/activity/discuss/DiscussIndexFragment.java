/*
 * Lists the forums from the forumlist endpoint in a MagListView, filled by a NetJSONAdapter
 * wrapped in MySwingLeftAdapter and refreshed automatically when first shown. A footer view opens
 * a followed-forums screen once the user is logged in. A "discuss_cat_change" event on the bus
 * refreshes the adapter, and the listener is removed in onDestroy under the same key. Tapping a
 * row opens DiscussListActivity for that forum, and the navigation action opens the post screen
 * after a login check.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.adapter.MySwingLeftAdapter;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONObject;

public class DiscussIndexFragment extends MagBaseFragment {
	/**
	 * The row-tap and footer-click handlers are bound by the method names toList and toFav, so
	 * renaming those methods must be matched here.
	 */
	@InjectView(id = R.id.listview, itemClick = "toList")
	MagListView listV;
	@InjectView(layout = R.layout.discuss_list_bottom, click = "toFav")
	View bottomV;
	@Inject
	EventBus bus;
	NetJSONAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.g_list_view, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_discuss_title));
		findViewById(R.id.navi_back).setVisibility(View.GONE);

		adapter = new NetJSONAdapter("http://a.forum.example/mv3_bbs_forumlist", getActivity(),
				R.layout.discuss_index_item);
		// Each addField maps a JSON key of a forum item to a view id in discuss_index_item.
		adapter.addField("icon", R.id.head,VF.op_write);
		adapter.addField("name", R.id.title);
		adapter.addField("des", R.id.content);
		adapter.addField("note", R.id.todayposts);
		adapter.addField("threads", R.id.threads);
		adapter.addField("posts", R.id.posts);
		adapter.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		adapter.fromWhat("data");
		adapter.singleList();
		adapter.showProgressOnFrist(false);
		MySwingLeftAdapter swingAdapter = new MySwingLeftAdapter(
				adapter);
		swingAdapter.setListView(listV);
		// The footer is added before setAdapter, which older ListView versions require.
		listV.addFooterView(bottomV);
		listV.setAdapter(swingAdapter);
		listV.autoRefresh();
		// The listener is keyed by this class's name, the same key onDestroy uses to unregister
		// it.
		bus.registerListener("discuss_cat_change", DiscussIndexFragment.class.getName(),
				new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						adapter.refresh();
						return super.doInUI(event);
					}
				});
		setNaviAction("发帖", new View.OnClickListener() {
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
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregisterListener("discuss_cat_change", DiscussIndexFragment.class.getName());
	}

	public void toList(AdapterView<?> parent, View view, int position, long id) {
		// Tap positions count header views, so they are shifted. With one header, position 1 is
		// adapter item 0.
		JSONObject jo = (adapter.getTItem(position - listV.getHeaderViewsCount()));
		Intent it = new Intent(getActivity(), DiscussListActivity.class);
		it.putExtra("fid", JSONUtil.getString(jo, "id"));
		it.putExtra("title", JSONUtil.getString(jo, "name"));
		startActivity(it);
	}

	public void toFav(View v) {
		UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
			@Override
			public void onLoginSuccess() {
				// The followed-forums screen is chosen by the configured style (1-based)
				Class<?>[] clazzs = new Class[]{DiscussFavListActivity.class,DiscussManagerActivity.class,DiscussManager3Activity.class};
				// bbs_follow must be 1 to 3. For example, 2 opens DiscussManagerActivity.
				Intent it = new Intent(getActivity(), clazzs[UIConfig.bbs_follow-1]);
				startActivity(it);
			}

			@Override
			public void onLoginFail() {
			}
		});
	}

	@Override
	public void refresh() {
		super.refresh();
		// After the base refresh, the list reloads through its own pull-to-refresh path.
		listV.autoRefresh();
	}
}
