/*
 * Composes and posts a new show made of text with face icons, pictures from PicUploadLayout, an
 * optional recorded voice clip, an optional label and location, and optional sharing to WeChat
 * moments, QZone and Weibo. onCreate opens the picture picker at once. While no picture result has
 * been received, a cancelled result closes the screen; the first result reveals the form. A
 * recorded clip uploads at once, and its visible spinner blocks posting until the upload ends.
 * postShow sends one request guarded by canPost; on success it starts the share chain and closes
 * through superfinish, which deletes the local clip and fires "share_new".
 */
package net.duohuo.magapp.activity.showself;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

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
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.ShareSdk;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.FaceLayout;
import net.duohuo.magapp.view.LayoutChangeLayout;
import net.duohuo.magapp.view.PicUploadLayout;
import net.duohuo.magapp.view.voiceplay.RecordPopWindow;
import net.duohuo.magapp.view.voiceplay.VoicePlayView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;
import net.duohuo.uikit.view.DhCheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPostActivity extends MagBaseActivity {

	@InjectView(id = R.id.weichat)
	DhCheckBox weichatV;
	@InjectView(id = R.id.weibo)
	DhCheckBox weiboV;
	@InjectView(id = R.id.qzone)
	DhCheckBox qzoneV;
	@InjectView(id = R.id.toollayout)
	LayoutChangeLayout layoutV;
	@InjectView(id = R.id.content)
	EditText contentV;
	@Inject
	UserPerference perference;
	@InjectView(id = R.id.recording, click = "onRecord")
	View recordV;
	@InjectView(click = "onFace", id = R.id.face)
	ImageView faceV;
	@InjectView(id = R.id.voic)
	VoicePlayView voicePlayV;
	@InjectView(id = R.id.voice_upload)
	View voiceUploadV;
	@InjectView(id = R.id.picuploadlayout)
	PicUploadLayout picUploadLayout;
	@InjectView(id = R.id.tag)
	TextView tagV;
	/**
	 * Holds at most one uploaded clip: replaced on each finished upload, emptied on failure, and
	 * posted as "slideatt".
	 */
	JSONArray voiceArray = new JSONArray();
	@InjectView(id = R.id.tagline, click = "toSelectLable")
	View lableLayoutV;
	@InjectView(id = R.id.facelayout)
	FaceLayout faceLayout;

	@InjectView(id = R.id.loction, click = "toSelectPosition")
	View locationV;

	@InjectExtra(name = "labelid")
	String labelid;
	@InjectView(id = R.id.locplace)
	TextView locplaceV;

	public static final int Code_Get_Tag = 100;
	public static final int Code_Get_Position = 101;
	public static final int Code_Select_lable = 500;
	RecordPopWindow popWindow;
	MediaRecorder recorder;
	File voiceFile;
	/**
	 * Chosen label, set by checkLabel or by the label picker; only its "id" is posted.
	 */
	JSONObject tagjo;
	/**
	 * An empty or null address means no location, and postShow then sends neither address nor
	 * coordinates.
	 */
	String address;
	Double lat;
	Double lng;
	/**
	 * True until the first picture result arrives; while true, any cancelled result closes the
	 * screen.
	 */
	boolean isFrist = true;
	/**
	 * Cleared when a post request starts and set again on failure, so repeated taps on the action
	 * send one request.
	 */
	boolean canPost = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showself_post_activity);
		setSwipeBackEnable(false);
		if (UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19) {
			findViewById(R.id.blank_for_statue).setVisibility(View.GONE);
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}

		setTitle("发布");
		setNaviAction("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canPost) {
					postShow();
				}
			}
		});

		// The picked pictures come back through onActivityResult's final branch, which forwards
		// them to picUploadLayout.
		picUploadLayout.getPicFromPhotoCamera();

		faceV.setVisibility(View.VISIBLE);
		faceLayout.bindContentView(contentV);

		weichatV.setCheckBg(R.drawable.sync_wechat_c, R.drawable.sync_wechat_n);
		weichatV.setChecked(false);
		weiboV.setCheckBg(R.drawable.sync_weibo_c, R.drawable.sync_weibo_n);
		weiboV.setChecked(false);
		qzoneV.setCheckBg(R.drawable.sync_qzone_c, R.drawable.sync_qzone_n);
		qzoneV.setChecked(false);

		// Hide the tool bar while the soft keyboard pushes the layout, show it again when there is room
		layoutV.setOnLayoutChangeListener(new LayoutChangeLayout.OnLayoutChangeListener() {
			int lastt = 0;

			@Override
			public void onLayoutChange(boolean changed, int l, int t, int r, int b) {
				if (t > lastt && faceLayout.getVisibility() != View.VISIBLE) {
					layoutV.setVisibility(View.INVISIBLE);
				} else {
					// The bar returns only when more than 60dp lies below the layout top, e.g. on
					// a 1920px screen at a scale of 3 when t is under 1920 - 180 = 1740.
					if (IUtil.getDisplayHeight() - t > DhUtil.dip2px(getActivity(), 60)) {
						layoutV.setVisibility(View.VISIBLE);
					}
				}
				// Kept so the next call can tell whether the top moved down.
				lastt = t;
			}
		});

		checkLabel();
	}

	public void onFace(View view) {
		if (faceLayout.isShow()) {
			faceLayout.hide();
		} else {
			faceLayout.show();
			KitUtil.hidenSoftInput(contentV);
		}
	}

	/**
	 * Runs only when a label id was passed in; it fetches all labels, shows the label row only
	 * when the list is non-empty, and preselects the entry whose id matches labelid.
	 */
	public void checkLabel() {
		if (!TextUtils.isEmpty(labelid)) {
			DhNet net = new DhNet("http://a.forum.example/mv3_wshare_lablelist");
			net.doGet(new NetTask(getActivity()) {
				@Override
				public void doInUI(Response response, Integer transfer) {

					JSONArray array = response.jSONArrayFrom("data");
					findViewById(R.id.tagtopline).setVisibility(array != null && array.length() > 0 ? View.VISIBLE : View.GONE);
					lableLayoutV.setVisibility(array == null || array.length() <= 0 ? View.GONE : View.VISIBLE);
					if (!TextUtils.isEmpty(labelid)) {
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								try {
									JSONObject jo = array.getJSONObject(i);
									// If several entries share the id, the last one becomes tagjo.
									if (JSONUtil.getString(jo, "id").equals(labelid)) {
										ViewUtil.bindView(tagV, JSONUtil.getString(jo, "name"));
										tagV.setTextColor(getResources().getColor(R.color.link));
										jo.put("ispick", 1);
										tagjo = jo;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					}

				}
			});
		}

	}

	public void onRecord(View view) {
		// The callback receives the recorded file and its duration; the clip is shown for playback
		// and uploaded straight away.
		popWindow = new RecordPopWindow(getActivity(), new RecordPopWindow.RecordCallback() {
			@Override
			public void callback(File f, int time) {
				voicePlayV.setFile(f, time);
				voiceFile = f;
				voicePlayV.setVisibility(View.VISIBLE);
				uploadVoice(f, time);
			}
		});
		popWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popWindow.start();
	}

	public void toSelectLable(View view) {
		Intent intent = new Intent(getActivity(), ShowTaglistActivity.class);
		startActivityForResult(intent, Code_Get_Tag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from the label or position picker after the first picture result does nothing.
		if (resultCode != RESULT_OK) {
			if (isFrist) {
				finishWithoutAnim();
			}
		} else {
			if (requestCode == Code_Get_Tag) {
				tagV.setTextColor(getResources().getColor(R.color.link));
				ViewUtil.bindView(tagV, data.getStringExtra("labelname"));
				JSONObject jo = new JSONObject();
				try {
					jo.put("name", data.getStringExtra("labelname"));
					// Builds tagjo from the picker's extras with the same "name" and "id" keys
					// used by checkLabel.
					jo.put("id", data.getStringExtra("labelid"));
					tagjo = jo;
				} catch (Exception e) {
				}
			} else if (requestCode == Code_Get_Position) {
				// Type 1 carries a chosen place; any other type hides the location by emptying the
				// address.
				if (data.getIntExtra("type", 0) == 1) {
					locplaceV.setText(data.getStringExtra("name"));
					address = data.getStringExtra("name");
					lat = data.getDoubleExtra("lat", 0);
					lng = data.getDoubleExtra("lng", 0);
				} else {
					locplaceV.setText("隐藏位置");
					address = "";
					lat = 0.0;
					lng = 0.0;
				}
			} else {
				// Any other request code is treated as a picture result; the first one reveals the
				// form.
				if (isFrist) {
					findViewById(R.id.layout).setVisibility(View.VISIBLE);
				}
				isFrist = false;
				picUploadLayout.onActivityResult(requestCode, resultCode, data);
			}

		}
	}

	private void uploadVoice(File f, int time) {

		// The visible spinner doubles as the upload-in-progress flag that postShow checks.
		voiceUploadV.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		voiceUploadV.startAnimation(anim);
		DhNet net = new DhNet("http://a.forum.example/mv3_attachment_uploadatt");
		net.addParam("userid", perference.uid);
		net.addParam("modelname", "Wshare");
		net.addParam("time", time);
		net.upload("Filedata", f, new NetTask(getActivity()) {
			// doInUI can run again with "uploading" set while progress is reported; this flag
			// records the finished clip once.
			boolean uploadok = false;

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				// A failed upload stops the spinner, so posting is not held back as still uploading,
				// and the clip is dropped, so no earlier clip is posted in its place.
				voiceUploadV.clearAnimation();
				voiceUploadV.setVisibility(View.GONE);
				voiceArray = new JSONArray();
				voicePlayV.setVisibility(View.GONE);
			}

			@Override
			public void doInUI(Response response, Integer transfer) {

				if (response.isSuccess()) {
					Boolean uploading = (Boolean) response.getBundle("uploading");
					if (!uploading) {
						if (!uploadok) {
							uploadok = true;
							JSONObject jo = new JSONObject();
							try {
								// Maps the server fields id, path and time to the clip keys id,
								// src and time.
								jo.put("id", JSONUtil.getString(response.jSON(), "id"));
								jo.put("src", JSONUtil.getString(response.jSON(), "path"));
								jo.put("time", JSONUtil.getString(response.jSON(), "time"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A new array replaces any earlier clip, so only the latest recording
							// is posted.
							voiceArray = new JSONArray();
							voiceArray.put(jo);
							voiceUploadV.clearAnimation();
							voiceUploadV.setVisibility(View.GONE);
						}
					}

				} else {
					// An unsuccessful response takes the same path as a network error, which
					// clears the spinner and the clip.
					onErray(response);
				}
			}

		});
	}

	@Override
	public void finish() {

		// Closes at once when there is no text and no picture; otherwise closing waits for the
		// positive button of a confirmation dialog.
		if (TextUtils.isEmpty(contentV.getText().toString()) && picUploadLayout.getPics().length() <= 0) {
			superfinish();
		} else {
			dialoger.showDialog(getActivity(), "提示", "你确定返回吗?", new DialogCallBack() {
				@Override
				public void onClick(int what) {
					if (what == Dialog.BUTTON_POSITIVE) {
						superfinish();
					}
				}

			});
		}
	}

	/**
	 * Every real close goes through here, including a successful post, so "share_new" fires
	 * whether or not anything was posted.
	 */
	public void superfinish() {
		super.finish();
		if (voiceFile != null && voiceFile.exists()) {
			voiceFile.delete();
		}
		eventbus.fireEvent("share_new");
	}

	public void postShow() {
		// Checked in order: pictures still uploading, then a voice clip still uploading; either
		// one stops the post before canPost is cleared.
		if (!picUploadLayout.checkPicUpload()) {
			showToast("图片上传中请稍后发布");
			return;
		}
		if (voiceUploadV.getVisibility() == View.VISIBLE) {
			showToast("声音文件上传中请稍后发布");
			return;
		}
		canPost = false;
		DhNet net = new DhNet("http://a.forum.example/mv3_wshare_add");
		net.addParam("fromtype", 2);
		net.addParam("content", contentV.getText().toString());
		net.addParam("slidepic", picUploadLayout.getPicParam());
		// Sends "[]" when no clip was uploaded.
		net.addParam("slideatt", voiceArray.toString());
		if (!TextUtils.isEmpty(address)) {
			net.addParam("address", address);
			net.addParam("lng", lng);
			net.addParam("lat", lat);
		}
		if (tagjo != null) {
			net.addParam("labelid", JSONUtil.getString(tagjo, "id"));
		}

		net.doPostInDialog(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					try {
						// Sharing uses the first picture; with no pictures getJSONObject(0)
						// throws, so the share chain is not started, but the screen still closes.
						JSONObject jo = picUploadLayout.getPics().getJSONObject(0);
						shareWeixin(contentV.getText().toString(), API.fixUrl(jo.getString("picurl")), API.fixUrl(response.jSON().getString("jump_url")));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					superfinish();
				} else {
					canPost = true;
				}
				// The server message is shown for both success and failure.
				showToast(response.msg);
			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				canPost = true;
			}
		});
	}

	/**
	 * Starts a chain run in a fixed order, WeChat moments, then QZone, then Weibo; each checked
	 * platform starts the next step from its completion callback, and an unchecked one moves
	 * straight on.
	 */
	public void shareWeixin(final String content, final String img, final String url) {
		if (weichatV.isChecked()) {
			ShareSdk.sharePlatform(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, content, content, img, url, new ShareSdk.ShareCompleteCallBack() {
				@Override
				public void onComplete(SHARE_MEDIA platform, Boolean res) {
					shareQQ(content, img, url);
				}
			});
		} else {
			shareQQ(content, img, url);
		}
	}

	/**
	 * Last step of the chain; nothing follows its completion.
	 */
	public void shareSina(final String content, final String img, final String url) {
		if (weiboV.isChecked()) {
			try {
				ShareSdk.sharePlatform(getActivity(), SHARE_MEDIA.SINA, content, content, img, url, new ShareSdk.ShareCompleteCallBack() {
					@Override
					public void onComplete(SHARE_MEDIA platform, Boolean res) {
					}
				});
			} catch (Exception e) {
			}
		}
	}

	public void shareQQ(final String content, final String img, final String url) {
		if (qzoneV.isChecked()) {
			try {
				// Throws when there are no pictures; the catch then ends the chain, so neither
				// QZone nor Weibo is shared.
				picUploadLayout.getPics().getJSONObject(0);
				ShareSdk.sharePlatform(getActivity(), SHARE_MEDIA.QZONE, content, content, img, url, new ShareSdk.ShareCompleteCallBack() {
					@Override
					public void onComplete(SHARE_MEDIA platform, Boolean res) {
						shareSina(content, img, url);
					}
				});
			} catch (Exception e) {
			}
		} else {
			shareSina(content, img, url);
		}
	}

	/**
	 * The picked place comes back under Code_Get_Position in onActivityResult.
	 */
	public void toSelectPosition(View view) {
		Intent intent = new Intent(getActivity(), SelectPositionActivity.class);
		startActivityForResult(intent, Code_Get_Position);
	}

}
