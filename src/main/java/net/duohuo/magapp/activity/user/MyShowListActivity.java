/*
 * Lists one user's shared posts, with text and pictures, and lets the owner delete entries. With
 * no userid extra it shows the signed-in user's list. Each response passes through the data
 * builder, which turns every item's des text into spanned text. bindView then shows that text and
 * sizes the picture box. The delete button appears only on one's own list and goes to onDel, which
 * confirms, posts the delete and removes the row on success. Item clicks open the detail screen by
 * item id.
 */
package net.duohuo.magapp.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.showself.ShowDetailActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人晒晒列表
 * 
 * 
 */
public class MyShowListActivity extends MagBaseActivity {

	NetJSONAdapter adapter;
	@InjectView(id = R.id.listview, itemClick = "toDetail")
	MagListView listV;
	@Inject
	UserPerference perference;
	@InjectExtra(name = "userid")
	String userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		perference.load();
		if (TextUtils.isEmpty(userid)) {
			userid = perference.uid;
		}
		String title = getResources().getString(R.string.tab_show_title);
		setTitle(userid.equals(perference.uid) ? "我的" + title : "TA的" + title);
		listV.setEmptyView(findViewById(R.id.listview_empty));
		listV.setDivider(null);
		ViewUtil.bindView(findViewById(R.id.list_empty_text), "暂无内容");
		adapter = new NetJSONAdapter("http://a.forum.example/mv3_wshare_contentuserlist", getActivity(),
				R.layout.showself_list_item_user) {
			// Computed once per adapter: the display width minus 85dp, used as both the
			// single-picture maximum and the picture width.
			int width = IUtil.getDisplayWidth() - DhUtil.dip2px(MyShowListActivity.this.getActivity(), 85.0F);

			@Override
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				PicShowBox picbox = (PicShowBox) holder.getView(R.id.picshowbox);
				picbox.singlePicMaxWidth(width);
				picbox.initPicWidth(width);
				picbox.showAll();
				TextView contentV = (TextView) holder.getView(R.id.des);
				try {
					// des already holds a SpannableString from the data builder, which is why it
					// is cast here. An empty des hides the text view.
					contentV.setVisibility(TextUtils.isEmpty((CharSequence) item.get("des")) ? View.GONE : View.VISIBLE);
					contentV.setText((SpannableString) item.get("des"));
					picbox.setPics(item.getJSONArray("slidepicurl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// INVISIBLE, not GONE, keeps the button's space in the row layout when viewing
				// someone else's list.
				holder.getView(R.id.del).setVisibility(userid.equals(perference.uid) ? View.VISIBLE : View.INVISIBLE);
			}

		};
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {
			@Override
			public JSONArray onDate(Response response) {
				// Replaces each item's des string with face-spanned text before any row is bound.
				// An item that throws is left unchanged, and the loop goes on.
				JSONArray array = response.jSONArrayFrom("list");
				for (int i = 0; i < array.length(); i++) {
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
		// Clicks on the row's del view pass the row position and item object to onDel.
		adapter.setOnInViewClickListener(R.id.del, new BeanAdapter.InViewClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position, Object values) {
				onDel(parentV, v, position, values);
			}
		});
		adapter.addParam("userid", userid);
		adapter.addField("faceurl", R.id.head);
		adapter.addField("username", R.id.name);
		adapter.addField("pubdate", R.id.time,VF.neartime);
		adapter.fromWhat("list");
		listV.setAdapter(adapter);
		// With pages already loaded, it refreshes quietly without the progress indicator.
		// Otherwise it runs the list's own auto refresh.
		if (adapter.getPageNo() > 0) {
			adapter.showProgressOnFrist(false);
			adapter.refresh();
		} else {
			listV.autoRefresh();
		}
	}

	/**
	 * Asks for confirmation only when the item's userid equals the own uid. Otherwise, or when the
	 * item has no userid key and the exception is swallowed, nothing happens. It returns true in
	 * every case.
	 */
	public boolean onDel(View parentV, View v, final Integer position, Object values) {
		final JSONObject jo = (JSONObject) values;
		try {
			if (jo.getString("userid").equals(perference.uid)) {
				dialoger.showDialog(getActivity(), "提示", "你确定删除选中的内容吗", new DialogCallBack() {
					@Override
					public void onClick(int what) {
						if (what == DialogInterface.BUTTON_POSITIVE) {
							DhNet net = new DhNet("http://a.forum.example/mv3_wshare_del");
							net.addParam("id", JSONUtil.getString(jo, "id"));
							net.doPost(new NetTask(getActivity()) {
								@Override
								public void doInUI(Response response, Integer transfer) {
									if (response.isSuccess()) {
										showToast("删除成功");
										// Removes the row at the position captured when the button
										// was clicked.
										adapter.remove(position);
									} else {
										showToast(response.getMsg());
									}
								}
							});

						}
					}
				});
			}
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void toDetail(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted by the header count, and clicks on header rows give a negative
		// index and are ignored. For example, position 2 with one header opens adapter item 1.
		if (position-listV.getHeaderViewsCount()>=0) {
			JSONObject jo = adapter.getTItem(position-listV.getHeaderViewsCount());
			Intent it = new Intent(getActivity(), ShowDetailActivity.class);
			it.putExtra("id", JSONUtil.getString(jo, "id"));
			getActivity().startActivity(it);
		}
	}

}
