/*
 * Shows the forum groups as a stack of collapsible sections: each top-level group gets a tappable
 * header, followed by a box that lays out its child groups two per row. On resume the code
 * compares the saved login token with the one it last loaded for. If they differ, it clears the
 * layout and fetches the group list again. A failed fetch resets the remembered token so the next
 * resume retries. The first group's children are kept in userarray. Toggling a follow icon posts
 * to the follow endpoint, flips the item's isfollow flag and rebuilds the first box from
 * userarray. Tapping a header animates the box after it between its measured height and zero.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;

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
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussHomeFragment extends MagBaseFragment{
	@InjectView(id = R.id.layout)
	LinearLayout layout;
	@Inject
	UserPerference perference;
	/**
	 * Children of the first group in the last loaded array, which checkClick rebuilds and redraws
	 * into the first box. It stays null until a load succeeds with a first element that has a
	 * _child array.
	 */
	JSONArray userarray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discuss_home_fragment, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_discuss_title));
		findViewById(R.id.navi_back).setVisibility(View.GONE);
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
	/**
	 * Starts as a value that differs from the empty string, so the first onResume loads the groups
	 * even when logged out. A failed load sets it back, so the next onResume tries again.
	 */
	String token = "aa";

	public void onResume() {
		super.onResume();
		// A null token becomes the empty string, so the token field, which copies it, never holds
		// null, and the equals call below cannot throw on a later resume.
		if(perference.token ==null){
			perference.token = "";
		}
		// Rebuild the categories only when the login state has changed
		if(!token.equals(perference.token)){
			// addLayouts only appends, so without clearing first a reload would duplicate every
			// header and box.
			layout.removeAllViews();
			token = perference.token;
			loadCat();
		}
	}

	public void loadCat() {
		DhNet dhNet = new DhNet("http://a.forum.example/mv3_bbs_grouplist");
		dhNet.useCache(CachePolicy.POLICY_ON_NET_ERROR);
		dhNet.doGetInDialog(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					JSONArray array = response.jSONArrayFrom("data");
					addLayouts(array);
				} else {
					token = "aa";
				}
			}

			@Override
			public void onErray(Response response) {
				token = "aa";
			}
		});
	}

	public void addLayouts(JSONArray array) {
		try {
			// If the array is empty or its first element has no _child array, the JSONException is
			// caught and userarray keeps its previous value.
			userarray = array.getJSONObject(0).getJSONArray("_child");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// A 5dp padding is converted to pixels once and applied to every child box.
		int pad = DhUtil.dip2px(getActivity(), 5);
		// Each group appends two children to layout: the header at index 2i and its box at 2i+1.
		// clickListener depends on each box directly following its header, and checkClick depends
		// on index 1 being the first group's box. An exception here abandons only the current
		// group, and the loop moves on.
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jo = array.getJSONObject(i);
				View v = inflater.inflate(R.layout.discuss_index_cat_top_item,
						null);
				ViewUtil.bindView(v.findViewById(R.id.pic),
						JSONUtil.getString(jo, "icon"),VF.op_write);
				ViewUtil.bindView(v.findViewById(R.id.title),
						JSONUtil.getString(jo, "name"));
				v.setOnClickListener(clickListener);
				layout.addView(v);
				LinearLayout box = new LinearLayout(getActivity());
				box.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				box.setPadding(pad, pad, pad, pad);
				layout.addView(box, params);
				JSONArray childs = JSONUtil.getJSONArray(jo, "_child");
				// Passing i lets buildChildBox hide the follow toggles when it builds the first
				// group's box.
				buildChildBox(inflater, i, box, childs);
			} catch (Exception e) {
				
			}

		}
	}

	// Lays out the child groups two per row; the follow toggle is hidden in the first box
	private void buildChildBox(LayoutInflater inflater, int i,
			LinearLayout box, JSONArray childs) {
		// Any exception ends the remaining rows of this box, and rows already added stay in place.
		try {
			// j steps by two, one row per pair. With 5 children the rows start at j = 0, 2 and 4,
			// and the last row has no second item.
			for (int j = 0; j < childs.length(); j += 2) {
				JSONObject item = childs.getJSONObject(j);
				JSONObject item1 = null;
				if (j + 1 < childs.length()) {
					item1 = childs.getJSONObject(j + 1);
				}
				View sub1 = inflater
						.inflate(R.layout.discuss_index_cat_sub_item, null);
				View sub2 = inflater
						.inflate(R.layout.discuss_index_cat_sub_item, null);
				LinearLayout line = new LinearLayout(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				box.addView(line, params);
				// Zero width with weight 1 makes the two cells share the row equally. The same
				// params object serves both cells.
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params1.weight = 1;
				sub1.setOnClickListener(itemclickListener);
				// The JSON object is stored as the tag so itemclickListener and checkClick can
				// read it back. An empty second slot carries a null tag.
				sub1.setTag(item);
				sub2.setOnClickListener(itemclickListener);
				sub2.setTag(item1);
				line.addView(sub1, params1);
				line.addView(sub2, params1);
				if (item1 == null) {
					// INVISIBLE rather than GONE keeps the empty cell's space, so a lone last item
					// still takes only half the row.
					sub2.setVisibility(View.INVISIBLE);
				} else {
					ViewUtil.bindView(sub2.findViewById(R.id.name),
							JSONUtil.getString(item1, "name"));
					ViewUtil.bindView(sub2.findViewById(R.id.des),
							JSONUtil.getString(item1, "posts"));
					ImageView checkV = (ImageView)sub2.findViewById(R.id.checkbox);
					checkV.setOnClickListener(checkClick);
					checkV.setTag(item1);
					// A missing isfollow defaults to 1, which shows the btn_subcribe2_f image.
					checkV.setImageResource(JSONUtil.getInt(item1, "isfollow", 1) == 1?R.drawable.btn_subcribe2_f:R.drawable.btn_subcribe2_n);
					if (i == 0) {
						checkV.setVisibility(View.GONE);
					}
				}
				ViewUtil.bindView(sub1.findViewById(R.id.name),
						JSONUtil.getString(item, "name"));
				ViewUtil.bindView(sub1.findViewById(R.id.des),
						JSONUtil.getString(item, "posts"));
				ImageView checkV = (ImageView)sub1.findViewById(R.id.checkbox);
				checkV.setOnClickListener(checkClick);
				checkV.setTag(item);
				checkV.setImageResource(JSONUtil.getInt(item, "isfollow", 1) == 1?R.drawable.btn_subcribe2_f:R.drawable.btn_subcribe2_n);
				if (i == 0) {
					checkV.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			
		}
	}
	View.OnClickListener checkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens unless checkLogin reports a logged-in user. No callback is passed,
			// so a login started here does not resume the toggle.
			boolean islogin = UserPerference.checkLogin(getActivity(), null);
			if(islogin){
				JSONObject item = (JSONObject)v.getTag();
				int isfollow;
				// An isfollow of 1 becomes 2, and any other value becomes 1. The new flag is
				// written into the tagged object itself, so the next tap reads it. follow is
				// posted with the same id in both directions.
				if(JSONUtil.getInt(item, "isfollow", 1) == 1){
					isfollow = 2;
					try {
						item.put("isfollow", 2);
						follow(item.getLong("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					isfollow = 1;
					try {
						item.put("isfollow", 1);
						follow(item.getLong("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				ImageView checkV = (ImageView)v;
				checkV.setImageResource(JSONUtil.getInt(item, "isfollow", 1) == 1?R.drawable.btn_subcribe2_f:R.drawable.btn_subcribe2_n);
				// Rebuild the followed list (first box) with the toggled item added or removed
				JSONArray newjos =new JSONArray();
				boolean hasitem = false;
				if(userarray!=null){
					for(int i=0;i<userarray.length();i++){
						try {
							JSONObject jo = userarray.getJSONObject(i);
							// Ids are compared as strings. The matching entry is kept only when
							// the item is now 1. Every other entry is copied unchanged.
							if(JSONUtil.getString(jo, "id").equals(JSONUtil.getString(item, "id"))){
								hasitem = true;
								if(isfollow == 1){
									newjos.put(jo);
								}
							}else{
								newjos.put(jo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// For example, with userarray ids [3, 7], tapping 7 (1 becomes 2) gives [3].
				// Tapping a 9 from another group that becomes 1 gives [3, 7, 9].
				if(!hasitem){
					if(isfollow == 1){
						newjos.put(item);
					}
				}
				userarray =newjos;
				// Child 1 of layout is the first group's box, because its header sits at index 0.
				LinearLayout boxv = (LinearLayout) layout.getChildAt(1);
				boxv.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				buildChildBox(inflater, 0, boxv, newjos);
				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) boxv.getLayoutParams();
				// Resetting to WRAP_CONTENT and clearing the tag lets a collapsed or part-animated
				// box reopen to fit the new rows. clickListener then measures the height again on
				// the next tap.
				params1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				boxv.setLayoutParams(params1);
				boxv.setTag(null);
			}
		}
	};
	View.OnClickListener itemclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			// A null tag belongs to the invisible placeholder cell, so taps on it are ignored.
			if (jo != null) {
				Intent it = new Intent(getActivity(), DiscussListActivity.class);
				it.putExtra("fid", JSONUtil.getString(jo, "id"));
				it.putExtra("title", JSONUtil.getString(jo, "name"));
				startActivity(it);
			}

		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewGroup group = (ViewGroup) v.getParent();
			// The box is the sibling directly after the tapped header in the same parent.
			final View boxV = group.getChildAt(group.indexOfChild(v) + 1);
			// Remember the expanded height the first time, then animate between it and 0
			if (boxV.getTag() == null) {
				int height = boxV.getHeight();
				boxV.setTag(height);
			}
			int height = (Integer) boxV.getTag();
			int heightnow = boxV.getHeight();
			// For example, with a stored height of 300, a box at 300 animates to 0 and a box at 0
			// animates back to 300. A tap mid-animation heads for 300.
			if (heightnow == height) {
				height = 0;
			}
			// ObjectAnimator drives the "height" property through this holder's setHeight. Each
			// frame writes the value into the box's layout params, which resizes it.
			ObjectAnimator anim = ObjectAnimator.ofInt(new Object() {
				int height;

				public int getHeight() {
					return height;
				}

				public void setHeight(int height) {
					this.height = height;
					ViewGroup.LayoutParams params = boxV.getLayoutParams();
					params.height = height;
					boxV.setLayoutParams(params);
				}
			}, "height", heightnow, height);
			// Each collapse or expand takes 500 ms.
			anim.setDuration(500);
			anim.start();
		}
	};

	/**
	 * The response is ignored, so the local toggle and icon stay as set even if the post fails.
	 */
	public void follow(Long fid){
		DhNet dhNet = new DhNet("http://a.forum.example/mv3_bbs_follow");
		dhNet.addParam("fid", fid);
		dhNet.doPost(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
			}
		});
	
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
