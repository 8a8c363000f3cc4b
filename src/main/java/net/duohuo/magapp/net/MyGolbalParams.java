/*
 * Builds a fresh map on every call, so the network entry reflects the connection at the moment it
 * is called.
 */
package net.duohuo.magapp.net;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.GlobalParams;
import net.duohuo.dhroid.util.NetworkUtils;
import net.duohuo.magapp.util.MagIUtil;

/**
 * 全局的请求参数: the client description every request carries (identity travels in the headers
 * MajiaApplication adds).
 */
public class MyGolbalParams extends GlobalParams {

	@Override
	public Map<String, Object> getGlobalParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clienttype", "android");
		params.put("deviceid", MagIUtil.getDeviceId());
		// Any connection that is not wifi is reported as 3g.
		params.put("network", NetworkUtils.isWifi(Ioc.getApplicationContext()) ? "wifi" : "3g");
		params.put("build", API.build);
		params.put("version", MagIUtil.getVersion());
		return params;
	}
}
