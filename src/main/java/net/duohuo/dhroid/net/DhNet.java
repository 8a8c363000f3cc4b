/*
 * Builds an HTTP request from a URL, ordered parameters and files, and runs it on a shared daemon
 * thread pool through HttpManager's client. Each send call snapshots the builder's state, so the
 * same DhNet can be changed and sent again while an earlier request runs. On the worker, the cache
 * policy decides whether a cached body is delivered, whether the network reply is delivered, and
 * whether a failure reaches onErray. A successful reply is stored whenever a policy is set.
 * Delivered results pass through doInBackground on the worker, then GlobalHandler and doInUI on
 * the main thread, where any progress dialog is dismissed.
 */
package net.duohuo.dhroid.net;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.net.cache.CachePolicy;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One request: url, params and files, sent asynchronously through HttpManager's client.
 * Results go to a NetTask; the cache policy decides whether cached bodies are delivered.
 */
public class DhNet {
	private static final int GET = 0, POST = 1, UPLOAD = 2;
	/**
	 * Created on first use by pool() and shared by every DhNet.
	 */
	private static ExecutorService pool;
	private String url;
	/**
	 * Insertion order is kept, so query and form fields go out in the order they were added.
	 */
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	private Map<String, File> files = new LinkedHashMap<String, File>();
	/**
	 * Null means network only, and nothing is written to the cache.
	 */
	private CachePolicy policy;

	public DhNet(String url) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** A null value removes the parameter. */
	public void addParam(String key, Object value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
	}

	public void addFile(String name, File file) {
		files.put(name, file);
	}

	public void useCache(CachePolicy policy) {
		this.policy = policy;
	}

	public void doGet(NetTask task) {
		send(GET, false, null, task);
	}

	public void doGet(boolean showDialog, NetTask task) {
		send(GET, showDialog, null, task);
	}

	public void doGet(boolean showDialog, String msg, NetTask task) {
		send(GET, showDialog, msg, task);
	}

	public void doGetInDialog(NetTask task) {
		send(GET, true, null, task);
	}

	public void doPost(NetTask task) {
		send(POST, false, null, task);
	}

	public void doPostInDialog(NetTask task) {
		send(POST, true, null, task);
	}

	public void doPostInDialog(String msg, NetTask task) {
		send(POST, true, msg, task);
	}

	/** Multipart POST of the params and files; doInUI gets "uploading" true while the body is sent. */
	public void upload(NetTask task) {
		send(UPLOAD, false, null, task);
	}

	public void upload(String name, File file, NetTask task) {
		addFile(name, file);
		upload(task);
	}

	public static void clearCookies() {
		HttpManager.getHttpClient().getCookieStore().clear();
	}

