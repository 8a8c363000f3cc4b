/*
 * Shows a two-sided chat list that loads pages of JSON messages from a network API. Before
 * display, each message's "content" string becomes a SpannableString through TextFaceUtil, both in
 * the data builder and in addMsg. Each loaded page is inserted above the messages already shown,
 * so older pages appear on top. showNext resets the page counter to 0 and then loads through the
 * parent's showNext; refresh loads the next page without that reset; refreshlist runs the parent's
 * full refresh. addMsg shows a sent message at once, then posts it and reloads the list when the
 * server reports success.
 */
package net.duohuo.magapp.activity.otherlist.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.TextFaceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KefuMsgAdapter extends NetJSONAdapter {
	private LayoutInflater mInflater;
	UserPerference perference = IocContainer.getShare().get(
			UserPerference.class);

	public KefuMsgAdapter(String api, Context context) {
		super(api, context, 0);
		mInflater = LayoutInflater.from(context);
		fromWhat("list");
		setDataBulider(new DataBulider() {
			@Override
			public JSONArray onDate(Response response) {
				// Converts each item's content in place before the parent stores the array; if an
				// item fails with a JSONException, it is logged and the loop moves on to the next
				// item.
				JSONArray array = response.jSONArrayFrom("list");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						jo.put("content",
								TextFaceUtil.spanText(jo.getString("content")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return array;
			}
		});
	}

	@Override
	public void addAll(List<JSONObject> ones) {
		// Inserts at index 0 rather than appending, so each new batch sits above the existing
		// messages, as a chat history loaded backwards needs.
		this.mVaules.addAll(0, ones);
		notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		superShowNext();
	}

	@Override
	public void showNext() {

		this.setPageNo(0);
		superShowNext();

	}

	public void superShowNext() {
		super.showNext();
	}

	public void refreshlist() {
		super.refresh();
	}

	public void addMsg(String msg) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("content", TextFaceUtil.spanText(msg));
			// The timestamp is stored in seconds, not milliseconds; for example, 123456789 ms
			// becomes 123456, which the neartime formatter later reads as "pubdate".
			jo.put("pubdate", new Date().getTime() / 1000);
			// The local item has no "type" key, so getItemViewType falls back to 1 and it is drawn
			// with the sent layout.
			add(jo);
			notifyDataSetChanged();
			DhNet net = new DhNet("http://api.forum.example/mv3_user_chatadd");
			net.addParam("content", msg);
			net.doPost(new NetTask(mContext) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					if (response.isSuccess()) {
						// Only a successful post triggers the full reload through the parent's
						// refresh; on failure, the locally added item stays as it is.
						refreshlist();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject jo = getTItem(position);
		// Maps the server's "type" field onto the two view types: a missing type or 1 gives 0
		// (sent layout), and 2 gives 1 (received layout).
		return JSONUtil.getInt(jo, "type", 1) - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The layout is chosen only when a row is inflated; recycled rows keep the right layout
		// because getViewTypeCount reports two types.
		if (convertView == null) {
			int type = getItemViewType(position);
			if (type == 0) {
				convertView = mInflater.inflate(R.layout.row_sent_message, null);
				// The sending spinner is hidden, because every message in this list is already
				// shown as sent.
				convertView.findViewById(R.id.pb_sending).setVisibility(
						View.GONE);
			} else {
				convertView = mInflater.inflate(R.layout.row_received_message,
						null);
			}

		}
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(convertView);
		JSONObject item = getTItem(position);
		ViewUtil.bindView(holder.getView(R.id.iv_userhead),
				JSONUtil.getString(item, "faceurl"), VF.op_headround);
		TextView contentV = (TextView) holder.getView(R.id.tv_chatcontent);
		try {
			// The cast relies on content having been turned into a SpannableString by the data
			// builder or by addMsg.
			contentV.setText((SpannableString) item.get("content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ViewUtil.bindView(holder.getView(R.id.timestamp),
				JSONUtil.getString(item, "pubdate"), VF.neartime);
		return convertView;
	}

}
