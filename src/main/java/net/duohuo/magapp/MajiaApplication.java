/*
 * Sets up the app at process start. It fills dhroid framework constants, configures image loading
 * and the database, and binds this app's implementations for dialogs, global handling, value
 * fixing and request parameters. It then hands push messages to MyPushIntentService. Last, it
 * computes a device signature and adds an HTTP interceptor to HttpManager's shared client, so
 * every request carries that signature, the user's token and the device id.
 */
package net.duohuo.magapp;

import com.baidu.mapapi.SDKInitializer;
import com.easemob.chatuidemo.ChatApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.PushAgent;
import com.umeng.socialize.utils.Log;

import java.io.IOException;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.adapter.ValueFix;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Instance;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.GlobalHandler;
import net.duohuo.dhroid.net.GlobalParams;
import net.duohuo.dhroid.net.HttpManager;
import net.duohuo.dhroid.util.LogUtil;
import net.duohuo.dhroid.util.MD5;
import net.duohuo.forums.haianw.receiver.MyPushIntentService;
import net.duohuo.magapp.net.MyGolbalHander;
import net.duohuo.magapp.net.MyGolbalParams;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.dialog.MagDialogImp;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class MajiaApplication extends ChatApplication {
	/**
	 * Static so the interceptor reads it on each request. It stays null if hashing throws.
	 */
	public static String mgsc;
	UserPerference perference;
	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(getApplicationContext());
		// Registers the application with the Ioc container before the Ioc.get and Ioc.bind calls
		// below use it.
		Ioc.initApplication(this);
		// Names of the paging parameters the net adapters send, with 20 items per page as the
		// default step.
		Const.netadapter_page_no = "p";
		Const.netadapter_step = "step";
		// 响应数据的根节点
		Const.response_data = "data";

		Const.netadapter_step_default = 20;
		// 时间轴的key
		Const.netadapter_json_timeline = "pubdate";
		// 数据库版本
		Const.DATABASE_VERSION = 22;
		// A pool of up to 30 network threads, with retries on network errors.
		Const.net_pool_size = 30;
		Const.net_error_try = true;
		// 自动加载多个包的类
		Const.ioc_instal_pkg = new String[] { "net.duohuo.magapp" };
		// Framework logging is switched off for release.
		LogUtil.setLogable(false);
		// 初始化百度地图SDK
		SDKInitializer.initialize(this);
		// 配置ImageLoader
		ImageLoaderConfiguration imageconfig = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800,null)
				.threadPoolSize(3)
				.memoryCache(new WeakMemoryCache())
				.threadPriority(5)
				.memoryCacheSize(1500000).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
		// Initialises the ImageLoader before any image is shown. Decoded images are capped at
		// 480x800, loaded by 3 threads, and held in a weak-reference memory cache of about 1.5 MB.
		// Disk files are named by MD5.
		ImageLoader.getInstance().init(imageconfig);
		// 设置DhDB的版本
		Ioc.get(DhDB.class).init("dhdbname", Const.DATABASE_VERSION);
		// 配置dialog
		Ioc.bind(MagDialogImp.class).to(IDialog.class)
				.scope(Instance.InstanceScope.SCOPE_SINGLETON);
		// 设置全局处理
		Ioc.bind(MyGolbalHander.class).to(GlobalHandler.class).scope(Instance.InstanceScope.SCOPE_SINGLETON);
		// 设置json格式数据处理
		Ioc.bind(VF.class).to(ValueFix.class)
				.scope(Instance.InstanceScope.SCOPE_SINGLETON);
		// 全局的请求参数
		Ioc.bind(MyGolbalParams.class).to(GlobalParams.class)
				.scope(Instance.InstanceScope.SCOPE_SINGLETON);

		// 初始化界面跳转
		JumpUtil.initJumpAction();

		com.umeng.socialize.utils.Log.LOG = false; //关闭U盟的log

		// Points the push SDK at MyPushIntentService, so its onMessage builds the notifications.
		PushAgent mPushAgent = PushAgent.getInstance(Ioc.getApplicationContext());
		mPushAgent.setDebugMode(false); // 关闭输出调试日志
		mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);


		UIConfig.init();
		try {
			// The MD5 of the device id joined to the MD5 of a fixed host name. The scheme and
			// slashes are stripped from a fixed address to get that name.
			mgsc = MD5.encryptMD5(MagIUtil.getDeviceId()+MD5.encryptMD5("http://a.forum.example/".replace("http://","").replace("/","")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Kept as a field so the interceptor reads token at request time, from the object held
		// then.
		perference = Ioc.get(UserPerference.class);
		// Every request made through HttpManager's client gets the _mgsc, _token and _deviceid
		// headers.
		HttpManager.getHttpClient().addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext httpContext) throws HttpException, IOException {
				request.addHeader("_mgsc",mgsc);
				request.addHeader("_token",perference.token);
				request.addHeader("_deviceid",MagIUtil.getDeviceId());
			}
		});
	
	}

}
