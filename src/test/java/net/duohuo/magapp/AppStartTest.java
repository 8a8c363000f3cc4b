/*
 * Checks that the app boots with its manifest Application class and five tabs, and that tab config
 * reloads from cached text. It also checks that a request made after a token is set carries the
 * app code, token and device id headers that the test server records.
 */
package net.duohuo.magapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

	/** S1: the Application boots from the manifest and every request carries the app's headers. */
	@Test
	public void applicationBootsAndRequestsCarryHeaders() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MajiaApplication);
		assertEquals(5, UIConfig.tabs.size());
		// The cached config text stops mid-object; init still completes, and afterwards
		// indexTab(3) returns 3.
		Ioc.get(CacheManager.class).creata(UIConfig.cachekey, null, "{\"index_tab\":");
		UIConfig.tabs.clear();
		UIConfig.init();
		assertEquals(3, UIConfig.indexTab(3));
		UserPerference perference = Ioc.get(UserPerference.class);
		// The token is set straight on the preference object, and the server must then see it in
		// the _token header.
		perference.token = "tok1";
		final Response[] got = new Response[1];
		new DhNet("http://api.forum.example/mv3_index_config").doGet(new NetTask(RuntimeEnvironment.getApplication()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				got[0] = response;
			}
		});
		// Runs the main looper until the callback has stored a response.
		waitFor(() -> got[0] != null);
		assertTrue(got[0].isSuccess());
		assertNotNull(got[0].jSON().optString("static_url"));
		assertEquals(MajiaApplication.mgsc, server.lastHeaders.get("_mgsc"));
		assertEquals("tok1", server.lastHeaders.get("_token"));
		assertEquals(MagIUtil.getDeviceId(), server.lastHeaders.get("_deviceid"));
	}
}
