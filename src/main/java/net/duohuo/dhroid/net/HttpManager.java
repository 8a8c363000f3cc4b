package net.duohuo.dhroid.net;

import android.content.Context;

import java.net.ProxySelector;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.ioc.Ioc;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;

/**
 * The one HTTP client every DhNet request goes through. It routes by the JVM proxy settings.
 */
public class HttpManager {
	private static DefaultHttpClient client;
	private static Context owner;

	public static synchronized DefaultHttpClient getHttpClient() {
		// One client per application start, so interceptors added by an earlier start do not stay.
		Context app = Ioc.getApplicationContext();
		if (client == null || owner != app) {
			PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
			cm.setMaxTotal(Math.max(2, Const.net_pool_size));
			cm.setDefaultMaxPerRoute(Math.max(2, Const.net_pool_size));
			client = new DefaultHttpClient(cm);
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager()
					.getSchemeRegistry(), ProxySelector.getDefault()));
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
					Const.net_error_try ? 1 : 0, false));
			owner = app;
		}
		return client;
	}
}
