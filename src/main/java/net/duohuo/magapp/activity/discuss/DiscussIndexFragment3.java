/*
 * Shows forum groups in a left list and the selected group's forums in a right list. The left
 * adapter loads the group list, and each successful load selects the first group through
 * onLeftClick. onLeftClick records catid, repaints the left highlight and fills the right adapter
 * from that group's _child array, with no request of its own. A subscribe tap flips the row's
 * isfollow locally, posts the change and updates the first group's children to match. onResume
 * reloads the groups when the stored login token differs from the last one seen.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussIndexFragment3 extends MagBaseFragment {

	@InjectView(id = R.id.listleft, itemClick = "onLeftClick")
	ListView leftListV;
	@InjectView(id = R.id.listright, itemClick = "toList")
	ListView rightListV;

	NetJSONAdapter adapterleft;
	NetJSONAdapter adapterright;
	JSONArray datas;

	@Inject
	UserPerference perference;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discuss_index_style3, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_discuss_title));
		findViewById(R.id.navi_back).setVisibility(View.GONE);
		adapterleft = new NetJSONAdapter(
				"http://api.forum.example/mv3_bbs_grouplist", getActivity(),
				R.layout.discuss_index_style3_left_item) {
			// Colors are read once per adapter; bindView gives the row whose id equals catid the
			// link color on white and every other row dark text on grey.
			int colorlink = getResources().getColor(R.color.link);
			int colordark = getResources().getColor(R.color.grey_dark);
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				String id = JSONUtil.getString(item, "id");
				TextView textV = (TextView) BeanAdapter.ViewHolder.getHolder(itemV).getView(
						R.id.text);
				textV.setBackgroundResource(id.equals(catid) ? R.color.white
						: R.color.grey_bg);
				textV.setTextColor(id.equals(catid) ? colorlink : colordark);
			}
		};
		adapterleft.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// Position 0 is selected after every load, so at least one group must exist;
				// onLeftClick does not read its last argument.
				mycatId = adapterleft.getTItemId(0);
				onLeftClick(leftListV, null, 0, 9999);
			}
		});

		adapterleft.addField("name", R.id.text);
		adapterleft.fromWhat("data");
		leftListV.setAdapter(adapterleft);

		// Created with an empty URL; its items come only from onLeftClick.
		adapterright = new NetJSONAdapter("",
				getActivity(), R.layout.discuss_index_style_right_item) {
			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder vh = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView checkV = (ImageView) vh.getView(R.id.checkbox);
				// Group id 9999 hides the subscribe indicator for all its forums. A missing
				// isfollow counts as 1 and is drawn as subscribed.
				checkV.setVisibility(catid.equals("9999") ? View.GONE
						: View.VISIBLE);
				int isfollow = JSONUtil.getInt(item, "isfollow", 1);
				checkV.setImageResource(isfollow == 1 ? R.drawable.btn_subcribe2_f
						: R.drawable.btn_subcribe2_n);
			}
		};
		adapterright.addField("name", R.id.title);
		adapterright.addField("icon", R.id.head);
		adapterright.addField("threads", R.id.threads);
		adapterright.addField("posts", R.id.posts);
		adapterright.setOnInViewClickListener(R.id.dingyue,
				new BeanAdapter.InViewClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, Object jo) {
						// With a null callback only the login state is returned; when not logged
						// in, the tap changes nothing.
						boolean islogin = UserPerference.checkLogin(
								getActivity(), null);
						if (islogin) {
							JSONObject item = (JSONObject) jo;
							try {
								int isfollow = JSONUtil.getInt(item,
										"isfollow", 1);
								// Values 1 and 2 swap, and any other value becomes 1; follow then
								// reads the new value.
								if (isfollow == 1) {
									item.put("isfollow", 2);
								} else {
									item.put("isfollow", 1);
								}
								follow(item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							adapterright.notifyDataSetChanged();
						}
					}
				});
		rightListV.setDivider(null);
		rightListV.setAdapter(adapterright);

		setNaviAction("发帖", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						Intent it = new Intent(getActivity(),
								DiscussPostActivity.class);
						startActivity(it);
					}

					@Override
					public void onLoginFail() {
					}
				});
			}
		});
	}

	String mycatId;
	String catid = "";
	String token = "aa";

	@Override
	public void onResume() {
		super.onResume();
		// Normalizing null to "" keeps token non-null, so the equals call below cannot throw on a
		// later resume.
		if (this.perference.token == null) {
			this.perference.token = "";
		}
		// The initial "aa" makes the first onResume load the group list, unless the stored token
		// is also "aa". Later resumes reload when perference.token changes, or while no group has
		// loaded.
		if (!token.equals(this.perference.token) || adapterleft.getCount() == 0) {
			token = this.perference.token;
			adapterleft.refresh();
		}
	}

	public void toList(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts header rows, none of which are added here, so position equals the adapter
		// index.
		JSONObject jo = adapterright.getTItem(position
				- rightListV.getHeaderViewsCount());
		Intent it = new Intent(getActivity(), DiscussListActivity.class);
		it.putExtra("fid", JSONUtil.getString(jo, "id"));
		it.putExtra("title", JSONUtil.getString(jo, "name"));
		startActivity(it);
	}

	public void onLeftClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject jo = adapterleft.getTItem(position);
		// catid must be set before notifyDataSetChanged so both binders see the new selection. A
		// group without _child throws before clear, leaving the right list showing the previous
		// group's forums.
		catid = JSONUtil.getString(jo, "id");
		adapterleft.notifyDataSetChanged();
		try {
			JSONArray array = jo.getJSONArray("_child");
			adapterright.clear();
			adapterright.addAll(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void follow(JSONObject item) {
		// This is the already-toggled value: 1 means now followed, 2 means unfollowed.
		int isfollow = JSONUtil.getInt(item, "isfollow");
		final String fid = JSONUtil.getString(item, "id");
		DhNet net = new DhNet("http://api.forum.example/mv3_bbs_follow");
		net.addParam("fid", fid);
		net.doPost(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer what) {

			}
		});
		// keep the first (followed) group's children in sync with the new follow state
		JSONObject data = adapterleft.getTItem(0);
		// Rebuilds group 0's children without any entry for this fid, then appends the item when
		// it is now followed. Example: children ids 3 and 7 with fid 7 flipped to 1 give 3 then
		// item 7 at the end; flipped to 2 they give 3 only. A child without an id throws, and
		// group 0 keeps its old children.
		try {
			JSONArray newarray = new JSONArray();
			JSONArray array = data.getJSONArray("_child");
			for (int i = 0; i < array.length(); i++) {
				JSONObject child = array.getJSONObject(i);
				if (!child.getString("id").equals(fid)) {
					newarray.put(child);
				}
			}
			if (isfollow == 1) {
				newarray.put(item);
			}
			data.put("_child", newarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