	private static synchronized ExecutorService pool() {
		if (pool == null) {
			// The pool has at least two threads even if Const.net_pool_size is smaller, and its
			// daemon threads do not keep the process alive.
			pool = Executors.newFixedThreadPool(Math.max(2, Const.net_pool_size), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "DhNet");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return pool;
	}

	private void send(final int method, boolean showDialog, String msg, final NetTask task) {
		// Copies are taken here, before the hand-off, so params added after this call do not leak
		// into this request.
		final String url = this.url;
		final Map<String, Object> params = new LinkedHashMap<String, Object>(this.params);
		final Map<String, File> files = new LinkedHashMap<String, File>(this.files);
		final CachePolicy policy = this.policy;
		// The dialog is made on the calling thread before the work is queued; a null message falls
		// back to the default text.
		final Dialog dialog = showDialog ? Ioc.get(IDialog.class).showProgressDialog(task.context,
				msg == null ? "加载中..." : msg) : null;
		pool().execute(new Runnable() {
			public void run() {
				// With no policy or with ON_NET_ERROR the cache is not read up front; ON_NET_ERROR
				// reads it only after a failure.
				Response cached = policy == null || policy == CachePolicy.POLICY_ON_NET_ERROR ? null
						: fromCache(url, params);
				// CACHE_AndRefresh with a cached copy only refreshes the cache from the network.
				boolean netDelivered = policy != CachePolicy.POLICY_CACHE_ONLY
						&& !(policy == CachePolicy.POLICY_CACHE_AndRefresh && cached != null);
				// The cached copy leaves the dialog open when a network reply is still to come.
				// Example: BEFORE_AND_AFTER_NET with a cached body delivers it with no dialog, and
				// the network reply then dismisses the dialog.
				if (cached != null) {
					deliver(task, cached, netDelivered ? null : dialog);
				}
				// CACHE_ONLY never touches the network, and an empty cache is reported as a
				// failure.
				if (policy == CachePolicy.POLICY_CACHE_ONLY) {
					if (cached == null) {
						fail(task, dialog);
					}
					return;
				}
				Response response;
				try {
					response = new Response(request(method, url, params, files, task));
				} catch (Exception e) {
					// With ON_NET_ERROR a cached body stands in for the failed request. For
					// CACHE_AndRefresh with a delivered cached copy the failure is silent, because
					// that delivery already took the dialog.
					cached = policy == CachePolicy.POLICY_ON_NET_ERROR ? fromCache(url, params) : null;
					if (cached != null) {
						deliver(task, cached, dialog);
					} else if (netDelivered) {
						fail(task, dialog);
					}
					return;
				}
				// Only bodies whose success flag is true are stored, keyed by URL and the request
				// params without the global params.
				if (policy != null && response.isSuccess()) {
					Ioc.get(CacheManager.class).creata(url, params, response.plain());
				}
				// The final upload reply carries uploading false, so doInUI can tell it apart from
				// the progress calls.
				if (method == UPLOAD) {
					response.bundle.put("uploading", Boolean.FALSE);
				}
				if (netDelivered) {
					deliver(task, response, dialog);
				}
			}
		});
	}

	private static Response fromCache(String url, Map<String, Object> params) {
		String text = Ioc.get(CacheManager.class).get(url, params);
		if (text == null) {
			return null;
		}
		Response response = new Response(text);
		response.isCache = true;
		return response;
	}

	private static String request(int method, String url, Map<String, Object> params,
			Map<String, File> files, final NetTask task) throws IOException {
		// Global params go in first, so a request param with the same key replaces the value but
		// keeps the global key's position.
		Map<String, Object> all = new LinkedHashMap<String, Object>();
		GlobalParams global = Ioc.get(GlobalParams.class);
		if (global != null && global.getGlobalParams() != null) {
			all.putAll(global.getGlobalParams());
		}
		all.putAll(params);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> e : all.entrySet()) {
			// Null values are dropped, and every other value is sent as its String.valueOf text.
			if (e.getValue() != null) {
				pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
		}
		HttpUriRequest request;
		if (method == GET) {
			// Example: url "a/b?x=1" with pair k=v becomes "a/b?x=1&k=v"; without a '?' the url
			// becomes "a/b?k=v".
			request = new HttpGet(pairs.isEmpty() ? url : url + (url.contains("?") ? "&" : "?")
					+ URLEncodedUtils.format(pairs, "UTF-8"));
		} else {
			HttpPost post = new HttpPost(url);
			if (method == POST) {
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} else {
				// For an upload, each param becomes a UTF-8 text part and each file a binary part
				// named by its key.
				MultipartEntityBuilder builder = MultipartEntityBuilder.create()
						.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				for (NameValuePair p : pairs) {
					builder.addTextBody(p.getName(), p.getValue(),
							ContentType.create("text/plain", Consts.UTF_8));
				}
				for (Map.Entry<String, File> e : files.entrySet()) {
					builder.addBinaryBody(e.getKey(), e.getValue());
				}
				post.setEntity(progressEntity(builder.build(), task));
			}
			request = post;
		}
		HttpResponse response = HttpManager.getHttpClient().execute(request);
		// The body is read fully before the status is checked. Any status other than 200 throws,
		// and send treats that like a network failure, while a 200 reply with success false is
		// still delivered.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			throw new IOException("HTTP " + status);
		}
		return body;
	}

	/** Reports each whole percent sent to doInUI with "uploading" true. */
	private static HttpEntity progressEntity(final HttpEntity entity, final NetTask task) {
		// An unknown (negative) or zero length becomes 1, and the percent is capped at 100, so it
		// stays within 0..100.
		final long total = Math.max(1, entity.getContentLength());
		return new HttpEntityWrapper(entity) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				super.writeTo(new FilterOutputStream(out) {
					long sent;
					int percent = -1;

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// This writes the whole array straight through instead of using
						// FilterOutputStream's byte-at-a-time default; only bytes written through
						// this method are counted.
						out.write(b, off, len);
						sent += len;
						// Example: with total 50000 and 12500 bytes sent, the percent is 25.
						// Progress is posted only when the whole percent changes, so there are at
						// most 101 posts.
						final int now = (int) Math.min(100, sent * 100 / total);
						if (now != percent) {
							percent = now;
							// The progress response parses with success true, so handlers that
							// check isSuccess accept it.
							final Response progress = new Response("{success:true}");
							progress.bundle.put("uploading", Boolean.TRUE);
							post(new Runnable() {
								public void run() {
									task.doInUI(progress, now);
								}
							});
						}
					}
				});
			}
		};
	}

	/**
	 * doInBackground runs on the worker thread before anything is posted to the main thread.
	 */
	private static void deliver(final NetTask task, final Response response, final Dialog dialog) {
		task.doInBackground(response);
		post(new Runnable() {
			public void run() {
				dismiss(dialog);
				GlobalHandler handler = Ioc.get(GlobalHandler.class);
				if (handler != null) {
					handler.doInUI(task.context, response, 0);
				}
				task.doInUI(response, 0);
			}
		});
	}

	private static void fail(final NetTask task, final Dialog dialog) {
		post(new Runnable() {
			public void run() {
				dismiss(dialog);
				// The error response carries no body, so its success is false.
				task.onErray(new Response(null));
			}
		});
	}

	private static void dismiss(Dialog dialog) {
		// Exceptions from dismiss are ignored, so the callbacks after it still run.
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private static void post(Runnable r) {
		// A new main-looper Handler is made for each post, so these helpers can be called from any
		// thread.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
