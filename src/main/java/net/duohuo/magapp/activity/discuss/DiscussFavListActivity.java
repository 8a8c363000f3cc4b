/*
 * Manages the user's forum subscriptions in a list where each forum can be toggled or opened to
 * its threads. The adapter loads rows from the follow-list endpoint and sets each row's subscribe
 * icon, label and colour from its "isfollow" flag. MySwingLeftAdapter wraps it before it reaches
 * the list view. Tapping the in-row subscribe control flips the flag locally, posts the forum id
 * to the follow endpoint and redraws. Closing the screen fires "discuss_cat_change" on the event
 * bus so listeners can reload.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.adapter.MySwingLeftAdapter;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.view.MagListView;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussFavListActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview, itemClick = "toList")
	MagListView listV;

	@Inject
	EventBus bus;
	NetJSONAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle("订阅管理");
		adapter = new NetJSONAdapter("http://api.forum.example/mv3_bbs_followlist", getActivity(),
				R.layout.discuss_fav_item) {
			@Override
			public void bindView(View itemV, final int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView checkV = (ImageView) holder.getView(R.id.checkbox);
				// isfollow 1 means followed, and a missing key defaults to 1, so an item without
				// the flag shows as subscribed. The same test drives icon, text and colour.
				checkV.setImageResource(JSONUtil.getInt(item, "isfollow", 1) == 1 ? R.drawable.btn_subcribe_f
						: R.drawable.btn_subcribe_n);
				TextView textV = (TextView) holder.getView(R.id.text);
				textV.setText(JSONUtil.getInt(item, "isfollow", 1) == 1 ? "已订阅" : "订阅");
				textV.setTextColor(JSONUtil.getInt(item, "isfollow", 1) == 1 ? DiscussFavListActivity.this.getResources().getColor(R.color.link)
						: DiscussFavListActivity.this.getResources().getColor(R.color.grey_light));
			}
		};
		adapter.setOnInViewClickListener(R.id.dingyue, new BeanAdapter.InViewClickListener() {

			@Override
			public void OnClickListener(View clickedView, View inView, Integer pos, Object values) {
				// values is the row's JSONObject; it is changed in place so the next bindView
				// reads the new state.
				JSONObject item = (JSONObject) values;
				try {
					int isfollow = JSONUtil.getInt(item, "isfollow", 1);
					// Only 1 flips to 2; any other value, 2 or missing-but-not-1, becomes 1.
					// Example: isfollow 2 becomes 1 and the label turns to "已订阅".
					if (isfollow == 1) {
						item.put("isfollow", 2);
					} else {
						item.put("isfollow", 1);
					}
					// Only the forum id is sent, not the new flag. If put throws or "id" is
					// missing, the request is skipped, but the row is still redrawn with whatever
					// was stored.
					follow(item.getLong("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Re-runs bindView so the row shows the flipped state at once, before the server
				// replies.
				adapter.notifyDataSetChanged();

			}
		});

		adapter.addField("icon", R.id.head, VF.op_write);
		adapter.addField("name", R.id.title);
		adapter.addField("des", R.id.content);
		adapter.addField("threads", R.id.threads);
		adapter.addField("posts", R.id.posts);
		adapter.fromWhat("data");
		adapter.singleList();
		adapter.refresh();
		// The list view receives the wrapper, while getTItem in toList still reads rows from the
		// inner adapter.
		MySwingLeftAdapter swingAdapter = new MySwingLeftAdapter(adapter);
		swingAdapter.setListView(listV);
		listV.setAdapter(swingAdapter);

	}

	@Override
	public void finish() {
		super.finish();
		// Fires after super.finish on every close, whether or not any subscription changed.
		bus.fireEvent("discuss_cat_change");
	}

	public void follow(Long fid) {
		DhNet net = new DhNet("http://api.forum.example/mv3_bbs_follow");
		net.addParam("fid", fid);
		// The response is ignored, so the local flag is not reverted if the request fails.
		net.doPost(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
			}
		});

	}

	public void toList(AdapterView<?> parent, View view, final int position, long id) {
		// Click positions count header rows. Example: with one header, a tap at position 1 maps to
		// item 0.
		JSONObject jo = adapter.getTItem(position - listV.getHeaderViewsCount());
		Intent it = new Intent(getActivity(), DiscussListActivity.class);
		// Passes the forum's "id" as "fid", the same value follow posts.
		it.putExtra("fid", JSONUtil.getString(jo, "id"));
		it.putExtra("title", JSONUtil.getString(jo, "name"));
		startActivity(it);

	}

}
