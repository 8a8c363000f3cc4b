/*
 * Checks rules of the dhroid helpers against the test server that AppTestBase starts. It covers
 * extra injection that converts Intent values to field types with defaults, dotted-key JSON
 * lookups that give empty or default values instead of failing, and a JSON list adapter's paging.
 * It also checks the cache policies of a GET request. Asynchronous work is driven through waitFor,
 * and fetch turns one callback-based request into a returned value.
 */
package net.duohuo.dhroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.magapp.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DhroidRulesTest extends AppTestBase {
	/**
	 * Each field names one extra. "missing" is never put and "bad" holds non-numeric text, so both
	 * must fall back to their def value.
	 */
	public static class Probe extends Activity {
		@InjectExtra(name = "s") String s;
		@InjectExtra(name = "i") Integer i;
		@InjectExtra(name = "b") Boolean b;
		@InjectExtra(name = "l") Long l;
		@InjectExtra(name = "j") JSONObject j;
		@InjectExtra(name = "missing", def = "7") Integer def;
		@InjectExtra(name = "bad", def = "3") Integer bad;
	}

	@Test
	public void injectExtraConvertsToFieldTypes() {
		// "i" is put as a String and "l" as an int, so injection has to convert them to Integer
		// and Long; "j" is JSON text that must become a JSONObject.
		Intent intent = new Intent().putExtra("s", "x").putExtra("i", "12").putExtra("b", true).putExtra("l", 5)
				.putExtra("j", "{\"k\":\"v\"}").putExtra("bad", "abc");
		Probe p = Robolectric.buildActivity(Probe.class, intent).get();
		InjectUtil.inject(p);
		assertEquals("x", p.s);
		assertEquals(Integer.valueOf(12), p.i);
		assertEquals(Boolean.TRUE, p.b);
		assertEquals(Long.valueOf(5), p.l);
		assertEquals("v", p.j.optString("k"));
		assertEquals(Integer.valueOf(7), p.def);
		assertEquals(Integer.valueOf(3), p.bad);
	}

	@Test
	public void jsonUtilWalksDottedKeysAndTolerates() throws Exception {
		JSONObject jo = new JSONObject("{a:{b:{c:'deep'}},n:'42'}");
		assertEquals("deep", JSONUtil.getString(jo, "a.b.c"));
		assertEquals(42, JSONUtil.getInt(jo, "n"));
		// The middle key "x" does not exist, and the lookup yields an empty string rather than
		// throwing.
		assertEquals("", JSONUtil.getString(jo, "a.x.c"));
		// A null object yields the supplied default, 9.
		assertEquals(9, JSONUtil.getInt(null, "n", 9));
		assertNull(JSONUtil.getJSONArray(jo, "none"));
	}

	@Test
	public void netAdapterPagesUntilAShortPage() throws Exception {
		final NetJSONAdapter adapter = new NetJSONAdapter("http://api.forum.example/mv3_cms_newslist",
				RuntimeEnvironment.getApplication(), 0);
		// Rows come from the response's "list" array, two per page.
		adapter.fromWhat("list");
		adapter.setStep(2);
		adapter.refresh();
		// A full first page of 2 rows leaves hasMore true. The second page brings the count to 3,
		// so it held one row, fewer than the step, and that ends paging.
		waitFor(count(adapter, 2));
		assertTrue(adapter.hasMore());
		adapter.showNext();
		waitFor(count(adapter, 3));
		assertFalse(adapter.hasMore());
		assertTrue(server.requests.get(server.requests.size() - 1).contains("p=2"));
		// Refresh drops the loaded pages and reloads page one, so the count falls from 3 back to
		// 2.
		adapter.refresh();
		waitFor(count(adapter, 2));
	}

	@Test
	public void cachePolicies() throws Exception {
		String url = "http://api.forum.example/mv3_cms_newslist";
		// Nothing is cached before the first request, so the cache-only policy fails and fetch
		// returns null.
		assertTrue(fetch(url, CachePolicy.POLICY_CACHE_ONLY) == null);
		// This network answer is what the cache-only and cache-then-refresh fetches below read
		// back.
		Response net = fetch(url, CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		assertFalse(net.isCache);
		assertTrue(fetch(url, CachePolicy.POLICY_CACHE_ONLY).isCache);
		// Cache-and-refresh delivers the cached copy first, and fetch keeps only the first
		// response.
		assertTrue(fetch(url, CachePolicy.POLICY_CACHE_AndRefresh).isCache);
		server.stop();
		// With the server stopped, the network error makes this policy fall back to the cached
		// copy, whose list holds 3 rows.
		Response fallback = fetch(url, CachePolicy.POLICY_ON_NET_ERROR);
		assertTrue(fallback.isCache);
		assertEquals(3, fallback.jSONArrayFrom("list").length());
		server.start();
	}

	static Callable<Boolean> count(final NetJSONAdapter adapter, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == n;
			}
		};
	}

	/** The first response the policy delivers, or null when the task fails. */
	static Response fetch(String url, CachePolicy policy) throws Exception {
		// One-element arrays let the anonymous callback store results that this method reads after
		// the wait.
		final Response[] got = new Response[1];
		final boolean[] done = new boolean[1];
		DhNet net = new DhNet(url);
		net.useCache(policy);
		net.doGet(new NetTask(RuntimeEnvironment.getApplication()) {
			public void doInUI(Response response, Integer transfer) {
				// Only the first delivery is kept, since a policy can call doInUI again, first
				// with the cached copy and then with the network one.
				if (!done[0]) got[0] = response;
				done[0] = true;
			}

			// A failure ends the wait with got still null.
			public void onErray(Response response) {
				done[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return got[0];
	}
}
