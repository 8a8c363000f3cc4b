package net.duohuo.dhroid.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters DhNet adds to every request; read per request. The application binds its subclass in Ioc.
 */
public class GlobalParams {
	public Map<String, Object> getGlobalParams() {
		return new HashMap<String, Object>();
	}
}
