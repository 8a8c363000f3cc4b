/*
 * Feeds a mixed list of news items, discussion posts and two kinds of advertisement from a paged
 * JSON endpoint. The data builder turns each title into text with faces, renames one source label,
 * and on page 1 records the first item's show_type. getItemViewType folds show_type into five row
 * kinds, and getView inflates and binds the matching layout by hand, which is why no layout is
 * passed to the parent. Discussion rows open a comment screen and remember the item in
 * commentitem, so onActivityResult can raise its comment count when the result comes back.
 */
package net.duohuo.magapp.activity.information.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.view.SharePopWindow;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListAdapter extends NetJSONAdapter {

	/**
	 * Width of each picture in a three-picture gallery row: screen width minus 29dp, split in
	 * three. At 1080px and density 3 this is (1080 - 87) / 3 = 331px.
	 */
	int itemwith = (IUtil.getDisplayWidth() - DhUtil.dip2px(
			Ioc.getApplicationContext(), 29)) / 3;
	/**
	 * show_type of page 1's first item; layout-1 ad rows show their blank spacer only when it is
	 * 0.
	 */
	int fristshowtype = 0;
	LayoutInflater inflater;
	Activity mActivity;
	/**
	 * Full row width for picture boxes and loaded ad images: screen width minus 20dp, for example
	 * 1080 - 60 = 1020px at density 3.
	 */
	int width;
	public InfoListAdapter(String url,Activity context) {
		// The layout is 0 because getView below inflates a layout for each row type itself.
		super(url, context, 0);
		this.width = IUtil.getDisplayWidth() - DhUtil.dip2px(context, 20);
		inflater = LayoutInflater.from(context);
		this.mActivity = context;
		// 获取列表相对于根部的item
		fromWhat("list");
		// 设置数据构建器
		setDataBulider(new DataBulider() {
			@Override
			public JSONArray onDate(Response response) {
				JSONArray list = response.jSONArrayFrom("list");
				String showtab = mContext.getResources().getString(R.string.tab_show_title);
				for (int j = 0; j < list.length(); j++) {
					try {
						JSONObject jo = list.getJSONObject(j);
						// The title is stored back as a SpannableString so face markers show as
						// images; code that reads title must treat it as a CharSequence, as
						// bindDiscussType1View does.
						SpannableString ss = new SpannableString(jo.getString("title"));
						TextFaceUtil.getFace(ss, jo.getString("title"));
						jo.put("title", ss);
						// 针对有的资讯 把微分享改为 分 
						if(jo.has("source")){
							String source = jo.getString("source");
							if("#微分享#".equals(source)){
								jo.put("source", showtab);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Only the first page sets it; if that page is empty, getJSONObject(0) throws and
				// the old value stays.
				if (getPageNo() == 1) {
					// 记录第一条的展示类型
					try {
						fristshowtype = list.getJSONObject(0).getInt("show_type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return list;
			}
		});
		showProgressOnFrist(false);
	}
	
	@Override
	public int getViewTypeCount() {
		// This must cover every value getItemViewType returns (0 to 4 for show_type below 300), so
		// recycled views are only handed back to rows of the same kind.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject item = getTItem(position);
		int type = JSONUtil.getInt(item, "show_type", 0);
		// Values 100–199 become 3 and 200–299 become 4 (150 / 100 + 2 = 3). Values 2–99 collapse
		// to 1, and 0 and 1 stay as they are.
		if(type>99){
			type = (type/100)+2;
		}else if(type>1){
			type = 1;
		}
		return type;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView always comes from the same view type, so each branch inflates only when it
		// is null and then rebinds every field.
		int type = getItemViewType(position);
		// 广告
		if (type == 3) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuss_list_ad1, null);
				// The ad picture starts at 0.5594 of the screen width minus 26dp: on a 1080px
				// screen at density 3, 604 - 78 = 526px. This is set only on inflation, and the
				// image listener resizes the picture after it loads.
				int height = (int) (0.55944055f* IUtil.getDisplayWidth() - DhUtil.dip2px(mContext, 26));
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(convertView);
				View v = holder.getView(R.id.pic);
				ViewGroup.LayoutParams params = v.getLayoutParams();
				params.height = height;
				v.setLayoutParams(params);
			}
			bindAdType1View(convertView, position, getTItem(position));
		// 广告
		} else if (type == 4) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuss_list_ad2, null);
			}
			bindAdType2View(convertView, position, getTItem(position));
		} else if (type == 2) {
			
		} else if (type == 1) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.info_list_item,null);
			}
			bindInfoType1View(convertView, position, getTItem(position));
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.info_index_dicsucc_item,null);
			}
			bindDiscussType1View(convertView, position, getTItem(position));
		}
		return convertView;
	}

	/**
	 * Makes the same single or three-picture choice as the news list screen, but binds every field
	 * here because this adapter has no addField mapping.
	 */
	private void bindInfoType1View(View itemV, int position,
			JSONObject item) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		JSONArray ja = JSONUtil.getJSONArray(item,"picurl_gallery");
		
		// A gallery with fewer than three pictures, or none, uses the single-picture box.
		boolean isbox1=ja == null || ja.length() <3;
		holder.getView(R.id.box1).setVisibility(isbox1  ? View.VISIBLE : View.GONE);
		holder.getView(R.id.box2).setVisibility(!isbox1 ? View.VISIBLE: View.GONE);
		holder.getView(R.id.pic).setVisibility(
				TextUtils.isEmpty(JSONUtil.getString(item, "picurl")) ? View.GONE : View.VISIBLE);
		holder.getView(R.id.tag).setVisibility(
				TextUtils.isEmpty(JSONUtil.getString(item, "icon")) ? View.GONE : View.VISIBLE);
		if(!isbox1){
			ViewGroup picbox = (ViewGroup) holder.getView(R.id.picboxs);
			for(int i=0;i<picbox.getChildCount();i++){
			ImageView imageV = (ImageView) picbox.getChildAt(i);
			ViewGroup.LayoutParams params = imageV.getLayoutParams();
			params.width = itemwith;
			// Integer division comes first: 331 / 4 * 3 = 246px.
			params.height = itemwith/4*3;
			imageV.setLayoutParams(params);
					try {
						MagIUtil.recycleImageView(imageV);
						ViewUtil.bindView(imageV, ja.getString(i), VF.op_write);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		}
		
		
		ViewUtil.bindView(holder.getView(R.id.title), JSONUtil.getString(item, "title"));
		ViewUtil.bindView(holder.getView(R.id.title1), JSONUtil.getString(item, "title"));
		ViewUtil.bindView(holder.getView(R.id.click), JSONUtil.getString(item, "click")+"人气");
		ViewUtil.bindView(holder.getView(R.id.click1), JSONUtil.getString(item, "click")+"人气");
		ViewUtil.bindView(holder.getView(R.id.time), JSONUtil.getString(item, "pubdate"), VF.neartime);
		ViewUtil.bindView(holder.getView(R.id.time1), JSONUtil.getString(item, "pubdate"), VF.neartime);
		ImageView imageV = (ImageView) holder.getView(R.id.pic);
		ViewUtil.bindView(imageV, JSONUtil.getString(item, "picurl"),VF.op_write);
		ImageView tagV = (ImageView) holder.getView(R.id.tag);
		ViewUtil.bindView(tagV, JSONUtil.getString(item, "icon"),VF.op_write);
	}
	
	
	/**
	 * Binds a discussion post and wires its click targets; the listeners capture this row's item,
	 * so a recycled view gets fresh listeners on each bind.
	 */
	private void bindDiscussType1View(View itemV, final int position,
			final JSONObject item) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);

		// The first row has no divider above it.
		holder.getView(R.id.topline).setVisibility(position == 0 ? View.GONE :View.VISIBLE);
		ViewUtil.bindView(holder.getView(R.id.time), JSONUtil.getString(item, "pubdate"), VF.neartime);
		final ImageView headV = (ImageView) holder.getView(R.id.head);
		ViewUtil.bindView(headV, JSONUtil.getString(item, "faceurl"),VF.op_headround);
		ViewUtil.bindView(holder.getView(R.id.name), JSONUtil.getString(item, "username"));
		ViewUtil.bindView(holder.getView(R.id.fromtype), JSONUtil.getString(item, "fromtype"));
		ViewUtil.bindView(holder.getView(R.id.viwe_count), JSONUtil.getString(item, "click"));
		
		String source = JSONUtil.getString(item, "source");
		ViewUtil.bindView(holder.getView(R.id.source), source);
		holder.getView(R.id.sourcebef).setVisibility(TextUtils.isEmpty(source)?View.GONE:View.VISIBLE);
		int comment = JSONUtil.getInt(item, "comment");
		// A count of zero shows the word 评论 instead of 0.
		ViewUtil.bindView(holder.getView(R.id.comment_count), comment>0?(""+comment):"评论");
		TextView content = (TextView) holder.getView(R.id.title);
		MagIUtil.setSexViewLink(holder.getView(R.id.sex),item);
		// item.get throws when title is missing, and the catch then also skips the picture box
		// setup.
		try {
			// 判断时候有title
			content.setVisibility(TextUtils.isEmpty((CharSequence) item.get("title")) ? View.GONE : View.VISIBLE);
			content.setText((CharSequence) item.get("title"));
			PicShowBox box = (PicShowBox) holder.getView(R.id.picshowbox);
			box.singlePicMaxWidth(width);
			box.initPicWidth(width);
			box.setPics(JSONUtil.getJSONArray(item, "slidepicurl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.getView(R.id.viewbox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JumpUtil.jump(mActivity, item);
			}
		});
		headV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JumpUtil.jumpIn(mActivity, JSONUtil.getString(item, "user_url"));
			}
		});
		holder.getView(R.id.sharebox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONArray slidepicurl =  JSONUtil.getJSONArray(item, "slidepicurl");
					String pic =API.fixUrl("/material/common/images/icon_link.png");
					// The share image is the first slide's thumbnail, or a default link icon when
					// there are no slides.
					if(slidepicurl!=null&&slidepicurl.length()>0){
						pic = slidepicurl.getJSONObject(0).getString("tburl");
					}
					String title = item.getString("title");
					// A post without a title gets a generated one naming the user and the app.
					if(TextUtils.isEmpty(title)){
						title =  JSONUtil.getString(item, "username")+"在"+mActivity.getResources().getString(R.string.app_name)+"分享了一组图片";
					}
					// A missing jump_url throws here, the empty catch below absorbs it, and the
					// share window is not shown.
					SharePopWindow win = new SharePopWindow(mActivity, title, title, pic, item.getString("jump_url"));
					win.hideRefresh();
					win.show(mActivity);
				} catch (Exception e) {
				}
				
			}
		});
		holder.getView(R.id.commentbox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment screen opens only after login succeeds; commentitem is set in that
				// callback, so a failed login leaves the previous value.
				UserPerference.checkLogin(mActivity, new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						commentitem= item;
						Intent it = new Intent(mActivity,
								CommentPostWindow.class);
						it.putExtra("type", JSONUtil.getInt(item , "item_type"));
						it.putExtra("hint", "输入评论内容...");
						it.putExtra("contentid", JSONUtil.getString(commentitem, "id"));
						// 4101 is the request code that onActivityResult checks.
						mActivity.startActivityForResult(it,4101);
						mActivity.overridePendingTransition(R.anim.fade_in,
								R.anim.fade_out);
					}
					@Override
					public void onLoginFail() {
					}
				});
			}
		});
		holder.getView(R.id.source).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JumpUtil.jumpIn(mActivity, JSONUtil.getString(item, "source_url"));
			}
		});
	}
	
	/**
	 * Row last sent to the comment screen; onActivityResult updates its count.
	 */
	JSONObject commentitem ;
	/**
	 * This is not an Activity override, so the host activity has to pass its result on. A
	 * successful comment adds 1 to the count on commentitem itself, the item bound to that row,
	 * and notifyDataSetChanged redraws the row with the new number.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK&&requestCode==4101&&commentitem!=null){
			try {
				commentitem.put("comment", JSONUtil.getInt(commentitem, "comment")+1);
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used only for layout-1 ad pictures: after loading, the view is resized to the full row width
	 * while keeping the bitmap's aspect ratio.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		}

		@Override
		public void onLoadingComplete(String arg0, View imgV,
				Bitmap bitmap) {
			int bitheight = bitmap.getHeight();
			int bitwidth = bitmap.getWidth();
			float s = (float) bitwidth / (float) bitheight;
			ViewGroup.LayoutParams params = imgV.getLayoutParams();
			int w = width;
			// For example, a 600x400 bitmap gives s = 1.5, so at a width of 1020 the height is
			// 680.
			int h = (int) (w / s);
			params.height = h;
			params.width = w;
			imgV.setLayoutParams(params);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}

	};
	private void bindAdType1View(View itemV, int position, JSONObject jo) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		ImageView imageV = (ImageView) holder.getView(R.id.pic);
		MagIUtil.recycleImageView(imageV);
		// The listener replaces the fixed height set at inflation once the bitmap arrives.
		ImageLoader.getInstance().displayImage(JSONUtil.getString(jo, "picurl"),
				imageV, VF.optionwrite, listener);
		ViewUtil.bindView(holder.getView(R.id.title), JSONUtil.getString(jo, "title"));
		ViewUtil.bindView(holder.getView(R.id.note), JSONUtil.getString(jo, "note"));
		ViewUtil.bindView(holder.getView(R.id.jumptext), JSONUtil.getString(jo, "jump_text"));
		ImageView tagV = (ImageView) holder.getView(R.id.tag);
		MagIUtil.recycleImageView(tagV);
		ViewUtil.bindView(tagV, JSONUtil.getString(jo, "icon"),VF.op_write);
		holder.getView(R.id.blank).setVisibility(fristshowtype==0?View.VISIBLE:View.GONE);
	}

	private void bindAdType2View(View itemV, int position, JSONObject jo) {
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		ImageView headV = (ImageView) holder.getView(R.id.head);
		// The head image is bound without a display option, unlike the round head in discussion
		// rows.
		ViewUtil.bindView(headV, JSONUtil.getString(jo, "faceurl"));
		ViewUtil.bindView(holder.getView(R.id.name), JSONUtil.getString(jo, "username"));
		ImageView tagV = (ImageView) holder.getView(R.id.tag);
		MagIUtil.recycleImageView(tagV);
		ViewUtil.bindView(tagV, JSONUtil.getString(jo, "icon"),VF.op_write);
		ViewUtil.bindView(holder.getView(R.id.fromtype), JSONUtil.getString(jo, "fromtype"));
		ViewUtil.bindView(holder.getView(R.id.time), JSONUtil.getString(jo, "pubdate"), VF.neartime);
		ViewUtil.bindView(holder.getView(R.id.title), JSONUtil.getString(jo, "title"));
		try {
			PicShowBox box = (PicShowBox) holder.getView(R.id.picshowbox);
			// Slide pictures here don't open details; any exception is caught and the rest of the
			// row stays bound.
			box.setShowDetail(false);
			box.singlePicMaxWidth(width);
			box.initPicWidth(width);
			box.setPics(JSONUtil.getJSONArray(jo, "slidepicurl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
