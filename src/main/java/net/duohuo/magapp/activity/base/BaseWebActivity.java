/*
 * Hosts web pages in a WebView and gives a script bridge object, named "androidclient", only to
 * pages whose address passes checkUrl against a prefix list read from cached config. For those
 * pages it also adds request headers and query parameters. The back key, the back button and
 * in-page links all go through goBack or loadUrl, so the bridge is granted or removed again on
 * every change of page. Picture picking runs camera or album activities, shrinks the images, sends
 * a thumbnail preview to the page, then queues uploads that run one at a time and report through
 * webobj.jsCallBack. setContentView must run before any load, and addWebObj should precede
 * loadUrl, because loadUrl and goBack register whatever webobj currently holds.
 */
package net.duohuo.magapp.activity.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.FileUtil;
import net.duohuo.dhroid.util.ImageUtil;
import net.duohuo.dhroid.util.LogUtil;
import net.duohuo.dhroid.util.MD5;
import net.duohuo.dhroid.util.NetworkUtils;
import net.duohuo.dhroid.util.PhotoUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.MajiaApplication;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.uikit.picpick.PicPickAlbumActivity;
import net.duohuo.uikit.util.KitUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebActivity extends MagBaseActivity {

	/**
	 * Read only in setContentView, to fetch the cached index config that supplies domain_accredit.
	 */
	@Inject 
	CacheManager  cacheManager;
	/**
	 * Supplies token, openid, nickname and faceurl for request headers, URL parameters and the
	 * comment callback.
	 */
	@Inject
	UserPerference perference;

	
	
	/**
	 * 直接打开网页
	 */
	@InjectExtra(name = "url")
	public String url;
	protected Handler mHandler = new Handler();

	/**
	 * WebView
	 */
	@InjectView(id = R.id.webview)
	protected WebView webView;
	

	
	/**
	 * 在webview中打开网页，需要提供返回上一级
	 */
	View closeV;
	
	/**
	 * 自定义一个加载数据的进度条
	 */
	Dialog progressDialog;
	
	/**
	 * 网页交互的脚本对象
	 */
	WebObj webobj;
	
	
	/**
	 * Overriding this gives every subclass a configured WebView and wired navigation buttons
	 * straight after inflation; initWebView runs after super.setContentView so the layout views
	 * exist.
	 */
	@SuppressLint("CutPasteId") @Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initWebView();
		try {
			// Any failure here (no cached entry, bad JSON, no domain_accredit key) is swallowed
			// and leaves domain_accredit null, after which checkUrl accepts only the built-in host
			// prefix.
			String config = cacheManager.get("http://a.forum.example/mv3_index_config", null);
			JSONObject config_o = new JSONObject(config);
			domain_accredit = config_o.getJSONArray("domain_accredit");
		} catch (Exception e) {
		}
		
			// navi_back and navi_close are optional in the layout, so each listener is attached
			// only when the view is found.
			View backV = findViewById(R.id.navi_back);
			closeV = findViewById(R.id.navi_close);
			if (backV != null) {
				backV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mirrors the hardware back key: step back in history while possible,
						// otherwise close the screen.
						if (webView.canGoBack()) {
							goBack();
						}else{
							finish();
						}

					}
				});
			}
			if (closeV != null) {
				closeV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here; every other key falls through to the default
		// handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				goBack();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * URL prefixes from config that may receive the bridge, headers and extra parameters; stays
	 * null until setContentView parses it.
	 */
	JSONArray domain_accredit;
	
	/**
	 * 检查url是否在安全域名之内
	 * @return
	 */
	public boolean checkUrl() {
		return checkUrl(url);
	}

	/**
	 * A URL passes if it matches any listed prefix by matchesDomain or starts with the built-in
	 * host prefix; an entry that getString cannot read is logged and skipped, and the remaining
	 * entries are still tried.
	 */
	boolean checkUrl(String url) {
		boolean isok = false;
		if (domain_accredit != null) {
			for (int i = 0; i < domain_accredit.length(); i++) {
				String domain;
				try {
					domain = domain_accredit.getString(i);
					if (matchesDomain(url, domain)) {
						isok = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return isok || url.startsWith("http://a.forum.example/");

	}

	/**
	 * Prefix match that must end on a boundary, so one host cannot pass as another that merely
	 * shares its leading characters; a null url or domain gives false.
	 */
	private static boolean matchesDomain(String url, String domain) {
		if (url == null || domain == null || !url.startsWith(domain)) {
			return false;
		}
		if (url.length() == domain.length() || domain.endsWith("/")) {
			return true;
		}
		char next = url.charAt(domain.length());
		return next == '/' || next == '?' || next == '#';
	}
	
	/**
	 * 添加网页交互的脚本
	 */
	@SuppressLint("JavascriptInterface") 
	public void addWebObj(WebObj webobj){
		// Kept in a field so loadUrl and goBack can re-register it; registering here does not
		// consult checkUrl, and the next loadUrl or goBack decides again.
		this.webobj = webobj;
		webView.addJavascriptInterface(webobj, "androidclient");
	}
    
	/**
	 * Reuses the stored url, which loadUrl saved before buildUrl ran, so the parameters are
	 * rebuilt fresh rather than appended twice.
	 */
	public void reload() {
		loadUrl(url); 
	}

	/**
	 * 返回上一页，脚本对象和加载时一样只给安全域名内的网页
	 */
	void goBack() {
		// The bridge is decided for the page one step back, at the current index minus one, before
		// navigating; callers check canGoBack first, so that entry exists.
		WebBackForwardList list = webView.copyBackForwardList();
		if (checkUrl(list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl())) {
			webView.addJavascriptInterface(webobj, "androidclient");
		} else {
			webView.removeJavascriptInterface("androidclient");
		}
		webView.goBack();
	}
	
	/**
	 * 加载url
	 * 
	 * @param url
	 */
	public void loadUrl(String url) {
		// The fixed URL is stored before buildUrl rewrites it, so url and reload keep the address
		// without client parameters.
		String fullUrl = API.fixUrl(url);
		this.url = fullUrl;
		Map<String, String> params = JumpUtil.getParamMap(fullUrl);
		// A navititle query parameter, when present and non-empty, overrides the screen title for
		// this page.
		navititle = params.get("navititle");
		if (!TextUtils.isEmpty(navititle)) {
			setTitle(navititle);
		}

		Map<String, String> map = new HashMap<String, String>();
		// 脚本对象只给安全域名内的网页
		if (checkUrl()) {
			webView.addJavascriptInterface(webobj, "androidclient");
			fullUrl = buildUrl(fullUrl);
			map.put("Mag-Mgsc", MajiaApplication.mgsc);

			if (fullUrl.startsWith("http://a.forum.example/")) {
				map.put("Mag-Token", perference.token);
			} else {
				map.put("Mag-Openid", perference.openid);
			}
			map.put("Mag-Deviceid", MagIUtil.getDeviceId());
		} else {
			// Unlisted pages lose the bridge and are loaded unchanged with an empty header map.
			webView.removeJavascriptInterface("androidclient");
		}
		// "nomore=1" anywhere in the final URL hides the navi_action view.
		if (fullUrl.contains("nomore=1")) {
			findViewById(R.id.navi_action).setVisibility(View.GONE);
		}
		// 只记录不带参数的地址，参数里有token
		LogUtil.d("web_url", StringUtils.substringBefore(fullUrl, "?"));
		webView.loadUrl(fullUrl, map);

	}
	

	/**
	 * 需要在url中添加一些必要的参数
	 * @param url
	 * @return
	 */
	public String buildUrl(String url){
		// Rebuilds the query from getParamMap, dropping any key found in JumpUtil.gjzs, then
		// appends the client fields; only the path before the first '?' is kept verbatim.
		Map<String, String> params = JumpUtil.getParamMap(url);
		StringBuffer urlbuffer = new StringBuffer(StringUtils.substringBefore(url, "?")).append("?");
		Set<String> keys = params.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!JumpUtil.gjzs.contains(key)) {
				urlbuffer.append(key).append("=").append(params.get(key)).append("&");
			}
		}
		// Any connection other than wifi is reported as "3g".
		boolean wifi = NetworkUtils.isWifi(Ioc.getApplicationContext());
		urlbuffer.append("&clienttype=android&deviceid=").append(MagIUtil.getDeviceId()).append("&network=").append(wifi ? "wifi" : "3g").append("&jssdk=1").append("&build=").append(API.build);

		if (!urlbuffer.toString().startsWith("http://a.forum.example/")) {
			try {
				urlbuffer.append("&version=").append(MagIUtil.getVersion()).append("&openid=").append(perference.openid).append("&appcode=").append(MD5.encryptMD5("http://a.forum.example/".replace("http://", "").replace("/", "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			urlbuffer.append("&_token=").append(perference.token);
		}
		return urlbuffer.toString();
	}
	

	@SuppressLint("SetJavaScriptEnabled") private void initWebView() {

		MyWebViewClient client = new MyWebViewClient();
		
		webView.setWebViewClient(client);
		// From API 19 images load at once; on older versions they are deferred until
		// onPageFinished switches loading on.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			webView.getSettings().setLoadsImagesAutomatically(false);
		}

		WebChromeClient chromeclient = new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Script alerts become a short toast and are confirmed at once, so page script
				// never waits on them.
				Ioc.get(IDialog.class).showToastShort(getActivity(), message);
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// The positive button confirms and any other button cancels; returning true tells
				// the WebView the dialog is handled here.
				Ioc.get(IDialog.class).showDialog(getActivity(), "提示", message, new DialogCallBack() {

					@Override
					public void onClick(int what) {
						if (what == DialogInterface.BUTTON_POSITIVE) {
							result.confirm();
						}else{
							result.cancel();
						}
					}
				});
				return true;
			}

			// These three have no @Override because they match no method of the platform
			// WebChromeClient here; each stores the callback and opens an image chooser whose
			// result onActivityResult delivers under filechooser_resultcode.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				getActivity().startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), filechooser_resultcode);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), filechooser_resultcode);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), filechooser_resultcode);
			}

			@Override
			public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
				// Adapts the array callback to the single-Uri form: a null pick passes null,
				// otherwise a one-element array, so one image at most is returned.
				openFileChooser(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						callback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				});
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// The progress dialog closes as soon as progress passes 80, for example at 81,
				// without waiting for 100.
				if (newProgress > 80) {
					if (progressDialog != null) {

						progressDialog.dismiss();
						progressDialog= null;
					}
				}
			}
		};
		webView.setWebChromeClient(chromeclient);
		WebSettings webSettings = webView.getSettings();

		// Exceptions from the plugin call are ignored; DOM storage is enabled again below, outside
		// the try.
		try {
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setDomStorageEnabled(true);
		} catch (Exception e) {
		}
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		// App cache limited to 1024 * 1024 * 8 = 8,388,608 bytes, stored in the app's private
		// "cache" directory.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.requestFocus();
		
	}
	

	/**
	 * Subclass hook, called at the end of every onPageFinished after the title is set.
	 */
	public void onWebPageLoadFinished(){
		
	}
	
	public class MyWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			

		}
		@SuppressLint("NewApi") @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
				return null;
			}

			if (url.contains("jquery-1.8.0.min.js")) {

				try {
				
					InputStream localCopy = getAssets().open("jquery-1.8.0.min.js");
					return new WebResourceResponse("application/x-javascript", "UTF-8", localCopy);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if(url.contains("textface.otf")){
				try {
					
					InputStream localCopy = getAssets().open("font/face.otf");
					return new WebResourceResponse("application/octet-stream", "UTF-8", localCopy);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				
				if(url.contains("mag.js")){
				try {
					
					InputStream localCopy = getAssets().open("mag.js");
					return new WebResourceResponse("application/x-javascript", "UTF-8", localCopy);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String loadurl) {

			if (loadurl.contains(".zip") || loadurl.contains(".rar") || loadurl.contains(".apk")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(loadurl);
				intent.setData(content_url);
				startActivity(intent);
				return true;
			} else if (loadurl.contains("target=_blank")) {
				JumpUtil.jumpIn(getActivity(), loadurl);
				return true;
			} else if (loadurl.startsWith("tel:")) {
				Uri uri = Uri.parse(loadurl);
				Intent it = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(it);
				return true;
			}
			if (!JumpUtil.jumpOrReturn(getActivity(), loadurl,getActivity().getClass())) {
				// Clearing navititle lets the new URL's own parameter decide the title; the close
				// button appears because history is now deeper than one page.
				navititle = "";
				showCloseView();
				loadUrl(loadurl);

			}
			return true;

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// Turns image loading on for pages where initWebView deferred it.
			if (!webView.getSettings().getLoadsImagesAutomatically()) {
				webView.getSettings().setLoadsImagesAutomatically(true);
			}
			String title = webView.getTitle();
			if (title != null) {
				String uri_before = StringUtils.substringBefore("http://" + title, "?");
				String url_before = StringUtils.substringBefore(url, "?");
				if (uri_before.equals(url_before)) {
					title = "";
				}
			}
			setTitle(title);
			onWebPageLoadFinished();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Any earlier dialog is dismissed first so only one progress dialog is ever open; a
			// new one appears for each page start, including redirects and the error page.
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			progressDialog = Ioc.get(IDialog.class).showProgressDialog(getActivity());
			progressDialog.show();

		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any reported load error replaces the page with the bundled error page and closes the
			// progress dialog.
			view.loadUrl("file:///android_asset/html/error.html");
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}

		}

	}

	/**
	 * Shows the close button once and moves the title 130dp from the left to clear both buttons;
	 * later calls do nothing because the button is no longer GONE, and navi_title must sit in a
	 * RelativeLayout for the cast.
	 */
	public void showCloseView(){
		
		if(closeV!=null){
			if (closeV.getVisibility() == View.GONE) {

				TextView textV = (TextView) findViewById(R.id.navi_title);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textV.getLayoutParams();
				params.leftMargin = DhUtil.dip2px(getActivity(), 130);
				textV.setLayoutParams(params);
				closeV.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	public void finish() {
		super.finish();
	}
	public void  sharePage(){
		// Pages outside the list have no bridge, so webobj is called directly with an empty
		// string; listed pages pass their body HTML through script.
		if (!checkUrl()) {
			// 域外网页没有脚本对象，只分享标题和地址
			webobj.onSharePage("");
			return;
		}
		webView.loadUrl("javascript:window.androidclient.onSharePage(document.body.innerHTML);");
	
	}

	public void  favPage(String type,String contentid){
		// type is inserted unquoted, so it must already be a script literal such as a number,
		// while contentid goes inside single quotes.
		webView.loadUrl("javascript:window.androidclient.onFavPage("+type+",'" + contentid + "',document.body.innerHTML);");
	
	}
	
	
	/**
	 * 文件选择
	 */
	ValueCallback<Uri> mUploadMessage;
	/**
	 * These request codes route onActivityResult; code_qrcode and code_comment are public so other
	 * code can start those activities with them.
	 */
	private final static int filechooser_resultcode = 0x1003;
	/**
	 * 文件上传
	 */
	private final static int code_image_came = 0x1001;
	private final static int code_image_pick = 0x1002;
	public final static int code_qrcode = 0x1004;
	public final static int code_comment = 0x1005;
	/**
	 * Path of the current camera output, since the camera result intent does not carry it; the
	 * album branch also reassigns it for each picked image.
	 */
	String pictemp;
	
	
	Long favId;

	public Long getFavId() {
		return favId;
	}

	public void setFavId(Long favId) {
		this.favId = favId;
	}
	
	/**
	 * Set by onPickPic and read by every later uploadPic, so all queued uploads use the endpoint
	 * and field name current when each was queued.
	 */
	String picuploadUrl = "";
	String picuploadFileName = "";
	public void onPickPic(String url,String picuploadFileName){
		this.picuploadUrl = url;
		this.picuploadFileName = picuploadFileName;
		// Index 0 of the sheet is the camera and index 1 is the album.
		String[] items = { "拍照", "从手机选择" };
		ActionSheet sheet = new ActionSheet(getActivity(), items);
		sheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {

			@Override
			public void onAction(int what, String action) {

				if (what == 1) {
					getPicFromPhoto();
				} else if (what == 0) {
					getPicfromCamera();
				}
			}
		});
		sheet.show(getActivity());
	}
	
	@SuppressWarnings("deprecation")
	public void getPicfromCamera() {

		// The camera writes to a millisecond-timestamped .jpg in the cache directory, and the path
		// is kept in pictemp for onActivityResult.
		File pic = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
		pictemp = pic.getAbsolutePath();
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pic));
		getActivity().startActivityForResult(getImageByCamera, code_image_came);

	}

	public void getPicFromPhoto() {
		Intent it = new Intent(getActivity(), PicPickAlbumActivity.class);
		getActivity().startActivityForResult(it, code_image_pick);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a cancelled or failed result the file chooser gets null so the page's file input is
		// not left waiting, and a QR request reports success false with empty content; other codes
		// are ignored.
		if(resultCode != RESULT_OK){
			if (requestCode == filechooser_resultcode) {
				mUploadMessage.onReceiveValue(null);
			}
			mUploadMessage = null;
			if(requestCode == code_qrcode){
				JSONObject jo=new JSONObject();
					try {
						jo.put("content","");
						jo.put("success", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				webobj.jsCallBack("qrcode",jo);
			}
			return;
		}
		if (requestCode == filechooser_resultcode ) {

			Uri result = null;
			if (data != null && resultCode == RESULT_OK) {
				result = data.getData();
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		} else if (requestCode == code_image_came) {
			if (StringUtils.isEmpty(pictemp)) {
				showToast("文件不存在");
				return;
			}
			try {
				// Camera image: decoded with limits 1000 and 1000, rotated by its EXIF angle,
				// recompressed at quality 30 to pictemp + "temp.jpg", then uploaded.
				Bitmap btp = PhotoUtil.getLocalImage(new File(pictemp), 1000,1000);
				int angle = KitUtil.getExifOrientation(pictemp);

				btp = KitUtil.rotaingImageView(angle, btp);
				File file = new File(pictemp + "temp.jpg");
				PhotoUtil.compressImage(btp, file, 30);
				uploadPic(file);
			} catch (Exception e) {
				showToast("拍照出现异常");
			}
		} else if (requestCode == code_image_pick) {
			// The album returns a JSON array of file paths; each is handled on a worker thread and
			// handed to doInUI with what 100 so uploadPic runs on the UI thread. Files over 300 *
			// 1024 = 307,200 bytes are recompressed (a 500 KB file is, a 200 KB one is sent as
			// is), and a JSON error stops the remaining files.
			String result = data.getStringExtra("result");
			
			ThreadWorker.execuse(false, new Task(getActivity()) {
				
				@Override
				public void doInBackground() {
					super.doInBackground();
					try {
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							File picfile = new File(array.getString(i));
							Bitmap btp  = PhotoUtil.getLocalImage(picfile,1500,1500);
							File pic = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
							pictemp = pic.getAbsolutePath();
							File file = new File(pictemp + "temp.jpg");
							// 读不出的图片原样交给uploadPic，由它提示，后面的图片照传
							if (picfile.length() > 300 * 1024 && btp != null) {
								PhotoUtil.compressImage(btp, file, 30);
							}else{
								file = picfile;
							}
							transfer(file, 100);
						}
					} catch (Exception e) {
					}
				}
				@Override
				public void doInUI(Object transfer, Integer what) {
					if(what == 100 ){
						uploadPic((File)(transfer));
					}
					
				}
			});
			
		
		}else if(requestCode == code_qrcode){
			// A successful scan returns its text in the "result" extra, which becomes content.
			JSONObject jo=new JSONObject();
			try {
				jo.put("content",data.getStringExtra("result"));
				jo.put("success", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			webobj.jsCallBack("qrcode",jo);
		}else if(requestCode==code_comment){
			// The page receives the posted content and pics together with the current user's
			// nickname and face URL.
			JSONObject jo=new JSONObject();
			try {
				jo.put("content", data.getStringExtra("content"));
				jo.put("pics",data.getStringExtra("pics"));
				jo.put("nickname", perference.nickname);
				jo.put("faceurl", perference.faceurl);
				jo.put("success", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			webobj.jsCallBack("showCommentWin",jo);
			
		}
		
		
	}
	private void uploadPic(final File file) {
		// The millisecond id ties the preview to the later picPickSuccess or picPickFail callback
		// on the page side.
		final String id = System.currentTimeMillis() + "";
		String img = bitmaptoString(file);
		
		// An empty preview means the file could not be decoded, so nothing is queued for it.
		if(TextUtils.isEmpty(img)){
			showToast("一张图片异常,长传失败");
			return;
		}
		String data ="data:image/jpg;base64,"+img;
			JSONObject jo=new JSONObject();
				try {
					jo.put("id", id);
					jo.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		webobj.jsCallBack("picPickPreview",jo);
		DhNet net = new DhNet(picuploadUrl);
		// The userid parameter is added only for the built-in picture upload endpoint.
		if(picuploadUrl.startsWith("http://a.forum.example/mv3_attachment_uploadpictrue")){
			net.addParam("userid", Ioc.get(UserPerference.class).uid);
		}
		net.addFile(picuploadFileName, file);
		UploadTask task = new UploadTask();
		task.net = net;
		task.id = id;
		tasks.add(task);
		beginTask();
		

	}
	
	/**
	 * FIFO queue with isupload as the busy flag: one upload runs at a time, and each completion
	 * path clears the flag and calls beginTask to start the next.
	 */
	List<UploadTask> tasks =new ArrayList<UploadTask>();
	boolean isupload = false;
	public void beginTask(){
		if(tasks.size()==0 || isupload){
			return;
		}
		isupload = true;
		UploadTask task = tasks.get(0);
		tasks.remove(0);
		final String id = task.id;
		task.net.upload(new NetTask(getActivity()) {
			
			// Per-task flag so that at most one success callback is sent even if doInUI fires
			// several times.
			boolean uploadok = false; 
			@Override
			public void onErray(Response response) {
				super.onErray(response);
				JSONObject jo = new JSONObject();
				try {
					jo.put("id",id);
					jo.put("msg", "网络异常");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				webobj.jsCallBack("picPickFail", jo);
				uploadok = true;
				isupload=false;
				beginTask();
			}
			

			@Override
			public void doInUI(Response response, Integer transfer) {

				if (response.isSuccess()) {
					// The "uploading" bundle is true for progress updates; only a response where
					// it is false is treated as the final result.
					Boolean uploading = (Boolean) response.getBundle("uploading");
					if (!uploading) {
						if (!uploadok) {
							JSONObject jo =new JSONObject();
							try {
								jo.put("id", id);
								jo.put("data", response.jSON());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							webobj.jsCallBack("picPickSuccess", jo);
							uploadok = true;
							isupload=false;
							beginTask();
						}
					}

				} else {
					JSONObject jo =new JSONObject();
					try {
						jo.put("id", id);
						jo.put("data", response.jSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					webobj.jsCallBack("picPickFail", jo);
					uploadok = true;
					isupload=false;
					beginTask();
				}

			}

		});
	
	}
	 public String bitmaptoString(File file){  
		 // Builds the page preview: decoded with limits 100 and 100, zoomed to 50x50, written as
		 // PNG (lossless, so the 30 quality value has no effect) and Base64-encoded without line
		 // breaks; an undecodable file gives "".
		 Bitmap bitmap = PhotoUtil.getLocalImage(file, 100, 100);
		 if(bitmap == null ){
			return ""; 
		 }
		 bitmap = ImageUtil.zoomBitmap(bitmap, 50, 50);
		 StringBuffer string=new StringBuffer();  
		 ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
		 try { 
		     bitmap.compress(Bitmap.CompressFormat.PNG, 30, bStream);  
		     bStream.flush();  
		     bStream.close(); 
		     byte[] bytes = bStream.toByteArray(); 
		     string.append(Base64.encodeToString(bytes, Base64.NO_WRAP)); 
		 } catch (IOException e) {  
		     e.printStackTrace();  
		 }
		 return string.toString();  
	 }  

	/**
	 * Pairs a prepared upload request with the preview id its callbacks report.
	 */
	public class UploadTask{
		public DhNet net;
		public String id;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Calls WebView.onResume by reflection; where the method is absent, the exception is
			// logged and resuming continues.
			webView.getClass().getMethod("onResume").invoke(webView,(Object[])null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The shake listener is stopped before the WebView is paused, both inside the same
			// try, so any failure is logged.
			if (webobj.shakeListener != null) {
				webobj.stopShake();
			}
			webView.getClass().getMethod("onPause").invoke(webView,(Object[])null);
		} catch (Exception e) {
			e.printStackTrace();
		}	  
	}
	
}
