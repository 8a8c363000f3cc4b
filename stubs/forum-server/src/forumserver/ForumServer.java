// Stand-in for the forum server the app talks to (every mv3_* path, its web pages and its images).
// Data lives in memory, seeded from forum-seed.json; every answer is computed from the request and the data.
// The app reaches it through the JVM proxy setting (http.proxyHost / http.proxyPort).
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class ForumServer implements HttpHandler {
	public static final String HOST = "http://a.forum.example/";
	public JSONObject db;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> lastHeaders = new HashMap<String, String>();
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	HttpServer http;
	int nextId = 1000;

	public ForumServer() throws Exception {
		InputStream in = ForumServer.class.getResourceAsStream("/forum-seed.json");
		db = new JSONObject(new String(readAll(in), "UTF-8"));
		for (String k : names(db)) {
			for (JSONObject o : list(db.optJSONArray(k))) {
				for (String t : new String[] { "pubdate", "activetime" }) if (o != null && o.optLong(t) < 0) o.put(t, now() + o.getLong(t));
			}
		}
	}

	/** Starts on a free port of 127.0.0.1 and points the JVM proxy setting at it. */
	public ForumServer start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + http.getAddress().getPort());
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ForumServer s = new ForumServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
		s.http.createContext("/", s);
		s.http.start();
		System.out.println("forum stand-in on 127.0.0.1:" + s.http.getAddress().getPort());
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new LinkedHashMap<String, String>();
			parseQuery(ex.getRequestURI().getRawQuery(), q);
			byte[] body = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.startsWith("multipart/")) {
				file = parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), q);
			} else if (body.length > 0) {
				parseQuery(new String(body, "UTF-8"), q);
			}
			synchronized (this) {
				for (String h : new String[] { "_mgsc", "_token", "_deviceid" }) {
					lastHeaders.put(h, ex.getRequestHeaders().getFirst(h));
				}
				requests.add(path + " " + q);
				String name = path.substring(path.lastIndexOf('/') + 1);
				if (files.containsKey(path)) {
					send(ex, 200, "image/jpeg", files.get(path));
				} else if (name.matches(".*\\.(png|jpg|jpeg|gif)")) {
					send(ex, 200, "image/png", placeholder(path));
				} else if (name.startsWith("mv3_")) {
					JSONObject user = userByToken(ex.getRequestHeaders().getFirst("_token"));
					JSONObject r = api(name, q, user, file);
					if (!r.has("success")) r.put("success", true);
					if (!r.has("msg")) r.put("msg", "");
					if (user != null) r.put("msgcount", unread(user));
					send(ex, 200, "application/json;charset=utf-8", r.toString().getBytes("UTF-8"));
				} else {
					String html = "<html><head><title>" + db.optString("app_name") + "</title></head><body><p>"
							+ path + "</p></body></html>";
					send(ex, 200, "text/html;charset=utf-8", html.getBytes("UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	JSONObject api(String name, Map<String, String> q, JSONObject me, byte[] file) throws Exception {
		JSONObject r = new JSONObject();
		int p = Math.max(1, toInt(q.get("p"), 1)), step = toInt(q.get("step"), 20);
		String uid = me == null ? "" : me.getString("id");
		if (name.equals("mv3_index_config")) {
			return new JSONObject(db.getJSONObject("config").toString());
		} else if (name.equals("mv3_index_updateconfig")) {
			return r.put("data", db.getJSONObject("update"));
		} else if (name.equals("mv3_index_appaction")) {
			return r.put("data", page(all("appaction"), p, step));
		} else if (name.equals("mv3_index_sharecallback")) {
			return r;
		} else if (name.equals("mv3_index_stat")) {
			all("stats").put(new JSONObject(q));
			return r;
		} else if (name.equals("mv3_index_userreport")) {
			if (empty(q.get("content"))) return fail("请输入举报内容");
			all("reports").put(new JSONObject().put("userid", uid).put("content", q.get("content")).put("value", q.get("value")));
			return r.put("msg", "举报成功");
		} else if (name.equals("mv3_index_mobilecode")) {
			if (!q.containsKey("phone") || !q.get("phone").matches("1\\d{10}")) return fail("手机号格式不正确");
			smsCodes.put(q.get("phone"), String.format("%06d", new Random().nextInt(1000000)));
			return r.put("msg", "验证码已发送");
		} else if (name.equals("mv3_index_mobilecodeactive") || name.equals("mv3_index_bindphone")) {
			String code = smsCodes.get(q.get("phone"));
			if (code == null || !code.equals(q.get("mobilecode"))) return fail("验证码错误");
			if (name.equals("mv3_index_bindphone")) {
				if (me == null) return fail("请先登录");
				me.put("phone", q.get("phone"));
				return r.put("msg", "绑定成功");
			}
			return r;
		} else if (name.equals("mv3_attachment_uploadpictrue") || name.equals("mv3_attachment_uploadatt")) {
			if (file == null) return fail("没有文件");
			String path = store(file, name.endsWith("att") ? "amr" : "jpg");
			return r.put("id", "" + (nextId++)).put("path", path).put("picurl", "http://upload.example" + path)
					.put("url", "http://upload.example" + path).put("time", q.get("time"));
		}
		// users
		if (name.equals("mv3_user_login")) {
			JSONObject u = find("users", "name", q.get("name"));
			if (u == null || !u.getString("pswd").equals(q.get("pswd"))) return fail("用户名或密码错误");
			return login(u, r);
		} else if (name.equals("mv3_user_regist")) {
			if (empty(q.get("name")) || empty(q.get("pswd"))) return fail("用户名和密码不能为空");
			if (find("users", "name", q.get("name")) != null) return fail("用户名已存在");
			newUser(q.get("name"), q.get("pswd")).put("phone", opt(q.get("phone")));
			return r.put("msg", "注册成功");
		} else if (name.equals("mv3_user_qqsynclogin") || name.equals("mv3_user_wxsynclogin")) {
			String openid = opt(q.containsKey("openid") ? q.get("openid") : q.get("uid"));
			if (empty(openid)) return fail("授权信息不完整");
			JSONObject u = find("users", "openid", openid);
			if (u != null) return r.put("synclogin", false).put("name", u.getString("name")).put("pswd", u.getString("pswd"));
			String nick = opt(q.containsKey("screen_name") ? q.get("screen_name") : q.get("nickname"));
			return r.put("synclogin", true).put("name", empty(nick) ? "user" + openid : nick).put("pswd", Integer.toHexString(openid.hashCode()));
		} else if (name.equals("mv3_user_qqsyncedit") || name.equals("mv3_user_wxsyncedit")) {
			if (empty(q.get("name"))) return fail("用户名不可空");
			if (find("users", "name", q.get("name")) != null) return fail("用户名已存在");
			String openid = opt(q.containsKey("openid") ? q.get("openid") : q.get("uid"));
			newUser(q.get("name"), q.get("pswd")).put("openid", openid);
			return r;
		}
		if (name.equals("mv3_user_info")) {
			JSONObject u = find("users", "id", empty(q.get("userid")) ? uid : q.get("userid"));
			if (u == null) return fail("用户不存在");
			JSONObject d = userOut(u);
			if (me != null && !uid.equals(u.getString("id"))) {
				all("visits").put(new JSONObject().put("userid", u.getString("id")).put("visitor", uid).put("pubdate", now()));
				d.put("isfans", has("fans", "userid", uid, "touid", u.getString("id")) ? 1 : 0);
				if (q.containsKey("lat") && u.has("lat")) d.put("distance", distance(u, q.get("lat"), q.get("lng")));
			}
			JSONArray images = new JSONArray();
			List<JSONObject> shares = where(all("shares"), "userid", u.getString("id"));
			for (JSONObject s : shares) if (images.length() < 3 && s.getJSONArray("slidepicurl").length() > 0)
				images.put(s.getJSONArray("slidepicurl").getJSONObject(0).getString("tburl"));
			d.put("wshare_images", images).put("wsharecount", shares.size()).put("threads", where(all("threads"), "userid", u.getString("id")).size());
			return r.put("data", d);
		} else if (name.equals("mv3_user_nearlist")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject u : list(all("users"))) {
				if (u.getString("id").equals(uid) || !u.has("lat")) continue;
				if (q.containsKey("sex") && !q.get("sex").equals(u.optString("sex"))) continue;
				if (q.containsKey("type") && !q.get("type").equals(u.optString("type"))) continue;
				JSONObject o = userOut(u).put("userid", u.getString("id")).put("distance", distance(u, q.get("lat"), q.get("lng")));
				if (now() - u.optLong("activetime") <= toInt(q.get("activetime"), 4320) * 60L) rows.add(o);
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
				}
			});
			return r.put("list", page(new JSONArray(rows), p, step));
		}
		if (name.equals("mv3_cms_newslist")) {
			return r.put("list", page(rows("news", null, null), p, step));
		} else if (name.equals("mv3_index_home")) {
			JSONArray feed = new JSONArray();
			for (JSONObject o : list(rows("news", null, null))) feed.put(o);
			for (JSONObject o : list(rows("threads", null, null))) feed.put(o);
			for (JSONObject o : list(rows("shares", null, null))) feed.put(o);
			for (JSONObject o : list(all("ads"))) feed.put(o);
			r.put("list", page(sortByDate(feed), p, step));
			if (p == 1) {
				JSONObject home = db.getJSONObject("home");
				for (String k : names(home)) r.put(k, home.get(k));
				r.put("newslist", page(rows("news", null, null), 1, 3));
			}
			return r;
		} else if (name.equals("mv3_cms_expresslist") || name.equals("mv3_cms_activitylist") || name.equals("mv3_house_home")) {
			return r.put("list", page(all(name.equals("mv3_house_home") ? "house" : name.substring(8)), p, step));
		} else if (name.equals("mv3_bbs_forumindex")) {
			JSONArray mine = new JSONArray(), hot = new JSONArray();
			for (JSONObject b : boards()) (has("follows", "userid", uid, "fid", b.getString("id")) ? mine : hot).put(b);
			JSONArray users = new JSONArray();
			for (JSONObject u : list(all("users"))) users.put(userOut(u));
			return r.put("data", new JSONObject().put("forum_user", mine).put("forum_hot", hot).put("user_hot", users));
		} else if (name.equals("mv3_bbs_grouplist") || name.equals("mv3_bbs_groupfollowlist") || name.equals("mv3_bbs_foruminfo")) {
			JSONArray groups = new JSONArray(), mine = new JSONArray();
			// grouplist starts with the caller's followed boards as group "9999"
			if (name.equals("mv3_bbs_grouplist")) groups.put(new JSONObject().put("id", "9999").put("name", "我的关注").put("icon", "").put("fid", "").put("_child", mine));
			for (JSONObject g : list(all("groups"))) {
				JSONObject o = new JSONObject(g.toString());
				JSONArray ch = new JSONArray();
				for (JSONObject b : boards()) if (b.getString("groupid").equals(g.getString("id"))) {
					b.put("isfollow", has("follows", "userid", uid, "fid", b.getString("id")) ? 1 : 2).put("fid", b.getString("id")).put("_child", new JSONArray());
					ch.put(b);
					if (b.getInt("isfollow") == 1) mine.put(b);
				}
				groups.put(o.put("_child", ch).put("fid", ""));
			}
			return r.put("data", name.equals("mv3_bbs_groupfollowlist") ? groups : page(groups, p, step));
		} else if (name.equals("mv3_bbs_followlist") || name.equals("mv3_bbs_forumlist")) {
			JSONArray out = new JSONArray();
			for (JSONObject b : boards()) {
				boolean f = has("follows", "userid", uid, "fid", b.getString("id"));
				if (f || name.equals("mv3_bbs_forumlist")) out.put(b.put("isfollow", f ? 1 : 2));
			}
			return r.put("data", page(out, p, step));
		} else if (name.equals("mv3_bbs_follow")) {
			if (me == null) return fail("请先登录");
			return toggle("follows", "userid", uid, "fid", q.get("fid")) ? r.put("msg", "关注成功") : r.put("msg", "已取消关注");
		} else if (name.equals("mv3_bbs_contentlist") || name.equals("mv3_cms_helplist")) {
			String fid = name.equals("mv3_cms_helplist") ? db.getString("help_fid") : q.get("fid");
			JSONObject b = find("boards", "id", fid);
			if (b == null) return fail("版块不存在");
			JSONArray rows = rows("threads", "fid", fid);
			for (JSONObject o : where(all("ads"), "fid", fid)) rows.put(o);
			rows = sortByDate(rows);
			if ("hot".equals(q.get("order"))) rows = sortBy(rows, "click");
			for (JSONObject x : boards()) if (x.getString("id").equals(fid)) b = x;
			JSONObject forum = b.put("fid", fid)
					.put("isfollow", has("follows", "userid", uid, "fid", fid) ? 1 : 2);
			return r.put("list", page(rows, p, step)).put("forum", forum);
		} else if (name.equals("mv3_bbs_forumview")) {
			JSONObject b = find("boards", "id", q.get("fid"));
			if (b == null) return fail("版块不存在");
			JSONArray hot = new JSONArray(), banzhu = new JSONArray();
			for (JSONObject u : list(all("users"))) {
				if (!where(all("threads"), "userid", u.getString("id")).isEmpty()) hot.put(userOut(u).put("userid", u.getString("id")));
				if (u.getString("id").equals(b.optString("banzhu"))) banzhu.put(userOut(u).put("userid", u.getString("id")));
			}
			return r.put("data", new JSONObject(b.toString()).put("user_banzhu", banzhu)).put("user_hot", page(hot, p, step));
		} else if (name.equals("mv3_bbs_add")) {
			if (me == null) return fail("请先登录");
			if (find("boards", "id", q.get("forumid")) == null) return fail("请选择版块");
			if (empty(q.get("title")) || empty(q.get("content"))) return fail("标题和内容不能为空");
			JSONArray pics = pics(q.get("slidepic"));
			JSONObject t = new JSONObject().put("id", "" + (nextId++)).put("fid", q.get("forumid")).put("userid", uid)
					.put("title", q.get("title")).put("content", q.get("content")).put("pubdate", now()).put("click", 0)
					.put("comment", 0).put("slidepicurl", pics);
			all("threads").put(t);
			me.put("credits", me.optInt("credits") + 2);
			return r.put("msg", "发布成功").put("id", t.getString("id")).put("reward", "积分+2");
		} else if (name.equals("mv3_bbs_commentadd")) {
			if (me == null) return fail("请先登录");
			if (empty(q.get("content"))) return fail("评论内容不能为空");
			JSONObject t = find("1".equals(q.get("type")) ? "news" : "3".equals(q.get("type")) ? "shares" : "threads", "id", q.get("contentid"));
			if (t == null) return fail("内容不存在");
			t.put("comment", t.optInt("comment") + 1);
			all("comments").put(new JSONObject().put("id", "" + (nextId++)).put("contentid", q.get("contentid")).put("type", opt(q.get("type")))
					.put("userid", uid).put("touid", opt(q.get("commentid"))).put("content", q.get("content")).put("slidepicurl", pics(q.get("slidepic"))).put("pubdate", now()));
			return r.put("msg", "评论成功");
		}
		// shares
		if (name.equals("mv3_wshare_lablelist") || name.equals("mv3_wshare_headerlist")) {
			if (!name.endsWith("headerlist")) return r.put("data", page(all("labels"), p, step));
			JSONArray navis = new JSONArray().put(new JSONObject().put("name", "最新")).put(new JSONObject().put("name", "最热"));
			for (JSONObject l : list(all("labels"))) navis.put(l);
			return r.put("data", navis);
		} else if (name.equals("mv3_wshare_indexlist")) {
			return r.put("data", page(all("wshare_index"), p, step));
		} else if (name.equals("mv3_wshare_contentlist") || name.equals("mv3_wshare_contentlabellist")
				|| name.equals("mv3_wshare_contentuserlist")) {
			String key = name.endsWith("userlist") ? "userid" : "labelid";
			String v = key.equals("userid") && empty(q.get("userid")) ? uid : q.get(key);
			JSONArray rows = shareRows(empty(v) ? null : key, v, uid);
			if ("hot".equals(q.get("order"))) rows = sortBy(rows, "applaud");
			JSONObject label = find("labels", "id", q.get("labelid"));
			r.put("laeblname", label == null ? "" : label.getString("name"));
			JSONArray hot = new JSONArray();
			// the authors of the listed shares, most shares first
			for (JSONObject u : list(all("users"))) {
				int n = where(rows, "userid", u.getString("id")).size();
				if (n > 0) hot.put(userOut(u).put("note", u.optString("signature")).put("shares", n));
			}
			return r.put("list", page(rows, p, step)).put("user_hot", sortBy(hot, "shares")).put("jump_16", db.getJSONObject("home").optJSONArray("jump_j1"));
		} else if (name.equals("mv3_wshare_view")) {
			JSONObject s = find("shares", "id", q.get("id"));
			if (s == null) return fail("内容不存在");
			s.put("click", s.optInt("click") + 1);
			JSONObject d = shareOut(s, uid);
			JSONArray al = new JSONArray();
			for (JSONObject a : where(all("applauds"), "contentid", s.getString("id"))) {
				JSONObject u = find("users", "id", a.getString("userid"));
				al.put(new JSONObject().put("userid", u.getString("id")).put("username", u.getString("name")));
			}
			return r.put("data", d.put("applaudlist", al));
		} else if (name.equals("mv3_wshare_add")) {
			if (me == null) return fail("请先登录");
			JSONArray pics = pics(q.get("slidepic"));
			if (empty(q.get("content")) && pics.length() == 0) return fail("内容不能为空");
			JSONArray att = attachments(q.get("slideatt"));
			JSONObject s = new JSONObject().put("id", "" + (nextId++)).put("userid", uid).put("des", opt(q.get("content")))
					.put("labelid", opt(q.get("labelid"))).put("pubdate", now()).put("click", 0).put("comment", 0).put("slidepicurl", pics)
					.put("slideatt", att).put("address", opt(q.get("address"))).put("lat", q.get("lat")).put("lng", q.get("lng"))
					.put("fromtype", q.get("fromtype"));
			all("shares").put(s);
			return r.put("msg", "发布成功").put("jump_url", HOST + "wshare-" + s.getString("id") + ".html");
		} else if (name.equals("mv3_wshare_del")) {
			JSONObject s = find("shares", "id", q.get("id"));
			if (s == null || !s.getString("userid").equals(uid)) return fail("不能删除");
			remove("shares", s);
			return r.put("msg", "删除成功");
		} else if (name.equals("mv3_wshare_applaud")) {
			if (me == null) return fail("请先登录");
			toggle("applauds", "userid", uid, "contentid", q.get("contentid"));
			return r;
		} else if (name.equals("mv3_wshare_commentlist")) {
			JSONArray rows = new JSONArray();
			for (JSONObject c : where(all("comments"), "contentid", q.get("contentid"))) {
				JSONObject u = find("users", "id", c.getString("userid"));
				rows.put(new JSONObject(c.toString()).put("username", u.getString("name")).put("faceurl", u.optString("faceurl")).put("sex", u.optInt("sex")));
			}
			return r.put("list", page(sortByDate(rows), p, step));
		} else if (name.equals("mv3_wshare_comment")) {
			if (me == null) return fail("请先登录");
			JSONObject s = find("shares", "id", q.get("contentid"));
			if (s == null) return fail("内容不存在");
			if (empty(q.get("content")) && empty(q.get("slideatt"))) return fail("评论内容不能为空");
			JSONObject to = find("comments", "id", q.get("commentid"));
			JSONArray att = attachments(q.get("slideatt"));
			all("comments").put(new JSONObject().put("id", "" + (nextId++)).put("contentid", s.getString("id")).put("userid", uid)
					.put("touid", to == null ? "" : to.getString("userid")).put("content", opt(q.get("content")))
					.put("slideatt", att).put("pubdate", now()));
			s.put("comment", s.optInt("comment") + 1);
			return r;
		} else if (name.equals("mv3_wshare_commentdel")) {
			JSONObject c = find("comments", "id", q.get("id"));
			if (c == null || !c.getString("userid").equals(uid)) return fail("不能删除");
			remove("comments", c);
			return r;
		}
		// everything below needs a login
		if (me == null) return fail("请先登录");
		if (name.equals("mv3_user_detail")) {
			return r.put("data", userOut(me).put("birth", me.optString("birth")).put("phone", me.optString("phone"))
					.put("showtype", me.optBoolean("showtype")));
		} else if (name.equals("mv3_user_edit")) {
			for (String k : new String[] { "showtype", "sex", "type", "birth", "signature" })
				if (q.containsKey(k)) me.put(k, k.equals("showtype") ? (Object) "1".equals(q.get(k)) : q.get(k));
			return r.put("msg", "修改成功");
		} else if (name.equals("mv3_user_uploadfaceimg") || name.equals("mv3_user_uploadheadpic")) {
			if (file == null) return fail("图片上传失败");
			me.put(name.endsWith("faceimg") ? "faceurl" : "headpic", "http://upload.example" + store(file, "jpg"));
			return r.put("msg", "图片上传成功");
		} else if (name.equals("mv3_user_fansadd")) {
			if (!has("fans", "userid", uid, "touid", q.get("userid"))) toggle("fans", "userid", uid, "touid", q.get("userid"));
			return r.put("msg", "关注成功");
		} else if (name.equals("mv3_user_fanscancel")) {
			if (has("fans", "userid", uid, "touid", q.get("userid"))) toggle("fans", "userid", uid, "touid", q.get("userid"));
			return r.put("msg", "取消关注成功");
		} else if (name.equals("mv3_user_attentionlist") || name.equals("mv3_user_fanslist") || name.equals("mv3_user_visitlist")) {
			String who = empty(q.get("userid")) ? uid : q.get("userid");
			boolean fans = name.equals("mv3_user_fanslist");
			JSONArray rows = new JSONArray();
			List<JSONObject> links = name.endsWith("visitlist") ? where(all("visits"), "userid", who)
					: where(all("fans"), fans ? "touid" : "userid", who);
			for (JSONObject f : links) {
				String other = name.endsWith("visitlist") ? f.getString("visitor") : f.getString(fans ? "userid" : "touid");
				rows.put(userOut(find("users", "id", other)).put("userid", other).put("fansid", other).put("pubdate", f.optLong("pubdate")));
			}
			return r.put("list", page(rows, p, step));
		} else if (name.equals("mv3_user_attentiondnamic")) {
			JSONArray feed = new JSONArray();
			for (JSONObject f : where(all("fans"), "userid", uid)) {
				for (JSONObject o : list(rows("threads", "userid", f.getString("touid")))) feed.put(o);
			}
			return r.put("list", page(sortByDate(feed), p, step));
		} else if (name.equals("mv3_user_threadslist")) {
			return r.put("list", page(rows("threads", "userid", empty(q.get("userid")) ? uid : q.get("userid")), p, step));
		} else if (name.equals("mv3_user_postslist")) {
			String who = empty(q.get("userid")) ? uid : q.get("userid");
			JSONArray rows = new JSONArray();
			for (JSONObject t : list(rows("threads", null, null)))
				for (JSONObject c : where(all("comments"), "contentid", t.getString("id")))
					if (c.getString("userid").equals(who)) { rows.put(t); break; }
			return r.put("list", page(rows, p, step));
		} else if (name.equals("mv3_user_collect")) {
			all("collects").put(new JSONObject().put("id", "" + (nextId++)).put("userid", uid).put("title", opt(q.get("title")))
					.put("pic", opt(q.get("pic"))).put("jump_url", opt(q.get("url"))).put("date", now()));
			return r.put("msg", "收藏成功");
		} else if (name.equals("mv3_user_collectlist")) {
			return r.put("list", page(new JSONArray(where(all("collects"), "userid", uid)), p, step));
		} else if (name.equals("mv3_user_collectdel")) {
			JSONObject c = find("collects", "id", q.get("id"));
			if (c != null && c.getString("userid").equals(uid)) remove("collects", c);
			return r;
		} else if (name.equals("mv3_msg_remindlist")) {
			JSONArray out = new JSONArray(page(sortByDate(new JSONArray(where(all("reminds"), "userid", uid))), p, step).toString());
			for (JSONObject m : where(all("reminds"), "userid", uid)) m.put("status", 2);
			return r.put("list", out);
		} else if (name.equals("mv3_user_killsystmemsg")) {
			for (JSONObject m : where(all("reminds"), "userid", uid)) remove("reminds", m);
			return r;
		} else if (name.equals("mv3_user_chatlist")) {
			JSONArray pg = page(sortByDate(new JSONArray(where(all("kefu"), "userid", uid))), p, step), up = new JSONArray();
			for (int i = pg.length() - 1; i >= 0; i--) up.put(pg.get(i));
			return r.put("list", up);
		} else if (name.equals("mv3_user_chatadd")) {
			if (empty(q.get("content"))) return fail("消息不能为空");
			all("kefu").put(new JSONObject().put("userid", uid).put("type", 1).put("faceurl", me.optString("faceurl"))
					.put("content", q.get("content")).put("pubdate", now()));
			return r;
		} else if (name.equals("mv3_user_chatindex")) {
			JSONObject sys = latest("reminds", uid), kefu = latest("kefu", uid);
			return r.put("list", new JSONArray()
					.put(new JSONObject().put("uid", "-1").put("name", "系统消息").put("content", sys.optString("content")).put("pubdate", sys.optLong("pubdate")).put("unread", unread(me)))
					.put(new JSONObject().put("uid", "-2").put("name", "客服妹妹").put("content", kefu.optString("content")).put("pubdate", kefu.optLong("pubdate"))));
		}
		return fail("unknown path " + name);
	}

	// ---- data helpers
	JSONArray all(String k) throws JSONException {
		if (!db.has(k)) db.put(k, new JSONArray());
		return db.getJSONArray(k);
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	static List<JSONObject> where(JSONArray a, String k, String v) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : list(a)) if (o.optString(k).equals(v)) l.add(o);
		return l;
	}

	public JSONObject find(String coll, String k, String v) throws JSONException {
		List<JSONObject> l = where(all(coll), k, v == null ? "\u0000" : v);
		return l.isEmpty() ? null : l.get(0);
	}

	boolean has(String coll, String k1, String v1, String k2, String v2) throws JSONException {
		for (JSONObject o : where(all(coll), k1, v1)) if (o.optString(k2).equals(v2)) return true;
		return false;
	}

	/** Adds the link when absent, else removes it; returns whether it is now present. */
	boolean toggle(String coll, String k1, String v1, String k2, String v2) throws JSONException {
		for (JSONObject o : where(all(coll), k1, v1)) if (o.optString(k2).equals(v2)) {
			remove(coll, o);
			return false;
		}
		all(coll).put(new JSONObject().put(k1, v1).put(k2, v2).put("pubdate", now()));
		return true;
	}

	void remove(String coll, JSONObject o) throws JSONException {
		JSONArray a = all(coll), b = new JSONArray();
		for (JSONObject x : list(a)) if (x != o) b.put(x);
		db.put(coll, b);
	}

	static JSONArray page(JSONArray a, int p, int step) {
		JSONArray out = new JSONArray();
		for (int i = (p - 1) * step; i < Math.min(a.length(), p * step); i++) out.put(a.opt(i));
		return out;
	}

	static JSONArray sortBy(JSONArray a, final String k) {
		List<JSONObject> l = list(a);
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(y.optLong(k), x.optLong(k));
			}
		});
		return new JSONArray(l);
	}

	static JSONArray sortByDate(JSONArray a) {
		return sortBy(a, "pubdate");
	}

	/** The user's newest row of a collection, or an empty one. */
	JSONObject latest(String coll, String uid) throws JSONException {
		JSONArray a = sortByDate(new JSONArray(where(all(coll), "userid", uid)));
		return a.length() == 0 ? new JSONObject() : a.getJSONObject(0);
	}

	List<JSONObject> boards() throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject b : list(all("boards"))) {
			JSONObject o = new JSONObject(b.toString());
			List<JSONObject> threads = where(all("threads"), "fid", b.getString("id"));
			int n = 0;
			for (JSONObject t : threads) n += 1 + t.optInt("comment");
			l.add(o.put("threads", threads.size()).put("posts", n));
		}
		return l;
	}

	JSONObject userOut(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(u.toString());
		o.remove("pswd");
		o.remove("token");
		return o.put("username", u.getString("name")).put("user_url", HOST + "dh/user/home?userid=" + u.getString("id"))
				.put("jump_url", HOST + "dh/user/home?userid=" + u.getString("id")).put("is_appuser", u.optInt("is_appuser", 1))
				.put("qrcode_url", HOST + "dh/user/qrcode?userid=" + u.getString("id"));
	}

	/** Feed rows of threads, shares or news, joined with their authors, newest first. */
	JSONArray rows(String coll, String k, String v) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject t : list(all(coll))) {
			if (k != null && !t.optString(k).equals(v)) continue;
			JSONObject o = new JSONObject(t.toString());
			if (coll.equals("news")) {
				o.put("show_type", 1).put("item_type", 1).put("jump_url", HOST + "news-" + t.getString("id") + ".html");
			} else {
				JSONObject u = find("users", "id", t.getString("userid"));
				boolean share = coll.equals("shares");
				o.put("show_type", 0).put("item_type", share ? 3 : 2).put("username", u.getString("name")).put("faceurl", u.optString("faceurl"))
						.put("sex", u.optInt("sex")).put("fromtype", "手机").put("user_url", HOST + "dh/user/home?userid=" + u.getString("id"))
						.put("jump_url", HOST + (share ? "wshare-" : "bbs-") + t.getString("id") + ".html");
				if (share) o.put("title", t.optString("des")).put("source", "#微分享#").put("source_url", o.getString("jump_url"));
			}
			out.put(o);
		}
		return sortByDate(out);
	}

	JSONObject shareOut(JSONObject s, String uid) throws JSONException {
		JSONObject u = find("users", "id", s.getString("userid"));
		JSONObject label = find("labels", "id", s.optString("labelid"));
		return new JSONObject(s.toString()).put("show_type", s.optInt("show_type")).put("username", u.getString("name")).put("faceurl", u.optString("faceurl"))
				.put("sex", u.optInt("sex")).put("applaud", where(all("applauds"), "contentid", s.getString("id")).size())
				.put("isapplaud", has("applauds", "userid", uid, "contentid", s.getString("id")) ? 1 : 0)
				.put("laeblname", label == null ? "" : label.getString("name"))
				.put("jump_url", HOST + "wshare-" + s.getString("id") + ".html").put("fromtype", "手机");
	}

	JSONArray shareRows(String k, String v, String uid) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject s : list(all("shares"))) if (k == null || s.optString(k).equals(v)) out.put(shareOut(s, uid).put("jump_url", s.opt("jump_url")));
		return sortByDate(out);
	}

	JSONObject newUser(String name, String pswd) throws JSONException {
		JSONObject u = new JSONObject().put("id", "" + (nextId++)).put("name", name).put("pswd", pswd)
				.put("faceurl", HOST + "img/face" + nextId + ".png").put("sex", 0).put("signature", "").put("activetime", now())
				.put("grouptitle", "新手上路").put("credits", 0).put("vip_icon", 0);
		all("users").put(u);
		return u;
	}

	JSONObject login(JSONObject u, JSONObject r) throws JSONException {
		String token = Long.toHexString(new Random().nextLong());
		u.put("token", token).put("activetime", now());
		JSONObject o = userOut(u);
		for (String k : names(o)) r.put(k, o.get(k));
		return r.put("token", token).put("easemobpswd", u.optString("pswd")).put("openid", u.optString("openid"));
	}

	JSONObject userByToken(String token) throws JSONException {
		return empty(token) ? null : find("users", "token", token);
	}

	int unread(JSONObject user) throws JSONException {
		int n = 0;
		for (JSONObject m : where(all("reminds"), "userid", user.getString("id"))) if (m.optInt("status") != 2) n++;
		return n;
	}

	static String distance(JSONObject u, String lat, String lng) {
		double la1 = Math.toRadians(u.optDouble("lat")), la2 = Math.toRadians(toDouble(lat)),
				dl = Math.toRadians(toDouble(lng) - u.optDouble("lng"));
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return String.format("%.2f", 6371 * 2 * Math.asin(Math.sqrt(a)));
	}

	/** The uploaded voice clips a post names ([{src, time}]) as the {url, time} the app plays. */
	static JSONArray attachments(String slideatt) throws JSONException {
		JSONArray att = new JSONArray(), sa = new JSONArray(empty(slideatt) ? "[]" : slideatt);
		for (int i = 0; i < sa.length(); i++)
			att.put(new JSONObject().put("url", "http://upload.example" + sa.getJSONObject(i).optString("src")).put("time", sa.getJSONObject(i).opt("time")));
		return att;
	}

	/** The uploaded pictures a post names ([{src}]) with their real sizes; a name with no readable upload is left out. */
	JSONArray pics(String slidepic) throws Exception {
		JSONArray pics = new JSONArray(), sp = new JSONArray(empty(slidepic) ? "[]" : slidepic);
		for (int i = 0; i < sp.length(); i++) {
			String path = sp.getJSONObject(i).optString("src"), url = "http://upload.example" + path;
			BufferedImage img = files.containsKey(path) ? ImageIO.read(new ByteArrayInputStream(files.get(path))) : null;
			if (img != null) pics.put(new JSONObject().put("url", url).put("tburl", url).put("width", img.getWidth()).put("height", img.getHeight()));
		}
		return pics;
	}

	String store(byte[] file, String ext) {
		String path = "/upload/" + (nextId++) + "." + ext;
		files.put(path, file);
		return path;
	}

	static List<String> names(JSONObject o) {
		List<String> l = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) l.add(it.next());
		return l;
	}

	static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("success", false).put("msg", msg);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	static String opt(String s) {
		return s == null ? "" : s;
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	static double toDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- HTTP helpers
	static byte[] placeholder(String path) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void parseQuery(String s, Map<String, String> q) throws Exception {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.length() == 0) continue;
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Puts the text parts into q and returns the bytes of the file part, if any. */
	static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> q) throws Exception {
		String s = new String(body, "ISO-8859-1");
		byte[] file = null;
		for (String part : s.split("--" + boundary.replace("\"", ""))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
			int n = head.indexOf("name=\"");
			if (n < 0) continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			if (head.contains("filename=")) file = content.getBytes("ISO-8859-1");
			else q.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
		}
		return file;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
