/*
 * Feeds a staggered two-column grid of shared pictures from a network JSON list. The data builder
 * adds url, height and hasvoice to each entry as the response arrives. getView reuses
 * ShareItemView cells, sizes the picture from that height and fills in the description, click
 * count and time. A single listener reads the item back from the picture's tag and opens
 * ShowDetailActivity with its id, and ShareItemView takes a column callback from the grid to align
 * its time text.
 */
package net.duohuo.magapp.activity.showself.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.ColumnAware;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.showself.ShowDetailActivity;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShowPicAdapter extends NetJSONAdapter {

	LayoutInflater inflater;
	Context context;
	boolean del = false;

	public ShowPicAdapter(String API, Context ct) {
		super(API, ct, R.layout.showself_pic_item);
		this.context = ct;
		setDataBulider(new DataBulider() {
			@Override
			public JSONArray onDate(Response res) {
				JSONArray array = res.jSONArrayFrom("list");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						JSONArray picarray = JSONUtil.getJSONArray(jo,
								"slidepicurl");
						if (picarray != null && picarray.length() > 0) {
							JSONObject pic = JSONUtil.getJSONObjectAt(
									picarray, 0);
							// Uses the full url of the first picture, where ShowItemAdapter takes
							// tburl.
							String url = JSONUtil.getString(pic, "url");
							jo.put("url", url);
							// Column width uses a 55dp margin, halved. For example, 1080px at
							// density 3 gives (1080 - 165) / 2 = 457px. No aspect clamp is applied
							// here, so tall pictures give tall cells. A picture without its size
							// gets a square cell.
							int itemwitdh = (IUtil.getDisplayWidth() - DhUtil.dip2px(mContext, 55)) / 2;
							float wh = (float) pic.optInt("width", 1)
									/ pic.optInt("height", 1);
							int height = (int) (itemwitdh / wh);
							jo.put("height", height);
						}
						JSONArray slideatt = JSONUtil.getJSONArray(jo,
								"slideatt");
						jo.put("hasvoice",
								slideatt != null && slideatt.length() > 0);
					} catch (Exception e) {
					}
				}
				return array;
			}
		});

	}

	public void canDel(boolean del) {
		this.del = del;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell arrives as the ShareItemView built here; only a new one gets the click
		// listener, while its tag is refreshed on every bind.
		ShareItemView shareItemV = (ShareItemView) convertView;
		if (shareItemV == null) {
			shareItemV = new ShareItemView(mContext);
			shareItemV.picV.setOnClickListener(onclick);

		}
		JSONObject jo = getTItem(position);
		shareItemV.picV.setTag(jo);
		android.view.ViewGroup.LayoutParams params = null;
		// Kept only when the item has no height key, since getInt then throws; position 6 would
		// leave 2.
		int height = position % 4;
		try {
			height = jo.getInt("height");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params = shareItemV.picV.getLayoutParams();
		params.height = height;
		// Setting the params back applies the new height to the reused view.
		shareItemV.picV.setLayoutParams(params);
		ViewUtil.bindView(shareItemV.picV, JSONUtil.getString(jo, "url"),
				VF.op_write);

		String des = JSONUtil.getString(jo, "des");
		// An empty description hides the text view entirely, so the cell shrinks to picture and
		// footer.
		if (TextUtils.isEmpty(des)) {
			shareItemV.contentV.setVisibility(View.GONE);
		} else {
			shareItemV.contentV.setVisibility(View.VISIBLE);
			TextFaceUtil.addTextFace(shareItemV.contentV,
					JSONUtil.getString(jo, "des"));

		}
		// Counts above 9999 collapse to 10k+, so 12000 shows 10k+ while 9999 shows as is.
		if(JSONUtil.getInt(jo, "click")>9999){
			ViewUtil.bindView(shareItemV.commentV, "10k+");
		}else{
			ViewUtil.bindView(shareItemV.commentV, JSONUtil.getString(jo, "click"));
		}
		// Passes the publish date with the neartime format key to ViewUtil.
		ViewUtil.bindView(shareItemV.timeV, JSONUtil.getString(jo, "pubdate"),
				"neartime");

		return shareItemV;
	}

	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			Intent it = new Intent(mContext, ShowDetailActivity.class);
			it.putExtra("id", JSONUtil.getString(jo,"id"));
			mContext.startActivity(it);
		}
	};

	/**
	 * Wraps the inflated item layout to fill this frame and keeps its four child views, which
	 * getView fills on each bind.
	 */
	public class ShareItemView extends FrameLayout implements ColumnAware {
		public ImageView picV;
		public TextView contentV;
		public TextView timeV;
		public TextView commentV;

		public ShareItemView(Context context) {
			super(context);
			View view = LayoutInflater.from(context).inflate(
					R.layout.showself_pic_item, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			this.addView(view, params);
			picV = (ImageView) view.findViewById(R.id.pic);
			contentV = (TextView) view.findViewById(R.id.content);
			timeV = (TextView) view.findViewById(R.id.time);
			commentV = (TextView) view.findViewById(R.id.comment);
		}

		@Override
		public void onColumn(int column) {
			// Column 1 aligns the time to the left; any other column aligns it to the right.
			if (column == 1) {
				timeV.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
			} else {
				timeV.setGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
			}
		}
	}
}
