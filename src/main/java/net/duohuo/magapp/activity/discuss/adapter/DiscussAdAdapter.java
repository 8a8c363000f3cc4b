/*
 * Adapts a network JSON list in which ads are mixed with normal discussion rows. The row kind is
 * show_type / 100: 0 goes to the base adapter and bindView, 1 is a picture ad and 2 is a
 * user-style ad. getView picks and inflates the layout per kind. The width field is computed once
 * in the constructor and given to PicShowBox in both type 2 ads and normal rows.
 */
package net.duohuo.magapp.activity.discuss.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussAdAdapter extends NetJSONAdapter {

	LayoutInflater inflater ;
	int width ;
	public DiscussAdAdapter(String url, Context mContext, int mResource) {
		super(url, mContext, mResource);
		inflater = LayoutInflater.from(mContext);
		// Display width minus 20dp, e.g. 1080 − 60 = 1020px at density 3; used as the picture
		// box's maximum and initial picture width.
		width = IUtil.getDisplayWidth() - DhUtil.dip2px(mContext, 20);
	}


	/**
	 * Must match the kinds returned by getItemViewType, so ListView recycles a convertView only
	 * into a row of the same kind.
	 */
	private static final int VIEW_TYPE_COUNT = 3;//viewtype的总类型  
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject item = getTItem(position);
		// Integer division picks the hundreds digit: 250 gives 2, 99 or a missing key gives 0, and
		// 310 gives 3, which is folded into 1.
		int type = JSONUtil.getInt(item, "show_type", 0)/100;
		if(type >2){
			type =1;
		}
		return type;
	}

	private void bindAdType1View(View itemV, int position, JSONObject jo) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		ImageView imageV = (ImageView) holder.getView(R.id.pic);
		ViewUtil.bindView(imageV, JSONUtil.getString(jo,"picurl"), VF.op_write);
		ViewUtil.bindView(holder.getView(R.id.title), JSONUtil.getString(jo,"title"));
		ViewUtil.bindView(holder.getView(R.id.note), JSONUtil.getString(jo,"note"));
		ViewUtil.bindView(holder.getView(R.id.jumptext), JSONUtil.getString(jo,"jump_text"));
		
		ViewUtil.bindView(holder.getView(R.id.tag), JSONUtil.getString(jo,"icon"));

	}
	
	
	private void bindAdType2View(View itemV, int position, JSONObject jo) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		ViewUtil.bindView(holder.getView(R.id.head), JSONUtil.getString(jo,"faceurl"));
		ViewUtil.bindView(holder.getView(R.id.name), JSONUtil.getString(jo,"username"));
		ViewUtil.bindView(holder.getView(R.id.tag), JSONUtil.getString(jo,"icon"));
		ViewUtil.bindView(holder.getView(R.id.fromtype), JSONUtil.getString(jo,"fromtype"));
		ViewUtil.bindView(holder.getView(R.id.time), JSONUtil.getString(jo,"pubdate"), VF.neartime);
		ViewUtil.bindView(holder.getView(R.id.title), JSONUtil.getString(jo,"title"));
		// Any failure while filling the picture box is only printed, so the rest of the ad row
		// still shows.
		try {
			PicShowBox box = (PicShowBox) holder.getView(R.id.picshowbox);
			box.singlePicMaxWidth(width);
			box.initPicWidth(width);
			box.setPics(JSONUtil.getJSONArray(jo, "slidepicurl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		int type = getItemViewType(position);
		// The picture height is set only on inflation, because a recycled view keeps its layout
		// params. Example: display width 1080 at density 3 gives 0.55944055 × 1080 − 78 ≈ 526px.
		if(type ==1){
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuss_list_ad1, null);
				int height = (int) (0.55944055f*IUtil.getDisplayWidth() - DhUtil.dip2px(mContext, 26)); 
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(convertView);
				View v = holder.getView(R.id.pic);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
				params.height = height;
				v.setLayoutParams(params);
			}
			bindAdType1View(convertView,position,getTItem(position));
			return convertView;
		}else if (type ==2){
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuss_list_ad2, null);
			}
			bindAdType2View(convertView,position,getTItem(position));
			return convertView;
		}else{
			 // Normal rows use the base adapter's getView, and bindView below then fills their
			 // title and pictures.
			 view = super.getView(position, convertView, parent);
		}
		return view;
	}

	
	
	@Override
	public void bindView(View itemV, int position, JSONObject item) {
		super.bindView(itemV, position, item);
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		TextView content = (TextView) holder.getView(R.id.title);
		try {
			// The item's title must already hold a SpannableString, not plain text; only
			// JSONException is caught here.
			content.setText((SpannableString)item.get("title"));
			PicShowBox box = (PicShowBox) holder.getView(R.id.picshowbox);
			box.singlePicMaxWidth(width);
			box.initPicWidth(width);
			box.setPics(JSONUtil.getJSONArray(item, "slidepicurl"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// Runs after the try block, so the sex view is set even when the title or pictures fail
		// with a JSONException.
		MagIUtil.setSexViewLink(holder.getView(R.id.sex), item);
		
	}

}
