/*
 * initJumpAction fills actions and must run before any routing: with an empty map route finds
 * nothing, and every url then opens DetailWebActivity. jumpIn normalises the url with API.fixUrl
 * and asks route for a screen. For a routed screen it copies the query into extras through
 * getParamMap and decode. jump, jumpAdapter and jumpOrReturn all end in jumpIn, while jumpHome
 * opens a user's home directly.
 */
package net.duohuo.magapp.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.magapp.activity.TestJumpActivity;
import net.duohuo.magapp.activity.base.AppMakeActivity;
import net.duohuo.magapp.activity.base.DetailWebActivity;
import net.duohuo.magapp.activity.discuss.DiscussDetailActivity;
import net.duohuo.magapp.activity.discuss.DiscussHelpListActivity;
import net.duohuo.magapp.activity.otherlist.ExpressListActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongDetailActivity;
import net.duohuo.magapp.activity.otherlist.HuoDongListActivity;
import net.duohuo.magapp.activity.showself.ShowListActivity;
import net.duohuo.magapp.activity.user.UserHomeActivity;
import net.duohuo.magapp.net.API;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * In-app router: a url whose address (before "?") names a screen opens that screen with the
 * query parameters as String extras; any other url opens DetailWebActivity.
 */
public class JumpUtil {

	/** Parameters BaseWebActivity.buildUrl appends itself. */
	public static final Set<String> gjzs = new HashSet<String>(Arrays.asList("clienttype", "deviceid", "network", "jssdk", "build", "version", "openid", "appcode", "_token"));

	/** Address (or, ending in "-", address prefix) to screen. */
	static final Map<String, Class<?>> actions = new LinkedHashMap<String, Class<?>>();

	/**
	 * Insertion order is match order: route returns the first key that fits, so a narrower key
	 * must be put before any prefix key that also covers it.
	 */
	public static void initJumpAction() {
		actions.put(API.fixUrl("/dh/user/home"), UserHomeActivity.class);
		actions.put(API.Discuss.contentView, DiscussDetailActivity.class);
		actions.put(API.fixUrl("/dh/huodong/detail"), HuoDongDetailActivity.class);
		actions.put(API.fixUrl("/dh/huodong/list"), HuoDongListActivity.class);
		actions.put(API.fixUrl("/dh/express/list"), ExpressListActivity.class);
		actions.put(API.fixUrl("/dh/discuss/help"), DiscussHelpListActivity.class);
		actions.put(API.fixUrl("/dh/share/list"), ShowListActivity.class);
		actions.put(API.fixUrl("/dh/test/jump"), TestJumpActivity.class);
		actions.put(API.fixUrl("/dh/app/make"), AppMakeActivity.class);
	}

	static Class<?> route(String url) {
		// Only the part before ? is compared, so query parameters never change the screen chosen.
		// A key ending in - matches any address that starts with it, so key a/b- takes a/b-12;
		// every other key needs the whole address to be equal.
		String address = StringUtils.substringBefore(API.fixUrl(url), "?");
		for (Map.Entry<String, Class<?>> e : actions.entrySet()) {
			String key = e.getKey();
			if (key.endsWith("-") ? address.startsWith(key) : address.equals(key)) {
				return e.getValue();
			}
		}
		// null means no native screen; jumpIn then falls back to the web page, and jumpOrReturn
		// returns false.
		return null;
	}

	public static void jump(Activity activity, JSONObject item) {
		if (item != null) {
			// optString gives an empty string when jump_url is absent, and jumpIn ignores an empty
			// string.
			jumpIn(activity, item.optString("jump_url"));
		}
	}

	public static void jumpIn(Activity activity, String url) {
		// A null activity or an empty url opens nothing.
		if (activity == null || TextUtils.isEmpty(url)) {
			return;
		}
		url = API.fixUrl(url);
		Class<?> cls = route(url);
		// Unrouted urls go to DetailWebActivity with only the url extra; their query stays inside
		// that url.
		Intent it = new Intent(activity, cls == null ? DetailWebActivity.class : cls);
		if (cls != null) {
			// Each query parameter becomes a String extra, decoded once: name=a%20b gives a b,
			// while navititle=a%20b stays a%20b.
			for (Map.Entry<String, String> e : getParamMap(url).entrySet()) {
				// navititle stays encoded: MagBaseActivity.setTitle decodes it.
				it.putExtra(e.getKey(), e.getKey().equals("navititle") ? e.getValue() : decode(e.getValue()));
			}
		}
		// A url parameter in the query takes precedence; otherwise the full fixed url is passed
		// along.
		if (!it.hasExtra("url")) {
			it.putExtra("url", url);
		}
		activity.startActivity(it);
	}

	/**
	 * Opens the url elsewhere when a screen other than currentActivityClass takes it; false means
	 * the caller loads it itself.
	 */
	public static boolean jumpOrReturn(Activity activity, String url, Class currentActivityClass) {
		// Returns false for an empty url, an unrouted url, or a url routed to the calling screen,
		// so a screen never reopens itself for its own links.
		Class<?> cls = TextUtils.isEmpty(url) ? null : route(url);
		if (cls == null || cls == currentActivityClass) {
			return false;
		}
		jumpIn(activity, url);
		return true;
	}

	public static void jumpHome(Activity activity, String userid) {
		Intent it = new Intent(activity, UserHomeActivity.class);
		it.putExtra("userid", userid);
		activity.startActivity(it);
	}

	/** Row taps of the list open the tapped item (header and footer rows do nothing). */
	public static void jumpAdapter(final Activity activity, final ListView listV, final NetJSONAdapter adapter) {
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting the header count gives the adapter index; the range check drops
				// header rows (negative) and footer rows (past getCount).
				int index = position - listV.getHeaderViewsCount();
				if (index >= 0 && index < adapter.getCount()) {
					jump(activity, adapter.getTItem(index));
				}
			}
		});
	}

	/** The query parameters in order, values as written; empty segments are skipped. */
	public static Map<String, String> getParamMap(String url) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// A null or query-less url yields an empty map, never null.
		if (url == null || !url.contains("?")) {
			return map;
		}
		// Example: x?a=1&&b=&c&=5 gives a=1, b empty and c empty; the blank segment and =5 have no
		// key and are skipped. a=b=c keeps b=c as the value, and a repeated key keeps its first
		// position with its last value.
		for (String pair : StringUtils.substringAfter(url, "?").split("&")) {
			String key = StringUtils.substringBefore(pair, "=");
			if (!TextUtils.isEmpty(key)) {
				map.put(key, StringUtils.substringAfter(pair, "="));
			}
		}
		return map;
	}

	public static String decode(String value) {
		try {
			// Plus signs become spaces; a malformed escape such as %zz makes decoding throw, and
			// the raw value is returned instead.
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
