/*
 * Feeds a two-column list of picture posts from a network JSON list: the data builder set in the
 * constructor reshapes each entry as the response arrives, bindView reads those derived keys to
 * fill a recycled cell, and onClick handles taps on the picture and on the like button. The item
 * JSONObject is the shared state: bindView writes an alpha into it and tags the picture with it,
 * the image displayer reads that alpha when the bitmap arrives, and the like handler toggles the
 * item's count in place before any request is made. Entries with show_type 100 are drawn as text
 * cards with a dimmed picture and no like button.
 */
package net.duohuo.magapp.activity.showself.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.showself.ShowDetailActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowItemAdapter extends NetJSONAdapter implements
		View.OnClickListener {

	DisplayImageOptions options;

	Activity ac;
	/**
	 * Pixel width of one of the two columns, fixed at construction; onDate scales every picture
	 * height against it.
	 */
	int itemwitdh;

	/**
	 * Cell backgrounds, picked in bindView by (start + position) modulo the array length, so
	 * neighbouring positions get different colours.
	 */
	public static int[] colors = new int[] { Color.parseColor("#C7AE7C"),
			Color.parseColor("#E9947C"), Color.parseColor("#89A681"),
			Color.parseColor("#B8BB53"), Color.parseColor("#A0C77C"),
			Color.parseColor("#BAA4D0"), Color.parseColor("#EBC171"),
			Color.parseColor("#E59A9A"), Color.parseColor("#83CDCF"),
			Color.parseColor("#DA98B0") };

	/**
	 * Clock-based offset into colors, so a new adapter can begin the cycle at a different colour;
	 * a time ending in 7 gives start 7.
	 */
	int start = 0;

	public ShowItemAdapter(String API, Context ct) {
		super(API, ct, R.layout.showshelf_list_item);
		ac = (Activity) ct;
		start = (int) (System.currentTimeMillis() % colors.length);
		// Display width less 30dp, halved for two columns: 1080px at density 3 gives (1080 - 90) /
		// 2 = 495px.
		itemwitdh = (IUtil.getDisplayWidth() - DhUtil.dip2px(mContext, 30)) / 2;
		setDataBulider(new DataBulider() {
			@Override
			public JSONArray onDate(Response res) {
				// Adds piccount, picurl, height, hasvoice and a spanned des to each entry so that
				// bindView only reads. An entry that throws part way keeps the keys already put,
				// and the loop goes on to the next one.
				JSONArray array = res.jSONArrayFrom("list");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						JSONArray picarray = JSONUtil.getJSONArray(jo,
								"slidepicurl");
						if (picarray != null && picarray.length() > 0) {
							jo.put("piccount", picarray.length());
							JSONObject pic = JSONUtil.getJSONObjectAt(
									picarray, 0);
							String url = JSONUtil.getString(pic, "tburl");
							jo.put("picurl", url);
							// The ratio is clamped to at least 0.5, so a cell is never more than
							// twice itemwitdh tall. A 400x1000 picture gives 0.4, clamped to 0.5,
							// so 495 / 0.5 = 990px. A picture without its size gets a square cell.
							float wh = (float) pic.optInt("width", 1)
									/ pic.optInt("height", 1);
							if (wh < 0.5) {
								wh = (float) 0.5;
							}
							int height = (int) (itemwitdh / wh);
							jo.put("height", height);
						}
						JSONArray slideatt = JSONUtil.getJSONArray(jo,
								"slideatt");
						jo.put("hasvoice",
								slideatt != null && slideatt.length() > 0);
						// des is replaced by the SpannableString from TextFaceUtil; bindView casts
						// it back to that type.
						jo.put("des", TextFaceUtil.spanText(JSONUtil.getString(
								jo, "des")));
					} catch (Exception e) {
					}
				}
				return array;

			}
		});
		this.fromWhat("list");

		// RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT decodes at a
		// power-of-two-style integer subsample, keeping bitmaps small in a long list.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new BitmapDisplayer() {
					// fades the image in up to the alpha stored on the item
					public void display(Bitmap bitmap, ImageAware imageAware,
							LoadedFrom loadedFrom) {
						ImageView imagev = (ImageView) imageAware
								.getWrappedView();
						// The tag is the item set in bindView just before displayImage, so the
						// fade runs from 0.2 to 0.4 for show_type 100 and to 1 otherwise, over
						// 500ms.
						JSONObject jo = (JSONObject) imagev.getTag();
						ObjectAnimator anim = ObjectAnimator
								.ofFloat(
										imagev,
										"alpha",
										0.2f,
										JSONUtil.getFloat(jo, "alpha")
												.floatValue()).setDuration(500);
						anim.start();
						imageAware.setImageBitmap(bitmap);
					}
				}).build();
	}

	public void bindView(View itemV, final int position, final JSONObject item) {
		super.bindView(itemV, position, item);
		BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
		ImageView imagev = (ImageView) holder.getView(R.id.pic);

		View picCountBoxV = holder.getView(R.id.piccountbox);
		TextView picCountV = (TextView) holder.getView(R.id.pic_count);
		TextView text = (TextView) holder.getView(R.id.centertext);
		TextView subcontent = (TextView) holder.getView(R.id.subcontent);
		TextView content = (TextView) holder.getView(R.id.content);
		ViewGroup textgroup = (ViewGroup) holder.getView(R.id.textbox);

		TextView zantextV = (TextView) holder.getView(R.id.zantext);
		View zanlayV = holder.getView(R.id.zanlayout);
		View zanparentV = holder.getView(R.id.zanparent);
		ImageView zanxinV = (ImageView) holder.getView(R.id.zanxin);

		int type = JSONUtil.getInt(item, "show_type");
		// Type 100 is a text card: title, subtitle and a centred note over a picture faded only to
		// 0.4, with the count badge and like button hidden.
		if (type == 100) {
			try {
				item.put("alpha", 0.4f);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			imagev.setTag(item);
			text.setVisibility(View.VISIBLE);
			text.setText(JSONUtil.getString(item, "title"));

			subcontent.setVisibility(View.VISIBLE);
			subcontent.setText(JSONUtil.getString(item, "stitle"));

			content.setGravity(Gravity.CENTER);
			content.setText(JSONUtil.getString(item, "note"));
			textgroup.setVisibility(View.VISIBLE);
			picCountBoxV.setVisibility(View.GONE);

			zanparentV.setVisibility(View.GONE);
		} else {
			try {
				// Stored as a double; the displayer reads it back through JSONUtil.getFloat either
				// way.
				item.put("alpha", 1d);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			imagev.setTag(item);
			text.setVisibility(View.GONE);
			zanparentV.setVisibility(View.VISIBLE);
			subcontent.setVisibility(View.GONE);

			content.setGravity(Gravity.LEFT);
			try {
				// If onDate failed before replacing des it is still a String, so the cast throws,
				// is caught, and setText is skipped.
				content.setText((SpannableString) item.get("des"));
			} catch (Exception e) {

			}
			textgroup
					.setVisibility(TextUtils.isEmpty(JSONUtil.getString(item,
							"des")) ? View.GONE : View.VISIBLE);

			// The badge shows only for two or more pictures; one picture or none hides it.
			picCountBoxV.setVisibility(JSONUtil.getInt(item, "piccount") > 1 ? View.VISIBLE
					: View.GONE);
			picCountV.setText(JSONUtil.getString(item, "piccount"));

			int applaud = JSONUtil.getInt(item, "applaud");
			// Label rules: a count of 0 or less keeps this default text, 1 to 99 shows the number,
			// and 100 or more shows 99+, so 150 reads 99+.
			String applaudstr = "\u8d5e";
			if (JSONUtil.getInt(item, "applaud") > 0
					&& JSONUtil.getInt(item, "applaud") < 100) {
				applaudstr = applaud + "";
			} else if (JSONUtil.getInt(item, "applaud") >= 100) {
				applaudstr = "99+";
			}
			zantextV.setText(applaudstr);
			zanxinV.setImageResource(JSONUtil.getInt(item, "isapplaud") == 1 ? R.drawable.picshare_list_icon_like_f
					: R.drawable.picshare_list_icon_like_n);

			// The position tag lets onClick fetch the item through getTItem.
			zanlayV.setTag(position);
			zanlayV.setOnClickListener(this);

		}

		android.view.ViewGroup.LayoutParams params = imagev.getLayoutParams();
		// Height computed in onDate, so the cell keeps its size before the image arrives.
		params.height = JSONUtil.getInt(item, "height");

		MagIUtil.recycleImageView(imagev);
		// Clears the recycled cell's previous picture so it is not shown while the new one loads.
		imagev.setImageBitmap(null);

		ImageLoader.getInstance().displayImage(
				API.fixUrl(JSONUtil.getString(item, "picurl")), imagev, options);

		View v = holder.getView(R.id.layout);
		// With start 7, position 5 gives (7 + 5) % 10 = 2, the third colour.
		int color = colors[(start + position) % colors.length];

		v.setBackgroundColor(color);

		imagev.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pic) {
			JSONObject jo = (JSONObject) v.getTag();
			// Items carrying jump_url are routed through JumpUtil with the whole item; the rest
			// open ShowDetailActivity with the id.
			if (jo.has("jump_url")) {
				JumpUtil.jump((Activity) mContext, jo);
			} else {
				Intent it = new Intent(mContext, ShowDetailActivity.class);
				it.putExtra("id", JSONUtil.getString(jo, "id"));
				mContext.startActivity(it);
			}
		}
		if (v.getId() == R.id.zanlayout) {
			final int po = (Integer) v.getTag();
			final JSONObject item = getTItem(po);
			// Pre-toggle values, kept so onLoginFail can restore them.
			final int applaud = JSONUtil.getInt(item, "applaud"), isapplaud = JSONUtil.getInt(item, "isapplaud");
			try {
				if (JSONUtil.getInt(item, "isapplaud") == 1) {
					item.put("applaud", JSONUtil.getInt(item, "applaud") - 1);
				} else {
					item.put("applaud", JSONUtil.getInt(item, "applaud") + 1);
				}
				// Flips 0 to 1 and 1 to 0; applaud 5 with isapplaud 0 becomes 6 with isapplaud 1.
				item.put("isapplaud",
						Math.abs(JSONUtil.getInt(item, "isapplaud") - 1));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The request is sent only after a successful login; a failed or cancelled login
			// puts the count and state from before the toggle back.
			UserPerference.checkLogin(ac, new LoginActivity.LoginCallBack() {

				@Override
				public void onLoginSuccess() {
					DhNet net = new DhNet("http://a.forum.example/mv3_wshare_applaud");

					// The item id goes to the server as contentid.
					net.addParam("contentid", JSONUtil.getString(item, "id"));
					net.doPost(new NetTask(ac) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							if (response.isSuccess()) {

							}
						}
					});

				}

				@Override
				public void onLoginFail() {
					try {
						item.put("applaud", applaud);
						item.put("isapplaud", isapplaud);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Makes bindView redraw the cell from the restored values.
					notifyDataSetChanged();
				}

			});

			// flip the like button closed, update it, then flip it open again
			final ViewGroup parent = (ViewGroup) v;
			// Relies on the like layout holding the heart image first and the count text second.
			final ImageView xinV = (ImageView) parent.getChildAt(0);
			final TextView countV = (TextView) parent.getChildAt(1);
			final ObjectAnimator anim = ObjectAnimator.ofFloat(parent,
					"scaleX", 1.0f, 0.0f).setDuration(200);
			anim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Runs once the button is fully collapsed and labels it from the already
					// toggled item with the same rules as bindView.
					countV.setText(JSONUtil.getInt(item, "applaud") >= 100 ? "99+"
							: (JSONUtil.getInt(item, "applaud") > 0 ? JSONUtil
							.getString(item, "applaud") : "\u8d5e"));
					xinV.setImageResource(JSONUtil.getInt(item, "isapplaud") == 1 ? R.drawable.picshare_list_icon_like_f
							: R.drawable.picshare_list_icon_like_n);
					ObjectAnimator anim = ObjectAnimator.ofFloat(parent,
							"scaleX", 0.0f, 1.0f).setDuration(200);
					anim.start();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			anim.start();

		}
	}
}
