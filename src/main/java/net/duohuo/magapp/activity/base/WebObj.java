/*
 * Serves as the JavaScript bridge object for the page shown in a BaseWebActivity's webView.
 * WebView invokes @JavascriptInterface methods on a background thread, so methods that touch views
 * or start activities hop to the UI thread through runOnUiThread or activity.mHandler.
 * Asynchronous results go back to the page through jsCallBack, which calls mag.jsCallBack(id,
 * json) in the page. getDeviceId and userinfo instead return their value directly. Flows that
 * start activities for a result (QR scan, comment window, picture pick) leave the result to the
 * activity's request codes and handlers.
 */
package net.duohuo.magapp.activity.base;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zxing.activity.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.ShareSdk;
import net.duohuo.magapp.view.SharePopWindow;
import net.duohuo.uikit.picpick.PhotoPagerActivity;
import net.duohuo.uikit.util.LocationCmp;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebObj {

	BaseWebActivity activity;

	public WebObj(BaseWebActivity activity) {
		this.activity = activity;
	}

	/**
	 * 获取当前定位
	 */
	@JavascriptInterface
	public void getLocation() {
		// The location callback may arrive off the UI thread, so it hops there before calling
		// jsCallBack, which drives the webView.
		BDLocationListener listener = new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(final BDLocation location) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Double lng = location.getLongitude();
						Double lat = location.getLatitude();
						JSONObject jo = new JSONObject();
						try {
							jo.put("lng", lng);
							jo.put("lat", lat);
							jo.put("address", location.getAddrStr());
							jo.put("city", location.getCity());
							jsCallBack("getLocation", jo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};

		// The page receives the fix under id "getLocation" as an object with lng, lat, address and
		// city.
		Ioc.get(LocationCmp.class).getLocation(listener);
	}

	@JavascriptInterface
	public void qrcode() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(activity, CaptureActivity.class);
				// The scan result comes back to the activity under code_qrcode; this method itself
				// sends nothing to the page.
				activity.startActivityForResult(it, BaseWebActivity.code_qrcode);
			}
		});
	}

	public void jsCallBack(String id, Object jo) {
		String json = jo.toString();
		// 转义后放入js单引号字符串
		json = json.replace("\\", "\\\\").replace("'", "\\'");
		activity.webView.loadUrl("javascript:mag.jsCallBack('" + id + "','"
				+ json + "');");
	}

	/**
	 * 获取设备ID
	 */
	@JavascriptInterface
	public String getDeviceId() {
		return MagIUtil.getDeviceId();
	}

	@JavascriptInterface
	public void onSharePage(final String html) {
		activity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The title is the text of the first .magapp-title element, falling back to the
				// webView title. The share text reuses that title. The image is the src of the
				// first img inside div#dataHtml, falling back to a built-in link icon.
				Document doc = Jsoup.parse(html);
				Elements data = doc.select("div#dataHtml");
				// 获取标题
				Elements titleele = doc.select(".magapp-title");
				String atitle = activity.webView.getTitle();
				if (titleele != null && titleele.size() > 0) {
					atitle = titleele.get(0).text();
				}
				final String title = atitle;
				// 获取内容
				final String content = title;
				// 获取首张图片
				Elements eles = data.select("img");
				String aimg = null;
				if (eles.size() > 0) {
					Element imgs = eles.get(0);
					aimg = imgs.attr("src");
				}
				if (TextUtils.isEmpty(aimg)) {
					// 获取不到图片的时候用内置图片
					aimg = API.fixUrl("/material/common/images/icon_link.png");
				}
				final String img = aimg;
				final String url = activity.webView.getUrl();

				// The shared URL is rebuilt without magcollectid and without gjzs parameters other
				// than appcode, in the map's iteration order, with a trailing &. For example,
				// a?x=1&magcollectid=9 gives a?x=1&.
				Map<String, String> map = JumpUtil.getParamMap(url);
				StringBuffer urlbuffer = new StringBuffer(StringUtils
						.substringBefore(url, "?")).append("?");

				Set<String> keys = map.keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// 去掉magcollectid参数
					if (!key.equals("magcollectid")) {
						// 除去gjzs中的参数，appcode除外
						if (!(JumpUtil.gjzs.contains(key) && !key
								.equals("appcode"))) {
							urlbuffer.append(key).append("=").append(map.get(key)).append("&");
						}
					}
				}

				SharePopWindow popwindow = new SharePopWindow(activity, title,
						content, API.fixUrl(img), urlbuffer.toString());

				// On detail pages the share menu also lists the page's navigation actions.
				// Clicking one loads the URL stored in the view's tag and shows the close button,
				// and any error is ignored.
				if (activity instanceof DetailWebActivity) {
					JSONArray array = ((DetailWebActivity) activity)
							.getNaviActions();
					View.OnClickListener actionclick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								final String url = (String) v.getTag();
								activity.loadUrl(url);
								activity.showCloseView();
							} catch (Exception e) {

							}
						}
					};
					popwindow.addActions(array, actionclick);
				}

				popwindow.show(activity);
			}
		});
	}

	/**
	 * 分享
	 * 
	 * @param plat
	 *            1，QQ 2，QQ空间 3，微信 4，微信朋友圈 其他，显示分享菜单
	 */
	@JavascriptInterface
	public void share(final String plat, final String url, final String title,
			final String content, final String img) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareSdk.ShareCompleteCallBack callback = new ShareSdk.ShareCompleteCallBack() {
					@Override
					public void onComplete(SHARE_MEDIA platform, Boolean res) {
						JSONObject jo = new JSONObject();
						try {
							jo.put("success", res);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsCallBack("share", jo);
					}
				};
				// Codes "1" to "4" share straight to QQ, QQ Zone, WeChat and WeChat Moments. Any
				// other value opens the share menu. Either way the page gets "share" with a
				// success flag.
				if (plat.equals("1")) {
					ShareSdk.sharePlatform(activity, SHARE_MEDIA.QQ, title,
							content, img, url, callback);
				} else if (plat.equals("2")) {
					ShareSdk.sharePlatform(activity, SHARE_MEDIA.QZONE, title,
							content, img, url, callback);
				} else if (plat.equals("3")) {
					ShareSdk.sharePlatform(activity, SHARE_MEDIA.WEIXIN, title,
							content, img, url, callback);
				} else if (plat.equals("4")) {
					ShareSdk.sharePlatform(activity, SHARE_MEDIA.WEIXIN_CIRCLE,
							title, content, img, url, callback);
				} else {
					SharePopWindow popwin = new SharePopWindow(activity, title,
							content, img, url);
					// 添加回调
					popwin.setOnShareCompleteCallBack(callback);
					popwin.show(activity);
				}
			}
		});

	}

	/**
	 * 用户登录
	 */
	@JavascriptInterface
	public void userLogin() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The page receives "userLoginSuccess" carrying the openid, or "userLoginFail"
				// with a message.
				UserPerference.checkLogin(activity, new LoginActivity.LoginCallBack() {

					@Override
					public void onLoginSuccess() {
						JSONObject jo = new JSONObject();
						try {
							jo.put("openid",
									Ioc.get(UserPerference.class).openid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsCallBack("userLoginSuccess", jo);
					}

					@Override
					public void onLoginFail() {
						JSONObject jo = new JSONObject();
						try {
							jo.put("msg", "用户没有登录");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsCallBack("userLoginFail", jo);
					}
				});
			}
		});

	}

	@JavascriptInterface
	public void onClientInit(final String params) {
		// Pages on activities that do not implement JsInit have this call ignored.
		if (activity instanceof JsInit) {
			activity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					JsInit init = (JsInit) activity;
					init.onJsInit(params);
				}
			});

		}
	}

	@JavascriptInterface
	public String userinfo() {
		// Returns "{}" unless checkUrl passes and a non-empty login token exists. Only then are
		// the user id, device id, nickname and avatar URL filled in.
		boolean isok = activity.checkUrl();
		JSONObject jo = new JSONObject();
		if (isok) {
			try {
				UserPerference perference = Ioc.get(UserPerference.class);
				Boolean isLogin = !TextUtils.isEmpty(perference.token);
				if (isLogin) {
					jo.put("userid", perference.uid);
					jo.put("deviceid", MagIUtil.getDeviceId());
					jo.put("nickname", perference.nickname);
					jo.put("faceurl", perference.faceurl);
				}
				return jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo.toString();
	}

	@JavascriptInterface
	public void tel(String tel) {
		try {
			// Only opens the dialer with the number filled in; no call is placed, and any failure
			// to start the activity is swallowed.
			Uri uri = Uri.parse("tel:" + tel);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			activity.startActivity(it);
		} catch (Exception e) {
		}
	}

	/**
	 * 直接震动
	 */
	@JavascriptInterface
	public void vibrate() {
		Vibrator vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 400, 100, 400 }; // 停止 开启 停止 开启
		vibrator.vibrate(pattern, -1); // 不重复
	}

	@JavascriptInterface
	public void sms(String phone, String msg) {
		try {
			// Opens the messaging app addressed to phone with msg prefilled; it does not send the
			// message.
			Uri uri = Uri.parse("smsto:" + phone);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", msg);
			activity.startActivity(it);
		} catch (Exception e) {
		}

	}

	@JavascriptInterface
	public void finish() {
		try {
			// finish is posted to the activity's handler so the activity is closed from its own
			// thread, not from the bridge thread.
			activity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		} catch (Exception e) {
		}
	}

	// 原始的图片上传
	@JavascriptInterface
	public void onPickPic(final String config){
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jo = new JSONObject(config);
						String url = JSONUtil.getString(jo, "url",
								"http://upload.example/mv3_attachment_uploadpictrue");
						// Example: config {"params":{"a":"b c"}} gives the default upload URL plus
						// ?&a=b+c&modelname=web. Values are URL-encoded, and modelname=web is
						// added only when params lacks it.
						if (!url.contains("?")) {
							url += "?";
						}
						JSONObject params = null;
						if (jo.has("params")) {
							params = jo.getJSONObject("params");
							if (params != null) {
								Iterator<String> iterator = params.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									url += "&" + key + "="
											+ URLEncoder.encode(JSONUtil.getString(params, key), "UTF-8");
								}
							}
						}
						if (params == null || !params.has("modelname")) {
							url += "&modelname=web";
						}
						// Sets the multipart field name for the file; it stays "Filedata" unless
						// params supplies a non-empty filename.
						String picuploadFileName="Filedata";
						if(params!=null && params.has("filename")
								&& !TextUtils.isEmpty(params.getString("filename"))){
							picuploadFileName=params.getString("filename");
						}
						activity.onPickPic(url,picuploadFileName);
					} catch (JSONException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Error e) {
		}

	}

	/**
	 * 预览图片
	 * 
	 * @param params
	 *            pics中是图片的数组
	 */
	@JavascriptInterface
	public void previewImage(final String params) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(params);
					JSONArray pics = JSONUtil.getJSONArray(jo, "pics");
					JSONArray picArray = new JSONArray();
					JSONObject end = JSONUtil.getJSONObject(jo, "picend");
					// Each URL in pics becomes a {url} object, and the optional picend object is
					// appended as the last page. The starting picture is passed as the string
					// extra currentpic.
					for (int i = 0; i < pics.length(); i++) {
						String url = pics.getString(i);
						JSONObject object = new JSONObject();
						object.put("url", url);
						picArray.put(object);
					}
					if (end != null) {
						picArray.put(end);
					}
					Intent intent = new Intent();
					intent.setClass(activity, PhotoPagerActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					intent.putExtra("pics", picArray.toString());
					intent.putExtra("currentpic",
							JSONUtil.getString(jo, "current"));
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_up_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void onHtmlImageTouched(final String params) {
		activity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(params);
					JSONObject picObject = JSONUtil.getJSONObject(jo, "detailImageUrlList");
					JSONArray picArray = new JSONArray();
					JSONObject end = JSONUtil.getJSONObject(jo, "slidepicEnd");
					// Here the URLs come from an object keyed "0", "1" and so on, up to its key
					// count. The start index goes as the int extra piccurrent rather than
					// currentpic.
					for (int i = 0; i < picObject.length(); i++) {
						String url = picObject.getString(""+i);
						JSONObject object = new JSONObject();
						object.put("url", url);
						picArray.put(object);
					}
					if (end != null) {
						picArray.put(end);
					}
					Intent intent = new Intent();
					intent.setClass(activity, PhotoPagerActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					intent.putExtra("pics", picArray.toString());
					intent.putExtra("piccurrent",
							JSONUtil.getInt(jo, "imageTouchedIndex"));
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_up_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Holds the listener shared by startShake and stopShake; null means no listener is registered.
	 */
	public ShakeListener shakeListener;

	/**
	 * 开始摇一摇
	 */
	@JavascriptInterface
	public void startShake() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An existing listener is reused, so repeated starts register the same object that
				// stopShake later unregisters.
				if (shakeListener == null) {
					shakeListener = new ShakeListener(WebObj.this);
				}
				SensorManager sensorManager = (SensorManager) activity
						.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.registerListener(shakeListener, sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		});
	}


	/**
	 * 结束摇一摇
	 */
	@JavascriptInterface
	public void stopShake() {
		// 和开始一样在主线程执行，紧跟在开始之后的结束不会先于它
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shakeListener != null) {
					SensorManager sensorManager = (SensorManager) activity
							.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.unregisterListener(shakeListener);
					// Clearing the field lets the next startShake create and register a fresh
					// listener.
					shakeListener = null;
				}
			}
		});
	}
	/*
	 * 显示评论界面
	 */
	@JavascriptInterface
	public void showCommentWin(final String params){
		activity.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The comment window opens only after login succeeds. A params object missing
				// hint, contentid, commentid or username throws, which is logged, and no window is
				// shown. The posted comment returns to the activity under code_comment.
				UserPerference.checkLogin(activity, new LoginActivity.LoginCallBack() {
					@Override
					public void onLoginSuccess() {
						try {
							Intent it = new Intent(activity, CommentPostWindow.class);
							JSONObject jo = new JSONObject(params);
							it.putExtra("hint", jo.getString("hint"));
							it.putExtra("contentid", jo.getString("contentid"));
							it.putExtra("commentid", jo.getString("commentid"));
							it.putExtra("username", jo.getString("username"));
							activity.startActivityForResult(it, BaseWebActivity.code_comment);
							activity.overridePendingTransition(R.anim.fade_in,
									R.anim.fade_out);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onLoginFail() {
					}
				});
				
			}
		});
		
	}

	/**
	 * Implemented by web activities that want the page's init parameters; onClientInit delivers
	 * them on the handler's thread.
	 */
	public interface JsInit {
		public void onJsInit(String params);
	}
}
