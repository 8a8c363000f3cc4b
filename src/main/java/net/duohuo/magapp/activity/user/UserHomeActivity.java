/*
 * Shows a user's profile page and, when it is the signed-in user's own page, lets them replace the
 * avatar or background picture. onCreate sets up the scroll effects, requests a location and calls
 * loadUserInfo. On success that call stores the "data" object in userInfo, calls addHeadClick,
 * caches a UserInfo row and calls bindUserInfo to fill the views. Picked or captured images come
 * back through onActivityResult, keyed by the request codes. Avatars pass through
 * ImageZoomActivity first, while backgrounds are decoded directly; both end in uploadPic, which
 * calls refreshInfo once the upload succeeds. The fields userInfo, userid and pictemp are shared
 * by these callbacks.
 */
package net.duohuo.magapp.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.FileUtil;
import net.duohuo.dhroid.util.ImageUtil;
import net.duohuo.dhroid.util.PhotoUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.db.UserInfo;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.uikit.picpick.ImageZoomActivity;
import net.duohuo.uikit.picpick.PicPickAlbumActivity;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;
import net.duohuo.uikit.util.LocationCmp;
import net.duohuo.uikit.view.SKnowScrollerView;
import net.duohuo.uikit.view.SKnowScrollerView.OnUpdateViewListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeActivity extends MagBaseActivity {
	/**
	 * Distinct request codes let onActivityResult tell apart avatar camera, avatar album,
	 * background camera, background album and the avatar crop that follows an avatar choice.
	 */
	private final static int code_head_came = 4097;
	private final static int code_head_pick = 4098;
	private final static int code_bg_came = 4099;
	private final static int code_bg_pick = 4100;
	private final static int code_image_zoom = 4101;
	@Inject
	UserPerference perference;
	@Inject
	CacheManager cacheManager;
	/**
	 * When this extra is empty, onCreate falls back to the signed-in uid. Each successful info
	 * load then replaces it with the server's "id".
	 */
	@InjectExtra(name = "userid")
	String userid;
	@InjectView(id = R.id.topbox)
	View topBox;
	@InjectView(click = "onAttention", id = R.id.attention)
	TextView attentionV;
	@InjectView(id = R.id.sharebox)
	LinearLayout shareboxV;
	@InjectView(click = "toTalk", id = R.id.talk)
	TextView talkV;
	@InjectView(click = "toSet", id = R.id.selfset)
	View selfsetV;
	@InjectView(click = "toShare", id = R.id.shareline)
	View shareLineV;
	@InjectView(click = "toDiscuss", id = R.id.linediscuss)
	View discussLineV;
	@InjectView(id = R.id.head)
	ImageView headV;
	@InjectView(id = R.id.headpic)
	ImageView headpicV;
	@InjectView(id = R.id.scrollview)
	SKnowScrollerView scrollView;
	int width;
	/**
	 * Each camera or album request overwrites this path, and onActivityResult always reads the
	 * latest value.
	 */
	String pictemp = ""; /* 用来存储当前的图片的路径 */
	@InjectView(id = R.id.navi_bar)
	ViewGroup navibar;
	@Inject
	DhDB db;
	/**
	 * Holds the "data" object of the last successful user-info response and stays unset until the
	 * first response arrives.
	 */
	JSONObject userInfo;
	/**
	 * 滚动超过这个高度时导航栏切换为不透明样式
	 */
	int opaqueNaviScrollY = DhUtil.dip2px(Ioc.getApplicationContext(), 192);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_home);
		// With no userid extra, the page shows the signed-in user's own profile.
		if (TextUtils.isEmpty(userid)) {
			userid = perference.uid;
		}
		// The background comes from the cached index config. A missing cache entry or key makes
		// the JSONObject constructor or getString throw, and the empty catch then keeps the
		// layout's default background.
		try {
			String config = cacheManager
					.get("http://app.example/mv3_index_config", null);
			JSONObject configjo = new JSONObject(config);
			String pic = configjo.getString("user_backimg");
			ViewUtil.bindView(findViewById(R.id.layoutbg), pic);
		} catch (Exception e) {

		}

		// Child 2 of the bar is hidden while the bar is transparent; setNaviStyle shows it again
		// once the bar turns opaque.
		navibar.getChildAt(2).setVisibility(View.GONE);
		navibar.setBackgroundResource(R.drawable.user_head_mask);

		scrollView
				.setOnScrollListtener(new SKnowScrollerView.OnScrollListtener() {
					@Override
					public void onScrollStop(int scrollX, int scrollY) {
					}

					@Override
					public void onScroll(int scrollX, int scrollY, int oldX,
							int oldY) {

						// Every scroll event passes the vertical offset to setNaviStyle, which
						// restyles the bar only when the offset crosses the threshold.
						setNaviStyle(scrollY);

					}
				});
		scrollView
				.setOnUpdateViewListener(new OnUpdateViewListener() {
					@Override
					public void onUpdateTop(float process) {
						// Clamping process caps the top box at 240dp × 1.5 = 360dp. For example,
						// process 0.5 gives 240 × 1.25 = 300dp.
						if (process > 1) {
							process = 1;
						}
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBox
								.getLayoutParams();
						params.height = DhUtil
								.dip2px(
										getActivity(),
										240 * (1 + process / 2));
						topBox.setLayoutParams(params);
					}

					@Override
					public boolean onTopUp(float process) {
						// Releasing the pull puts the top box back to its base height of 240dp.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBox
								.getLayoutParams();
						params.height = DhUtil.dip2px(getActivity(), 240);
						topBox.setLayoutParams(params);
						return false;
					}
				});

		// The request is started before loadUserInfo, which adds lat and lng only if getLocation
		// already returns a location.
		LocationCmp loc = Ioc.get(LocationCmp.class);
		loc.requestLocattion();

		loadUserInfo(true);

		// An offset of 0 takes the transparent branch, so the tag becomes "2".
		setNaviStyle(0);
		// Share thumbnails are made square, each a third of the width left after 175dp. For
		// example, a 1080px screen at density 3 loses 525px, so each side is (1080 − 525) / 3 =
		// 185px.
		width = (IUtil.getDisplayWidth() - DhUtil.dip2px(getActivity(), 175)) / 3;
		for (int i = 0; i < shareboxV.getChildCount(); i++) {
			ImageView imageV = (ImageView) shareboxV.getChildAt(i);
			ViewGroup.LayoutParams params = imageV.getLayoutParams();
			params.height = width;
			params.width = width;
			imageV.setLayoutParams(params);
		}
		scrollView.setVisibility(View.VISIBLE);
		findViewById(R.id.bottomlayout).setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(scrollView, "alpha",
				new float[] { 0.2f, 1f }).setDuration(1000).start();
		
		findViewById(R.id.qrline).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This reads qrcode_url from userInfo, which is only set after the info request
				// succeeds.
				JumpUtil.jumpIn(getActivity(), JSONUtil.getString(userInfo, "qrcode_url"));
			}
		});
	}

	/**
	 * Called after every successful loadUserInfo. On your own page it shows the background hint
	 * until it has been seen, swaps the action row for the settings entry, and wires the avatar
	 * and background to an action sheet where index 0 opens the camera and any other index opens
	 * the album. On someone else's page it adds a navigation "more" icon with a report entry.
	 * setOnClickListener replaces any earlier listener, so repeat calls do not stack handlers.
	 */
	public void addHeadClick() {
		if (userid.equals(perference.uid)) {// 自己增加点击事件
			TipPerference tip = Ioc.get(TipPerference.class);
			tip.load();
			findViewById(R.id.textchange).setVisibility(tip.changebg ? View.GONE : View.VISIBLE);
			findViewById(R.id.actions).setVisibility(View.GONE);
			selfsetV.setVisibility(View.VISIBLE);
			headV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] items = { "拍照", "手机相册中选择" };
					ActionSheet actionSheet = new ActionSheet(getActivity(), items);
					actionSheet
							.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
								@Override
								public void onAction(int index, String action) {
									if (index == 0) {
										getPicfromCamera(code_head_came);
									} else {
										getPicFromPhoto(code_head_pick);
									}
								}
							});
					actionSheet.show(getActivity());
				}
			});
			headpicV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the background saves changebg = true, so later calls to addHeadClick
					// keep the "textchange" hint hidden.
					TipPerference tip = Ioc.get(TipPerference.class);
					tip.changebg = true;
					tip.commit();
					findViewById(R.id.textchange).setVisibility(View.GONE);
					String[] items = { "拍照", "手机相册中选择" };
					ActionSheet actionSheet = new ActionSheet(getActivity(), items);
					actionSheet
							.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
								@Override
								public void onAction(int index, String action) {
									if (index == 0) {
										getPicfromCamera(code_bg_came);
									} else {
										getPicFromPhoto(code_bg_pick);
									}
								}
							});
					actionSheet.show(getActivity());
				}
			});
		} else {
			findViewById(R.id.actions).setVisibility(View.VISIBLE);
			selfsetV.setVisibility(View.GONE);
			findViewById(R.id.textchange).setVisibility(View.GONE);
			setNaviIcon(R.drawable.navi_btn_more_n, new OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] items = {"举报"};
					ActionSheet actionSheet = new ActionSheet(getActivity(), items);
					actionSheet
							.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
								@Override
								public void onAction(int index, String action) {
									if(index==0){
										// The report form posts its text under the name "content".
										// extraParams adds a "value" field holding the profile
										// path plus this userid.
										Intent it = new Intent(getActivity(), SimpleEditActivity.class);
										it.putExtra("url", "http://app.example/mv3_index_userreport");
										it.putExtra("title", "举报");
										it.putExtra("name", "content");
										it.putExtra("hint", "输入举报内容");
										it.putExtra("minlines", 4);
										JSONObject jo=new JSONObject();
										try {
											jo.put("value", API.fixUrl("/dh/user/home")+"?userid="+userid);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										it.putExtra("extraParams", jo.toString());
										startActivity(it);
									}
								}
							});
					actionSheet.show(getActivity());
				}
			});
		}
	}

	/**
	 * 跳转到讨论
	 */

	public void toDiscuss() {
		Intent it = new Intent(getActivity(), MyDiscussListActivity.class);
		it.putExtra("userid", userid);
		startActivity(it);
	}

	/**
	 * go to show
	 */
	public void toShare() {
		Intent it = new Intent(getActivity(), MyShowListActivity.class);
		it.putExtra("userid", userid);
		startActivity(it);
	}

	/**
	 * 从相机中获取图片，保存到缓存目录下的临时路径
	 * 
	 * @param code
	 *            请求码
	 */
	public void getPicfromCamera(int code) {

		// The file is named from the current milliseconds in the cache directory. Its path is
		// stored in pictemp before the camera starts, because the camera writes to it through
		// EXTRA_OUTPUT and onActivityResult reads it back from pictemp.
		File pic = new File(FileUtil.getCacheDir(),
				System.currentTimeMillis() + ".jpg");
		pictemp = pic.getAbsolutePath();

		Intent getImageByCamera = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(pic));

		startActivityForResult(getImageByCamera, code);

	}

	/**
	 * 从相册中获取图
	 */
	public void getPicFromPhoto(int code) {
		// The album picker never receives this path. For avatars it only serves later as the crop
		// output path ("topath").
		File pic = new File(FileUtil.getCacheDir(),
				System.currentTimeMillis() + ".jpg");
		pictemp = pic.getAbsolutePath();

		Intent it = new Intent(getActivity(), PicPickAlbumActivity.class);
		// With single set, the picker returns its choice under "result" as a JSON array string of
		// paths, which onActivityResult parses.
		it.putExtra("single", true);
		startActivityForResult(it, code);
	}

	/**
	 * The tag records the current style: "1" means opaque and "2" means transparent. The tag check
	 * makes each restyle run only when the offset crosses opaqueNaviScrollY, not on every event.
	 * For example, at density 3 the threshold is 576px, so y = 600 goes opaque and y = 500 goes
	 * transparent.
	 */
	public void setNaviStyle(int y) {
		if (y >= opaqueNaviScrollY) {
			if (!"1".equals(navibar.getTag())) {
				navibar.setTag("1");
				navibar.setBackgroundResource(R.color.navi_bg);

				navibar.getChildAt(2).setVisibility(View.VISIBLE);
				ViewGroup naviBack = (ViewGroup) navibar
						.findViewById(R.id.navi_back);
				ImageView barV = (ImageView) naviBack.getChildAt(0);
				barV.setImageResource(R.drawable.navi_icon_back);
				TextView textV = (TextView) naviBack.getChildAt(1);
				int color = getResources().getColor(R.color.navi_action);
				textV.setTextColor(color);
				TextView titleV = (TextView) navibar.findViewById(R.id.navi_title);
				titleV.setTextColor(getResources().getColor(R.color.navi_title));

			}

		} else {

			if (!"2".equals(navibar.getTag())) {
				navibar.setTag("2");
				navibar.setBackgroundResource(R.drawable.user_head_mask);
				navibar.getChildAt(2).setVisibility(View.GONE);
				ViewGroup naviBack = (ViewGroup) navibar
						.findViewById(R.id.navi_back);
				ImageView barV = (ImageView) naviBack.getChildAt(0);
				barV.setImageResource(R.drawable.navi_icon_back_write);
				TextView textV = (TextView) naviBack.getChildAt(1);
				int color = getResources().getColor(R.color.white);
				textV.setTextColor(color);
				TextView titleV = (TextView) navibar.findViewById(R.id.navi_title);
				titleV.setTextColor(color);
			}
		}
	}

	public void loadUserInfo(boolean dialog) {
		LocationCmp loc = Ioc.get(LocationCmp.class);
		// lat and lng are sent only when a location is already known. With dialog true, a progress
		// dialog is shown and the cache policy is applied.
		DhNet net = new DhNet("http://app.example/mv3_user_info");
		net.addParam("userid", userid);
		BDLocation location = loc.getLocation();
		if (location != null) {
			net.addParam("lat", location.getLatitude());
			net.addParam("lng", location.getLongitude());
		}
		if (dialog) {
			net.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		}
		net.doGet(dialog, new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					userInfo = response.jSONFrom("data");
					// addHeadClick runs before userid is replaced by the server id, so its
					// own-page test uses the requested id.
					addHeadClick();
					userid =  JSONUtil.getString(userInfo, "id");
					UserInfo user = new UserInfo();
					user.setFaceurl(JSONUtil.getString(userInfo, "faceurl"));
					user.setId(userid);
					user.setName(JSONUtil.getString(userInfo, "name"));
					// Deleting by id before saving keeps a single cached UserInfo row per user.
					db.delete(UserInfo.class, "id=?", user.getId());
					db.save(user);

					bindUserInfo();
					// On your own profile, the nickname, face and signature are copied into the
					// preferences as well.
					if (userid.equals(perference.uid)) {
						perference.nickname = user.getName();
						perference.faceurl = user.getFaceurl();
						perference.signature = JSONUtil.getString(userInfo, "signature");
						perference.commit();
					}

				}
			}
		});
	}

	/**
	 * Fills the profile views from userInfo. activetime is in seconds, so it is multiplied by 1000
	 * before VF.converTime. A non-empty distance gets a " | " separator, so "1.2km" becomes "1.2km
	 * | " followed by the time text.
	 */
	private void bindUserInfo() {
		View vipV=findViewById(R.id.vip);
		vipV.setVisibility(JSONUtil.getInt(userInfo,"vip_icon")==1?View.VISIBLE:View.GONE);
		String distance = JSONUtil.getString(userInfo, "distance");
		if (!TextUtils.isEmpty(distance)) {
			distance = distance + " | ";
		}
		ViewUtil.bindView(findViewById(R.id.juli),
				distance
				+ VF.converTime(JSONUtil.getLong(userInfo,
								"activetime") * 1000));
		ViewUtil.bindView(findViewById(R.id.star), JSONUtil.getString(userInfo,
				"star"));
		ViewUtil.bindView(findViewById(R.id.age), JSONUtil.getString(userInfo,
				"age"));
		ViewUtil.bindView(findViewById(R.id.discusscount),
				JSONUtil.getString(userInfo, "threads"));
		ViewUtil.bindView(headV, JSONUtil.getString(userInfo, "faceurl"),VF.op_write);
		ViewUtil.bindView(findViewById(R.id.name), JSONUtil.getString(userInfo, "name"));
		if(!TextUtils.isEmpty(JSONUtil.getString(userInfo, "signature"))){
			ViewUtil.bindView(findViewById(R.id.signature), JSONUtil.getString(
					userInfo, "signature"));
		}
		// A type of 1 shows "单身", 2 shows "非单身", and any other value shows "保密".
		int dansheng = JSONUtil.getInt(userInfo, "type");
		((TextView) findViewById(R.id.single)).setText(dansheng == 1 ? "单身"
				: dansheng == 2 ? "非单身" : "保密");
		MagIUtil.setSexView(findViewById(R.id.sex), userInfo);
		int isfans = JSONUtil.getInt(userInfo, "isfans");
		// isfans == 1 means the viewer already follows this user, so the button offers to cancel.
		attentionV.setText(isfans == 1 ? "取消关注" : "关注TA");
		JSONArray showArray = JSONUtil.getJSONArray(userInfo, "wshare_images");
		TextView sharenumV = (TextView) findViewById(R.id.sharenum);
		TextView sharenumV2 = (TextView) findViewById(R.id.sharenum2);
		if (showArray.length() > 0) {
			// Every child is made visible through index 2 − i, which for three children visits 2,
			// 1 and 0. Only indexes below the array length get an image, so a single image fills
			// child 0 alone.
			for (int i = 0; i < shareboxV.getChildCount(); i++) {
				ImageView imageV = (ImageView) shareboxV.getChildAt(i);
				shareboxV.getChildAt(2-i).setVisibility(View.VISIBLE);
				if (i < showArray.length()) {
					try {
						ViewUtil.bindView(imageV, showArray.getString(i),VF.op_write);
					} catch (Exception e) {

					}
				}
			}
			sharenumV.setText(JSONUtil.getString(userInfo, "wsharecount"));
			sharenumV.setVisibility(View.VISIBLE);
			sharenumV2.setVisibility(View.GONE);
		} else {
			sharenumV.setVisibility(View.GONE);
			sharenumV2.setVisibility(View.VISIBLE);
			sharenumV.setText("0");
		}
		ViewUtil.bindView(headpicV, JSONUtil.getString(userInfo, "headpic"),VF.op_write);
		int is_appuser=JSONUtil.getInt(userInfo, "is_appuser");
		// For an is_appuser value of 0, the alternate head and name views replace the normal ones.
		// The sex, share and QR rows, the settings entry and the actions are hidden, and an invite
		// button is shown.
		if(is_appuser==0){
			headV.setVisibility(View.GONE);
			vipV.setVisibility(View.GONE);
			findViewById(R.id.namebox).setVisibility(View.GONE);
			
			findViewById(R.id.head2).setVisibility(View.VISIBLE);
			findViewById(R.id.name2).setVisibility(View.VISIBLE);
			ViewUtil.bindView(findViewById(R.id.head2), JSONUtil.getString(userInfo,"faceurl"),VF.op_write);
			ViewUtil.bindView(findViewById(R.id.name2), JSONUtil.getString(userInfo,"name"));
			findViewById(R.id.sextopline).setVisibility(View.GONE);
			findViewById(R.id.sexline).setVisibility(View.GONE);
			findViewById(R.id.sharetopline).setVisibility(View.GONE);
			findViewById(R.id.shareline).setVisibility(View.GONE);
			findViewById(R.id.qrline).setVisibility(View.GONE);
			findViewById(R.id.qrtopline).setVisibility(View.GONE);
			selfsetV.setVisibility(View.GONE);
			View yaoqingV=findViewById(R.id.yaoqing);
			findViewById(R.id.actions).setVisibility(View.GONE);
			yaoqingV.setVisibility(View.VISIBLE);
			yaoqingV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// invite_url is read from the cache only, and "&userid=" plus this user's id
					// is appended before jumping.
					DhNet net = new DhNet("http://app.example/mv3_index_config");
					net.useCache(CachePolicy.POLICY_CACHE_ONLY);
					net.doGetInDialog(new NetTask(getActivity()) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							JSONObject jo=response.jSON();
							try {
								String jump=jo.getString("invite_url")+"&userid="+userid;
								JumpUtil.jumpIn(getActivity(), jump);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * When the viewer already follows this user, cancelling asks for confirmation first; following
	 * happens immediately.
	 */
	public void onAttention() {// 关注

		if (JSONUtil.getInt(userInfo, "isfans") == 1) {
			dialoger.showDialog(getActivity(), "提示", "你确定取消关注吗",
					new DialogCallBack() {
						@Override
						public void onClick(int what) {
							if (what == Dialog.BUTTON_POSITIVE) {
								attention();
							}
						}
					});
		} else {
			attention();
		}

	}

	/**
	 * Chooses the cancel or add endpoint from isfans. On success it flips the local flag between 1
	 * and 2 and updates the button without reloading. For example, isfans 1 posts a cancel, stores
	 * 2 and shows "关注TA". Inside the callback, isfans is re-read before the flip, so it still
	 * holds the old value.
	 */
	public void attention() {
		int isfans = JSONUtil.getInt(userInfo, "isfans");
		DhNet net = new DhNet(isfans == 1 ? "http://app.example/mv3_user_fanscancel"
				: "http://app.example/mv3_user_fansadd");
		net.addParam("userid", userid);
		net.doPostInDialog("操作中...", new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					showToast(response.getMsg());
					int isfans = JSONUtil.getInt(userInfo, "isfans");
					try {
						userInfo.put("isfans", isfans == 1 ? 2 : 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					attentionV.setText(isfans == 1 ? "关注TA" : "取消关注");
				}
			}
		});
	}

	/**
	 * 跳转到聊天界面
	 */
	public void toTalk() {
		Intent it = new Intent(getActivity(), ChatActivity.class);
		// ChatActivity receives the id under the key "userId", which differs from the "userid" key
		// used elsewhere.
		it.putExtra("userId", userid);
		startActivity(it);

	}

	/**
	 * 跳转到设置界面
	 */
	public void toSet(View view) {

		Intent intent = new Intent(getActivity(), InfoSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * 拍照、相册选图及裁剪后的结果回调
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled, so a cancelled camera, picker or crop changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			// A camera avatar is cropped in place: pictemp is both the input and the output path,
			// with compress set to 30.
			if (requestCode == code_head_came) {// 头像
				Intent it = new Intent(UserHomeActivity.this,
						ImageZoomActivity.class);
				it.putExtra("file", pictemp);
				it.putExtra("topath", pictemp);
				it.putExtra("compress", 30);
				startActivityForResult(it, code_image_zoom);
			} else if (requestCode == code_head_pick) {// 头像
				Intent it = new Intent(UserHomeActivity.this,
						ImageZoomActivity.class);
				// An album avatar uses the first path of the returned JSON array as crop input. If
				// parsing fails, "file" is left unset. The crop writes its output to pictemp.
				String result = data.getStringExtra("result");
				try {
					it.putExtra("file", new JSONArray(result).getString(0));
				} catch (Exception e) {

				}
				it.putExtra("topath", pictemp);
				it.putExtra("compress", 30);
				startActivityForResult(it, code_image_zoom);
			} else if (requestCode == code_bg_came) {
				// The photo is decoded within 1000×1000 and rotated by its EXIF angle, then shown.
				// It is saved at quality 30 to pictemp plus "temp.jpg" and uploaded as a
				// background (code 2). Any exception ends in a toast.
				if (StringUtils.isEmpty(pictemp)) {
					showToast("文件不存在");
				} else {
					try {
						Bitmap btp = PhotoUtil.getLocalImage(new File(pictemp),
								1000, 1000);
						int angle = KitUtil.getExifOrientation(pictemp);
						btp = KitUtil.rotaingImageView(angle, btp);
						File file = new File(pictemp + "temp.jpg");
						headpicV.setImageBitmap(btp);
						PhotoUtil.compressImage(btp, file, 30);
						uploadPic(2, file);
					} catch (Exception e) {
						showToast("拍照出现异常");
					}
				}
			} else if (requestCode == code_bg_pick) {
				String result = data.getStringExtra("result");
				// Decoding and compressing run off the UI thread; transfer(file, 100) passes each
				// file to doInUI, and transfer(e, 101) a failure, which is shown.
				ThreadWorker.execuse(false, new Task(getActivity()) {
					Bitmap btp;

					@Override
					public void doInBackground() {
						super.doInBackground();
						try {
							JSONArray array = new JSONArray(result);
							// Each chosen file over 300 × 1024 = 307200 bytes is recompressed at
							// quality 30 into a new temp file; smaller files are uploaded as they
							// are. For example, a 500 KB file is compressed, while a 200 KB file
							// is sent unchanged.
							for (int i = 0; i < array.length(); i++) {
								File picfile = new File(array.getString(i));
								btp = PhotoUtil.getLocalImage(picfile, 1500, 1500);
								File pic = new File(FileUtil.getCacheDir(),
										System.currentTimeMillis() + ".jpg");
								pictemp = pic.getAbsolutePath();
								File file = new File(pictemp + "temp.jpg");
								if (picfile.length() > 300 * 1024) {
									PhotoUtil.compressImage(btp, file, 30);
								} else {
									file = picfile;
								}
								transfer(file, 100);
							}
						} catch (Exception e) {
							transfer(e, 101);
						}
					}

					@Override
					public void doInUI(Object obj, Integer what) {
						if (what == 100) {
							// btp is this task's field, written by the background loop just before
							// each transfer.
							headpicV.setImageBitmap(btp);
							File file = (File) obj;
							uploadPic(2, file);
						} else if (what == 101) {
							showToast("图片上传失败");
						}
					}
				});
			} else if (requestCode == code_image_zoom) {
				// 取得裁剪后的图片
				File file = PhotoUtil.onPhotoZoom(pictemp, 200, 200, 30);
				// The 200×200 crop is decoded within 400×400 and given a corner radius of half its
				// width, which rounds it into a circle (for example, width 200 gives radius 100).
				// It is then uploaded as the avatar (code 1).
				Bitmap bitmap = PhotoUtil.getLocalImage(file, 400, 400);
				bitmap = ImageUtil.toRoundCorner(bitmap, bitmap.getWidth() / 2);
				headV.setImageBitmap(bitmap);
				uploadPic(1, file);
			}
		}

	}

	/**
	 * 上传图片
	 * 
	 * @param code
	 *            1 头像，其他为背景图
	 * 
	 * @param file
	 *            上传的文件
	 */
	private void uploadPic(int code, File file) {
		// Code 1 selects the face-image endpoint; any other code selects the head-picture
		// endpoint. The file is sent in the field "Filedata".
		DhNet net = new DhNet(code == 1 ? "http://app.example/mv3_user_uploadfaceimg"
				: "http://app.example/mv3_user_uploadheadpic");
		net.addFile("Filedata", file);
		net.upload(new NetTask(getActivity()) {
			// This flag lets the success toast and refreshInfo run once. They fire at the first
			// successful callback whose "uploading" bundle value is false.
			boolean uploadok = false;

			@Override
			public void onErray(Response o) {
				super.onErray(o);
				Ioc.get(IDialog.class)
						.showToastLong(getActivity(), "图片上传失败");

			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					Boolean uploading = (Boolean) response.getBundle("uploading");
					if (!uploading && !uploadok) {
						uploadok = true;
						Ioc.get(IDialog.class).showToastLong(getActivity(),
								"图片上传成功");
						refreshInfo();
					}
				} else {
					Ioc.get(IDialog.class).showToastLong(
							getActivity(), response.msg);
				}
			}

		});
	}

	/**
	 * Sends the same request as loadUserInfo, but with no dialog, no cache policy, and no call to
	 * addHeadClick or bindUserInfo. The views therefore keep the images set locally. On your own
	 * profile it also updates the faceurl of the first stored MagUser row for this userid.
	 */
	public void refreshInfo() {
		LocationCmp loc = Ioc.get(LocationCmp.class);
		DhNet net = new DhNet("http://app.example/mv3_user_info");
		net.addParam("userid", userid);
		BDLocation location = loc.getLocation();
		if (location != null) {
			net.addParam("lat", location.getLatitude());
			net.addParam("lng", location.getLongitude());
		}
		net.doGet(false, new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					userInfo = response.jSONFrom("data");
					userid =  JSONUtil.getString(userInfo, "id");
					UserInfo user = new UserInfo();
					user.setFaceurl(JSONUtil.getString(userInfo, "faceurl"));
					user.setId(userid);
					user.setName(JSONUtil.getString(userInfo, "name"));
					db.delete(UserInfo.class, "id=?", user.getId());
					db.save(user);

					if (userid.equals(perference.uid)) {
						perference.nickname = user.getName();
						perference.faceurl = user.getFaceurl();
						perference.signature = JSONUtil.getString(userInfo, "signature");
						perference.commit();

						MagUser maguser = db.queryFrist(MagUser.class,
								"userid=?", userid);
						if (maguser != null) {
							maguser.faceurl = perference.faceurl;
							db.save(maguser);
						}
					}
				}
			}
		});
	}
}
