/*
 * Shows one shared post as the header of a list whose rows are the post's paged comments, and lets
 * the user comment by text or voice, reply to or delete comments, applaud, share, refresh, or
 * delete the post. onCreate sets up the comment adapter, whose data builder turns each comment's
 * text into styled spans before bindView shows them. It then starts the comment load and
 * loadDetail at the same time. loadDetail stores the post JSON in data, which the share menu,
 * onChange, showApplaudUser, toUserHome and toLable read later. The reply target in
 * commentid/commentuser is set by a row's reply button, cleared by touching the list, and read by
 * onPostComment. A voice comment goes from the record callback through a login check to
 * uploadVoice, then onPostVoice, then a comment refresh.
 */
package net.duohuo.magapp.activity.showself;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.FaceLayout;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.SharePopWindow;
import net.duohuo.magapp.view.voiceplay.RecordCommentButton;
import net.duohuo.magapp.view.voiceplay.VoicePlayView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;
import net.duohuo.uikit.view.PicShowBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDetailActivity extends MagBaseActivity {

	@Inject
	UserPerference perference;
	@InjectView(id = R.id.listview)
	MagListView listV;

	/**
	 * Post id taken from the launching intent's "id" extra; it is sent as "contentid" or "id" with
	 * every request this screen makes.
	 */
	@InjectExtra(name = "id")
	String id;

	/**
	 * Header inflated from its own layout; every field declared with inView="headV" is looked up
	 * inside it rather than in the activity layout.
	 */
	@InjectView(layout = R.layout.showself_detail_head)
	View headV;

	@InjectView(id = R.id.content)
	EditText contentV;

	/**
	 * The applauded and not-applauded icons share one click handler, onChange; loadDetail decides
	 * which one is visible from "isapplaud".
	 */
	@InjectView(click = "onChange", id = R.id.zan, inView = "headV")
	ImageView zanV;
	@InjectView(click = "onChange", id = R.id.unzan, inView = "headV")
	ImageView unzanV;

	@InjectView(click = "onFace", id = R.id.face)
	ImageView faceV;

	@InjectView(click = "onVoice", id = R.id.voice)
	ImageView voiceV;

	@InjectView(click = "onPostComment", id = R.id.postComment)
	View postCommentV;

	
	@InjectView(id = R.id.facelayout)
	FaceLayout faceLayout;

	@InjectView(id = R.id.recordComment)
	RecordCommentButton recordCommentV;

	@InjectView(id = R.id.voiceplay, inView = "headV")
	VoicePlayView playV;

	@InjectView(id = R.id.picshowbox, inView = "headV")
	PicShowBox picShowBox;

	@InjectView(click = "toUserHome", id = R.id.head, inView = "headV")
	View userHeadV;
	/**
	 * 1代表普通0代表语音
	 */
	int comment_type = 1;

	/**
	 * Paged comment list bound to the list view; its rows hold the JSON objects produced by the
	 * data builder below.
	 */
	NetJSONAdapter adapter;
	/**
	 * Post detail from the most recent mv3_wshare_view response; null until that first response
	 * arrives.
	 */
	JSONObject data;
	/**
	 * Link colour read once here and used by every clickable span the screen draws.
	 */
	int colorlink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorlink = getResources().getColor(R.color.link);
		setContentView(R.layout.showself_detail_activity);

		// With status-bar mode 1 on API 19 or higher, the blank spacer is hidden and the top view
		// is shown in its place.
		if (UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19) {
			findViewById(R.id.blank_for_statue).setVisibility(View.GONE);
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}

		setTitle("详情");
		listV.addHeaderView(headV);
		// Any touch on the list hides the keyboard and drops the reply target, so the next post
		// becomes a plain comment; returning false lets scrolling and clicks go on as usual.
		listV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				IUtil.hidenSoftInput(contentV);
				commentuser = "";
				commentid = "";
				contentV.setHint("请输入评论");
				return false;
			}
		});

		// The list stays invisible until loadDetail succeeds, which then fades it in.
		listV.setVisibility(View.INVISIBLE);
		adapter = new NetJSONAdapter("http://app.example/mv3_wshare_commentlist", this, R.layout.showself_detail_comment_item) {
			public void bindView(View itemV, int position, JSONObject item) {
				super.bindView(itemV, position, item);
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView sexV = (ImageView) holder.getView(R.id.sex);
				MagIUtil.setSexViewLink(sexV, item);
				JSONArray array = JSONUtil.getJSONArray(item, "slideatt");
				TextView contentV = (TextView) holder.getView(R.id.content);
				contentV.setMovementMethod(LinkMovementMethod.getInstance());
				VoicePlayView playView = (VoicePlayView) holder.getView(R.id.voiceplay);
				View delV = holder.getView(R.id.del);

				// The delete button shows only on the current user's own comments; INVISIBLE keeps
				// its space so rows line up.
				delV.setVisibility(JSONUtil.getString(item, "userid").equals(perference.uid) ? View.VISIBLE : View.INVISIBLE);
				// A comment with at least one "slideatt" entry is a voice comment: only the first
				// entry is played and the text view is hidden.
				if (array != null && array.length() > 0) {
					JSONObject jsonObject = JSONUtil.getJSONObjectAt(array, 0);

					contentV.setVisibility(View.GONE);
					playView.setVisibility(View.VISIBLE);
					playView.setVoice(JSONUtil.getInt(jsonObject, "time"), JSONUtil.getString(jsonObject, "url"));

				} else {
					playView.setVisibility(View.GONE);
					contentV.setVisibility(View.VISIBLE);
					try {
						// The data builder has already replaced "content" with a SpannableString,
						// and this cast depends on that.
						contentV.setText((SpannableString) item.get("content"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};
		adapter.showProgressOnFrist(false);
		// Runs on each response before rows are bound, turning each "content" string into
		// face-icon spans and, for replies, a name link.
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {

			public JSONArray onDate(Response response) {
				JSONArray array = response.jSONArrayFrom("list");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						String content = JSONUtil.getString(jo, "content");
						SpannableString span = TextFaceUtil.spanText(content);

						// A reply's text starts with "@name "; the span from 0 to the first space
						// links to the replied-to user's home. For example, "@Tom hi" has its
						// space at index 4, so "@Tom" becomes the link.
						if (!TextUtils.isEmpty(content) && content.startsWith("@")) {
							final String touid = JSONUtil.getString(jo, "touid");

							try {
								span.setSpan(new ClickableSpan() {
									@Override
									public void updateDrawState(TextPaint ds) {
										ds.setColor(colorlink);
										ds.setUnderlineText(false);
									}

									@Override
									public void onClick(View arg0) {
										runOnUiThread(new Runnable() {
											public void run() {
												JumpUtil.jumpHome(getActivity(), touid);
											}
										});

									}

								}, 0, content.indexOf(" "), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							} catch (Exception e) {
							}
						}

						// The span is written back into the item so that bindView can cast it.
						jo.put("content", span);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return array;
			}
		});
		// Delete acts only when the button is visible, so only on the current user's comments.
		// After confirmation the row is removed locally right away, without waiting for the server
		// reply.
		adapter.setOnInViewClickListener(R.id.del, new BeanAdapter.InViewClickListener() {

			public void OnClickListener(View parentV, View v, final Integer position, final Object values) {
				if (v.getVisibility() == View.VISIBLE) {
					dialoger.showDialog(getActivity(), "提示", "你确定删除这条回复吗?", new DialogCallBack() {
						public void onClick(int what) {
							if (what == DialogInterface.BUTTON_POSITIVE) {
								delComment(JSONUtil.getInt((JSONObject) values, "id"));
								adapter.remove(position);
							}
						}
					});
				}
			}
		});
		// Reply records the comment id and "@username" as the target, shows it as the hint, clears
		// the input, switches back to text mode and opens the keyboard.
		adapter.setOnInViewClickListener(R.id.reply, new BeanAdapter.InViewClickListener() {

			public void OnClickListener(View parentV, View v, final Integer position, final Object values) {
				JSONObject jo = (JSONObject) values;
				commentid = JSONUtil.getString(jo, "id");
				commentuser = "@" + JSONUtil.getString(jo, "username");
				contentV.setHint(commentuser);
				ViewUtil.bindView(contentV, "");
				contentV.setSelection(contentV.getText().length());

				showVoice();
				IUtil.showSoftInput(contentV);
			}
		});
		adapter.setOnInViewClickListener(R.id.head, new BeanAdapter.InViewClickListener() {

			public void OnClickListener(View parentV, View v, final Integer position, final Object values) {
				JSONObject jo = (JSONObject) values;
				JumpUtil.jumpHome(getActivity(), JSONUtil.getString(jo, "userid"));
			}
		});

		// After page 1 loads, the header's "no comments" view is shown only when the adapter holds
		// no rows.
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {

			public void callBack(Response response) {
				if (adapter.getPageNo() == 1) {
					View empty = headV.findViewById(R.id.emptycomment);
					empty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				}
			}
		});
		adapter.addParam("contentid", id);
		// Binds "faceurl" to the avatar with the "circle" style and "pubdate" to the time with
		// "neartime"; rows come from the response's "list".
		adapter.addField("faceurl", R.id.head, "circle");
		adapter.addField("pubdate", R.id.time, "neartime");
		adapter.addField("username", R.id.name);
		adapter.fromWhat("list");
		// The comment request and the detail request run in parallel; only the detail request's
		// success reveals the list.
		adapter.refresh();
		listV.setAdapter(adapter);
		loadDetail();

		faceLayout.bindContentView(contentV);

		// A finished recording is uploaded only after the login check passes; if login fails, the
		// recording is dropped.
		recordCommentV.setOnRecordCallBack(new RecordCommentButton.OnRecordCallBack() {

			public void onRecord(final File file, final int time) {

				UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {

					public void onLoginSuccess() {
						uploadVoice(file, time);
					}

					public void onLoginFail() {
					}
				});

			}
		});
		setNaviIcon(R.drawable.navi_icon_more, naviclick);
		MagIUtil.touchAnimAlpha(faceV);
		MagIUtil.touchAnimAlpha(voiceV);
		MagIUtil.touchAnimAlpha(postCommentV);
		
	}

	/**
	 * The share menu needs the post detail, so it only shows a toast until data is set. It shares
	 * the first picture URL, or the default link icon, with the text "<username>在<app
	 * name>分享了一组图片" and the post's jump_url.
	 */
	View.OnClickListener naviclick = new View.OnClickListener() {

		public void onClick(View arg0) {
			if (data == null) {
				showToast("数据加载未完毕");
			} else {
				JSONArray array = JSONUtil.getJSONArray(data, "slidepicurl");
				String url = API.fixUrl("/material/common/images/icon_link.png");
				// With no pictures (or no picture array), the share uses the default link icon.
				if (array != null && array.length() > 0) {
					try {
						url = array.getJSONObject(0).getString("url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String content = JSONUtil.getString(data, "username") + "在" + getResources().getString(R.string.app_name) + "分享了一组图片";
				SharePopWindow win = new SharePopWindow(getActivity(), content, content, url, API.fixUrl(JSONUtil.getString(data, "jump_url")));
				// The delete action is added only when the post's owner is the current user. On
				// success it fires "share_new" on the event bus and closes this screen.
				if (JSONUtil.getString(data, "userid").equals(perference.uid)) {
					win.addAction(R.drawable.share_more_btn_delete, "删除", new View.OnClickListener() {

						public void onClick(View arg0) {
							DhNet net = new DhNet("http://app.example/mv3_wshare_del");
							net.addParam("id", id);
							net.doPost(new NetTask(getActivity()) {

								@Override
								public void doInUI(Response response, Integer transfer) {
									if (response.isSuccess()) {
										showToast("删除成功");
										eventbus.fireEvent("share_new");
										finish();
									}
								}
							});
						}
					});
				}
				// Refresh reloads the comments (showing a dialog) and the post detail together.
				win.setOnRefreshClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						adapter.refreshDialog();
						loadDetail();
					}
				});
				win.show(getActivity());
			}
		}
	};

	String commentid;
	String commentuser = "";

	/**
	 * Fire-and-forget delete of one comment: the response is ignored, and the caller has already
	 * removed the row.
	 */
	public void delComment(int id) {
		DhNet net = new DhNet("http://app.example/mv3_wshare_commentdel");
		net.addParam("id", id);
		net.doPost(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
			}
		});
	}

	/**
	 * Toggles the face panel; opening it also hides the soft keyboard.
	 */
	public void onFace(View view) {
		if (faceLayout.isShow()) {
			faceLayout.hide();
		} else {
			faceLayout.show();
			KitUtil.hidenSoftInput(contentV);
		}
	}

	/**
	 * Loads the post detail, falling back to the cache when the network fails. The grid picture
	 * width is the display width minus 60dp; for example, 1080px at density 3 gives 1080 - 180 =
	 * 900px.
	 */
	public void loadDetail() {
		DhNet net = new DhNet("http://app.example/mv3_wshare_view");
		net.useCache(CachePolicy.POLICY_ON_NET_ERROR);
		net.addParam("id", id);
		picShowBox.initPicWidth(IUtil.getDisplayWidth() - DhUtil.dip2px(getActivity(), (10 + 10 + 20 + 20) * 1));
		// A single picture is the screen width minus 30dp, shown at full width.
		picShowBox.singlePicWidth(IUtil.getDisplayWidth() - DhUtil.dip2px(getActivity(), 15 + 15));
		picShowBox.showAll();

		net.doGetInDialog(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// data is replaced by every response, successful or not; the header is filled only
				// on success.
				data = response.jSONFromData();
				if (response.isSuccess()) {
					listV.setVisibility(View.VISIBLE);
					ObjectAnimator animaer = ObjectAnimator.ofFloat(listV, "alpha", 0.2f, 1.0f).setDuration(1000);
					animaer.start();
					ViewUtil.bindView(userHeadV, JSONUtil.getString(data, "faceurl"), "circle");
					ViewUtil.bindView(headV.findViewById(R.id.name), JSONUtil.getString(data, "username"));

					String content = JSONUtil.getString(data, "des");

					String label = JSONUtil.getString(data, "laeblname");

					// A non-empty label is added to the description as "#label#".
					if (!TextUtils.isEmpty(label)) {
						content += "#" + label + "#";
					}

					TextView contentV = (TextView) headV.findViewById(R.id.content);
					contentV.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
					SpannableString span = TextFaceUtil.spanText(content);
					if (!TextUtils.isEmpty(label)) {
						// start counts back over the label plus its two '#' characters. For
						// example, "Nice" with label "cat" becomes "Nice#cat#" (length 9), so
						// start = 9 - 3 - 2 = 4 and end = 9, covering "#cat#".
						int start = content.length() - label.length() - 2;
						int end = content.length();
						span.setSpan(new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(colorlink);
								ds.setUnderlineText(false);
							}

							@Override
							public void onClick(View arg0) {
								runOnUiThread(new Runnable() {
									public void run() {
										toLable();
									}
								});

							}

						}, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					contentV.setMovementMethod(LinkMovementMethod.getInstance());
					ViewUtil.bindView(contentV, span);
					ViewUtil.bindView(headV.findViewById(R.id.time),
							VF.converTime(JSONUtil.getLong(data, "pubdate") * 1000) + " " + JSONUtil.getString(data, "fromtype"));
					ViewUtil.bindView(headV.findViewById(R.id.comment), JSONUtil.getString(data, "comment"));
					ViewUtil.bindView(headV.findViewById(R.id.click), JSONUtil.getString(data, "click"));
					ImageView sexV = (ImageView) headV.findViewById(R.id.sex);
					MagIUtil.setSexViewLink(sexV, data);
					JSONArray array = JSONUtil.getJSONArray(data, "slidepicurl");
					picShowBox.setPics(array);
					JSONArray voiceArray = JSONUtil.getJSONArray(data, "slideatt");
					if (voiceArray != null && voiceArray.length() > 0) {
						JSONObject object = JSONUtil.getJSONObjectAt(voiceArray, 0);
						playV.setVisibility(View.VISIBLE);
						playV.setVoice(JSONUtil.getInt(object, "time"), JSONUtil.getString(object, "url"));
					} else {
						playV.setVisibility(View.GONE);
					}
					// "isapplaud" equal to "0" shows the not-applauded icon; any other value shows
					// the applauded one.
					zanV.setVisibility(!JSONUtil.getString(data, "isapplaud").equals("0") ? View.VISIBLE : View.INVISIBLE);
					unzanV.setVisibility(JSONUtil.getString(data, "isapplaud").equals("0") ? View.VISIBLE : View.INVISIBLE);
					showApplaudUser();
					View addressLine = headV.findViewById(R.id.addressline);
					String address = JSONUtil.getString(data, "address");
					addressLine.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
					ViewUtil.bindView(headV.findViewById(R.id.addresstext), address);

				}
			}
		});
	}

	/**
	 * Redraws the applaud line from data's "applaudlist". An empty list gives the like icon and a
	 * hint in light grey. Otherwise it shows "赞N  " followed by the names separated by full-width
	 * commas, each name linking to that user's home. In both cases the first character is replaced
	 * by the like icon.
	 */
	public void showApplaudUser() {
		try {

			// If data has no "applaudlist", getJSONArray throws; the catch below leaves the text
			// as it was.
			JSONArray applaudlist = data.getJSONArray("applaudlist");
			TextView text = (TextView) headV.findViewById(R.id.applauduser);
			if (applaudlist == null || applaudlist.length() == 0) {
				String str = "赞  " + "觉得好的话就点一个赞哦";
				SpannableString ss = new SpannableString(str);
				ImageSpan imageSpan = new ImageSpan(Ioc.getApplicationContext(), TextFaceUtil.iconLike);
				ss.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setText(ss);
				text.setTextColor(getResources().getColor(R.color.grey_light));
			} else {
				text.setTextColor(getResources().getColor(R.color.grey_dark));

				String str = "赞" + applaudlist.length() + "  ";
				int i = 0;

				// Names start right after the prefix. For example, with users A and BB the text is
				// "赞2  A，BB": A spans 4..5, then start moves by 1 + 1 to 6, and BB spans 6..8.
				int start = str.length();

				for (i = 0; i < applaudlist.length(); i++) {
					JSONObject jo = applaudlist.getJSONObject(i);
					if (i > 0) {
						str += "，";
					}
					str += jo.getString("username");
				}

				SpannableString ss = new SpannableString(str);

				ImageSpan imageSpan = new ImageSpan(Ioc.getApplicationContext(), TextFaceUtil.iconLike);
				ss.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final int color = getResources().getColor(R.color.grey_dark);

				for (i = 0; i < applaudlist.length(); i++) {
					final JSONObject jo = applaudlist.getJSONObject(i);
					String name = jo.getString("username");
					ss.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(color);
							ds.setUnderlineText(false);
						}

						@Override
						public void onClick(View arg0) {
							JumpUtil.jumpHome(getActivity(), JSONUtil.getString(jo, "userid"));
						}
					}, start, start + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					// The +1 skips the one-character comma between names.
					start += name.length() + 1;
				}

				text.setMovementMethod(LinkMovementMethod.getInstance());
				text.setText(ss);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Toggles applaud optimistically: the icons, data and applaud list change at once, before the
	 * login check and the request. Both icons are made visible first so the fade in one and the
	 * fade out in the other can cross over.
	 */
	public void onChange(View view) {
		zanV.setVisibility(View.VISIBLE);
		unzanV.setVisibility(View.VISIBLE);

		// Any value other than 1 counts as not applauded. Setting it to 1 adds the current user to
		// the list once; the other branch sets it to 2 and rebuilds the list without that user.
		if (JSONUtil.getInt(data, "isapplaud") != 1) {
			zanV.setImageResource(R.drawable.btn_praised);

			ObjectAnimator.ofFloat(zanV, "scaleX", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(zanV, "scaleY", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(zanV, "alpha", 0f, 1f).setDuration(500).start();

			ObjectAnimator.ofFloat(unzanV, "scaleX", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(unzanV, "scaleY", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(unzanV, "alpha", 1f, 0f).setDuration(500).start();

			try {
				data.put("isapplaud", 1);
				JSONArray applaudlist = data.getJSONArray("applaudlist");
				boolean hasuser = false;
				for (int i = 0; i < applaudlist.length(); i++) {
					if (applaudlist.getJSONObject(i).getString("userid").equals(perference.uid)) {
						hasuser = true;
						break;
					}
				}
				if(!hasuser){
					JSONObject jo = new JSONObject();
					jo.put("userid",perference.uid);
					jo.put("username",perference.nickname);
					applaudlist.put(jo);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			ObjectAnimator.ofFloat(zanV, "scaleX", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(zanV, "scaleY", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(unzanV, "scaleX", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();
			ObjectAnimator.ofFloat(unzanV, "scaleY", 0.8f, 0.9f, 1.1f, 1f).setDuration(500).start();

			ObjectAnimator.ofFloat(zanV, "alpha", 1f, 0f).setDuration(500).start();
			ObjectAnimator.ofFloat(unzanV, "alpha", 0f, 1f).setDuration(500).start();

			zanV.setImageResource(R.drawable.btn_praise);
			try {
				data.put("isapplaud", 2);
				JSONArray applaudlist = data.getJSONArray("applaudlist");
				JSONArray napplaudlist = new JSONArray();
				for (int i = 0; i < applaudlist.length(); i++) {
					JSONObject jo = applaudlist.getJSONObject(i);
					if (!jo.getString("userid").equals(perference.uid)) {
						napplaudlist.put(jo);
					}
				}
				data.put("applaudlist", napplaudlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		showApplaudUser();
		// Both directions send the same request with only "contentid", and its response is
		// ignored.
		UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {

			public void onLoginSuccess() {
				DhNet net = new DhNet("http://app.example/mv3_wshare_applaud");
				net.addParam("contentid", id);
				net.doPost(new NetTask(getActivity()) {

					@Override
					public void doInUI(Response response, Integer transfer) {
					}
				});
			}

			public void onLoginFail() {

			}
		});
	}

	/**
	 * After a login check, switches between text input (comment_type 1) and voice recording
	 * (comment_type 0). Entering voice mode hides the text box and post button and shows the
	 * record button and a keyboard icon.
	 */
	public void onVoice(View view) {
		IUtil.hidenSoftInput(contentV);
		faceLayout.hide();
		UserPerference.checkLogin(this, new LoginActivity.LoginCallBack() {

			public void onLoginSuccess() {
				if (comment_type == 0) {
					showVoice();
				} else if (comment_type == 1) {
					voiceV.setImageResource(R.drawable.toolbar_icon_keyboard);
					comment_type = 0;
					contentV.setVisibility(View.GONE);
					recordCommentV.setVisibility(View.VISIBLE);
					postCommentV.setVisibility(View.INVISIBLE);
				}
			}

			public void onLoginFail() {

			}
		});
	}

	/**
	 * Puts the input bar back into text mode: voice icon, text box and post button shown, record
	 * button hidden.
	 */
	public void showVoice() {
		voiceV.setImageResource(R.drawable.toolbar_icon_voice);
		comment_type = 1;
		contentV.setVisibility(View.VISIBLE);
		recordCommentV.setVisibility(View.GONE);
		postCommentV.setVisibility(View.VISIBLE);
	}

	/**
	 * Uploads the recording as "Filedata" under model "Wshare". doInUI also runs for progress
	 * callbacks, which the "uploading" flag marks. The final result is handled only once, because
	 * uploadok guards against posting the comment twice.
	 */
	private void uploadVoice(final File file, int time) {
		// 上传语音
		showToast("语音发布中...");
		DhNet net = new DhNet("http://app.example/mv3_attachment_uploadatt");
		net.addParam("userid", perference.uid);
		net.addParam("modelname", "Wshare");
		net.addParam("time", time);
		net.upload("Filedata", file, new NetTask(getActivity()) {

			boolean uploadok = false;

			public void onErray(Response response) {
				super.onErray(response);
			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					Boolean uploading = (Boolean) response.getBundle("uploading");// 是否是过程回调
					if (!uploading && !uploadok) {
						uploadok = true;
						// Packs the server's id, path and time into a one-element JSON array, the
						// same "slideatt" shape the comment list reads, and deletes the local
						// recording file before posting.
						JSONObject jo = new JSONObject();
						try {
							jo.put("id", JSONUtil.getString(response.jSON(), "id"));
							jo.put("src", JSONUtil.getString(response.jSON(), "path"));
							jo.put("time", JSONUtil.getString(response.jSON(), "time"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						file.delete();
						JSONArray voiceArray = new JSONArray();
						voiceArray.put(jo);
						onPostVoice(voiceArray.toString());
					}
				}

			}
		});
	}

	/**
	 * Posts the uploaded voice as a comment on this post, then reloads the comments on success.
	 */
	private void onPostVoice(String voiceinfo) {
		DhNet net = new DhNet("http://app.example/mv3_wshare_comment");
		net.addParam("contentid", id);
		net.addParam("slideatt", voiceinfo);
		net.doPost(new NetTask(getActivity()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					showToast("语音评论成功");
					adapter.refresh();
				}
			}
		});
	}

	/**
	 * Opens the post author's home using the userid from the loaded detail.
	 */
	public void toUserHome() {
		JumpUtil.jumpHome(getActivity(), JSONUtil.getString(data, "userid"));
	}

	public void onPostComment() {
		IUtil.hidenSoftInput(contentV);
		faceLayout.hide();
		if (TextUtils.isEmpty(contentV.getText().toString())) {
			showToast("内容不能为空");
			return;
		}

		UserPerference.checkLogin(this, new LoginActivity.LoginCallBack() {
			public void onLoginSuccess() {
				DhNet net = new DhNet("http://app.example/mv3_wshare_comment");
				net.addParam("contentid", id);
				if (!TextUtils.isEmpty(commentuser)) {
					net.addParam("commentid", commentid);
				}
				net.addParam("content", commentuser + " " + contentV.getText().toString());
				contentV.setText("");
				net.doPost(new NetTask(getActivity()) {

					@Override
					public void doInUI(Response response, Integer transfer) {
						if (response.isSuccess()) {
							adapter.refresh();
						}
					}
				});
			}

			public void onLoginFail() {
			}
		});
	}

	/**
	 * Opens the list for the post's label, passing "labelid" and the label name from data as the
	 * title.
	 */
	public void toLable() {
		Intent it = new Intent(getActivity(), ShowGroupListActivity.class);
		it.putExtra("labelid", JSONUtil.getString(data, "labelid"));
		it.putExtra("title", JSONUtil.getString(data, "laeblname"));
		startActivity(it);
	}
}
