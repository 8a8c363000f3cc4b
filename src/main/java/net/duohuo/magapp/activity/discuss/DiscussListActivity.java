/*
 * Shows a paged list of posts for one forum section, with a header that stays hidden until the
 * first successful page brings the section's details. Two fields are shared across callbacks:
 * forum, filled once from the first page and read by the compose button and toInfo, and
 * commentitem, the row being commented on, held from the comment click until onActivityResult.
 * Filter tabs rewrite the adapter's order parameter and reload. Row buttons collect, report,
 * comment on or share a post, or open its author, and most of these ask for login first.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.FieldMap;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.base.SimpleEditActivity;
import net.duohuo.magapp.activity.discuss.adapter.DiscussAdAdapter;
import net.duohuo.magapp.activity.discuss.view.CommentPostWindow;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.TextFaceUtil;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.NaviTab;
import net.duohuo.magapp.view.SecTabView;
import net.duohuo.magapp.view.SharePopWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块贴子列表
 */
public class DiscussListActivity extends MagBaseActivity {

	@InjectExtra(def = "\u5217\u8868", name = "title")
	String title;

	@InjectExtra(name = "fid")
	String fid;

	@InjectView(id = R.id.listview)
	MagListView listV;

	@InjectView(layout = R.layout.discuss_list_head)
	ViewGroup headV;

	@InjectView(id = R.id.catline, click = "toInfo", inView = "headV")
	ViewGroup catlineV;

	@InjectView(id = R.id.fav, click = "onFav", inView = "headV")
	View favV;

	@InjectView(id = R.id.filter_line, inView = "headV")
	ViewGroup filterLine;

	@InjectView(id = R.id.sec_tab_view)
	SecTabView secTabView;

	/**
	 * Set just before the comment window opens and read when it returns with request code 4101.
	 */
	JSONObject commentitem;

	String[] order = { "", "new","hot" };
	NetJSONAdapter adapter;
	/**
	 * Null until a successful first page supplies a forum object; after that the header is never
	 * rebound.
	 */
	JSONObject forum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		setTitle(title);
		// Hidden here and made visible by the load callback, so no empty header shows while the
		// first page loads.
		headV.setVisibility(View.GONE);
		listV.addHeaderView(headV);
		listV.setHeaderDividersEnabled(false);
		listV.setDivider(null);
		setNaviIcon(R.drawable.navi_btn_composepost_n, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Composing needs a logged-in user; the new post screen gets the server's section
				// name when forum is loaded, otherwise the title extra.
				UserPerference.checkLogin(getActivity(),
						new LoginActivity.LoginCallBack() {
							@Override
							public void onLoginSuccess() {
								Intent it = new Intent(getActivity(),
										DiscussPostActivity.class);
								it.putExtra("fid", fid);
								if (forum != null) {
									it.putExtra("title", JSONUtil.getString(forum, "name"));
								} else {
									it.putExtra("title", title);
								}

								startActivity(it);
							}

							@Override
							public void onLoginFail() {
							}
						});

			}
		});

		adapter = new DiscussAdAdapter("http://api.forum.example/mv3_bbs_contentlist", this,
				R.layout.discuss_list_item);
		// Starting order; the filter tabs overwrite this same parameter later.
		adapter.addParam("order", "new");
		adapter.setDataBulider(new NetJSONAdapter.DataBulider() {

			@Override
			public JSONArray onDate(Response response) {
				// Each title is replaced by TextFaceUtil.spanText's result before rows bind; a row
				// whose title fails to set is left as it was and the loop goes on.
				JSONArray list = response.jSONArrayFrom("list");
				for (int j = 0; j < list.length(); j++) {
					try {
						JSONObject jo = list.getJSONObject(j);
						jo.put("title", TextFaceUtil.spanText(JSONUtil.getString(jo, "title")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return list;
			}
		});
		adapter.addField("pubdate", R.id.time, VF.neartime);
		adapter.addParam("fid", fid);
		adapter.addField("faceurl", R.id.head, VF.op_headround);
		adapter.addField("username", R.id.name);
		adapter.addField("fromtype", R.id.clienttype);
		adapter.addField("click", R.id.viwe_count);
		adapter.setOnInViewClickListener(R.id.itemmore, new BeanAdapter.InViewClickListener() {
			@Override
			public void OnClickListener(View parentV, View v, Integer position, final Object values) {
				// Two actions: index 0 collects the post and index 1 reports it.
				CharSequence[] items = { "\u6536\u85cf","\u4e3e\u62a5"};
				ActionSheet actionsheet = new ActionSheet(getActivity(), items);
				actionsheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
					@Override
					public void onAction(int index, String action) {
						 if(index == 0){
							 try {
								 JSONObject item = (JSONObject)values;
								JSONArray slidepicurl = JSONUtil.getJSONArray(item, "slidepicurl");
								// Falls back to a default icon when the post has no slide
								// pictures; otherwise the first slide's thumbnail is used. A
								// missing "title" or "jump_url" throws, and the empty catch
								// means nothing is sent.
								String pic = API.fixUrl("/material/common/images/icon_link.png");
								if(slidepicurl!=null&&slidepicurl.length()>0){
									pic = slidepicurl.getJSONObject(0).getString("tburl");
								}
								DhNet net = new DhNet("http://api.forum.example/mv3_user_collect");
								net.addParam("title", item.getString("title"));
								net.addParam("pic", pic);
								net.addParam("url", item.getString("jump_url"));
								net.doPost(new NetTask(getActivity()) {
									@Override
									public void doInUI(Response response, Integer transfer) {
										if (response.isSuccess()) {
											Ioc.get(IDialog.class).showToastShort(
													getActivity(), "\u6536\u85cf\u6210\u529f");
										}
									}
								});
										
							} catch (Exception e) {
							} 
						}else  if(index == 1){
							// Reporting reuses a generic edit screen; extraParams carries a JSON
							// object whose value is the post's full jump URL, sent along with the
							// typed content.
							Intent it = new Intent(getActivity(), SimpleEditActivity.class);
							it.putExtra("url", "http://api.forum.example/mv3_index_userreport");
							it.putExtra("title", "\u4e3e\u62a5");
							it.putExtra("name","content");
							it.putExtra("hint", "\u8f93\u5165\u4e3e\u62a5\u5185\u5bb9");
							it.putExtra("minlines", 4);
							JSONObject jo = new JSONObject();
							try {
								jo.put("value", API.fixUrl(JSONUtil.getString((JSONObject)values, "jump_url")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							it.putExtra("extraParams", jo.toString());
							getActivity().startActivity(it);
						}
					}
				});
				actionsheet.show(getActivity());
			}
		});
		adapter.addField(new FieldMap("comment", R.id.comment_count) {
			@Override
			public Object fix(View itemV, Integer position, Object o, Object jo) {
				// Integer.parseInt throws on non-numeric text. A count of 3 shows "3"; zero or
				// less shows the fixed label instead of a number.
				int comment = Integer.parseInt(o.toString());
				String countText;
				if (comment > 0) {
					countText = comment + "";
				} else {
					countText = "\u8bc4\u8bba";
				}
				return countText;
			}
		});
		adapter.fromWhat("list");
		adapter.showProgressOnFrist(false);
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);

		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// Runs only for a successful page 1 while forum is still null, so later pages and
				// tab reloads leave the header alone.
				if (response.isSuccess()&&adapter.getPageNo()==1) {
					if(forum == null){
						JSONObject jo = response.jSON();
						try {
							// The header is shown before reading the forum block; if that read
							// throws, forum stays null and the next successful page 1 tries again.
							headV.setVisibility(View.VISIBLE);
							forum = jo.getJSONObject("forum");
							if (forum != null) {
								setTitle(forum.getString("name"));
								// A section marked notallowcreate = 1 loses its compose button.
								if(JSONUtil.getInt(forum, "notallowcreate", 0)==1){
									findViewById(R.id.navi_action).setVisibility(View.GONE);
								}
								// This local forum hides the field for the rest of the block.
								JSONObject forum = response.jSONFrom("forum");
								ViewUtil.bindView(headV.findViewById(R.id.head),JSONUtil.getString(forum, "icon"));	
								ViewUtil.bindView(headV.findViewById(R.id.title),JSONUtil.getString(forum, "name"));	
								ViewUtil.bindView(headV.findViewById(R.id.posts),JSONUtil.getString(forum, "posts"));
								// The follow button appears only for sections the user does not
								// follow yet.
								favV.setVisibility(JSONUtil.getInt(forum, "isfollow") == 1 ? View.GONE:View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		adapter.setOnInViewClickListener(R.id.viewbox, new BeanAdapter.InViewClickListener() {

			@Override
			public void OnClickListener(View parentV, View v,
					Integer position, Object values) {
				JumpUtil.jump(getActivity(), (JSONObject) values);
			}
		});

		adapter.setOnInViewClickListener(R.id.head,
				new BeanAdapter.InViewClickListener() {

					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, Object values) {
						  JSONObject jo = (JSONObject) values;
						  // Tapping the avatar opens the author's user_url rather than the post.
						  JumpUtil.jumpIn(getActivity(), JSONUtil.getString(jo, "user_url"));
					}
				});

		adapter.setOnInViewClickListener(R.id.commentbox,
				new BeanAdapter.InViewClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, final Object values) {
						UserPerference.checkLogin(getActivity(),
								new LoginActivity.LoginCallBack() {

									@Override
									public void onLoginSuccess() {
										// Remembered so onActivityResult can bump this row's
										// count; 4101 must match the case there.
										commentitem = (JSONObject) values;
										Intent it = new Intent(getActivity(),
												CommentPostWindow.class);
										it.putExtra("hint", "\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9...");
										it.putExtra(
												"contentid",
												JSONUtil.getString(commentitem,
														"id"));
										startActivityForResult(it, 4101);
										overridePendingTransition(
												R.anim.fade_in, R.anim.fade_out);
									}

									@Override
									public void onLoginFail() {
									}
								});
					}
				});
		adapter.setOnInViewClickListener(R.id.sharebox,
				new BeanAdapter.InViewClickListener() {
					@Override
					public void OnClickListener(View parentV, View v,
							Integer position, final Object values) {
						try {
							JSONObject item = (JSONObject)values;
							JSONArray slidepicurl = item.getJSONArray("slidepicurl");
							// The picture is chosen the same way as for collecting: the first
							// slide's thumbnail, else a default icon.
							String pic = API.fixUrl("/material/common/images/icon_link.png");
							if(slidepicurl!=null&&slidepicurl.length()>0){
								pic = slidepicurl.getJSONObject(0).getString("tburl");
							}
							SharePopWindow win = new SharePopWindow(getActivity(),item.getString("title"),item.getString("title"),pic,item.getString("jump_url"));
							win.hideRefresh();
							win.show(getActivity());
						} catch (Exception e) {
						} 
					
					}
				});
		listV.setAdapter(adapter);
		listV.autoRefresh();

		new NaviTab(filterLine)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tab's tag is the order value sent to the server; autoRefresh
						// reloads the list with it.
						String tag = (String) v.getTag();
						adapter.addParam("order", tag);
						listV.autoRefresh();
					}
				});

	}

	/**
	 * Called from the header's follow button through the click binding on favV; it asks for login,
	 * then posts the section id.
	 */
	public void onFav() {
		UserPerference.checkLogin(getActivity(),
				new LoginActivity.LoginCallBack() {

					@Override
					public void onLoginSuccess() {
						DhNet net = new DhNet("http://api.forum.example/mv3_bbs_follow");
						net.addParam("fid", fid);
						net.doPostInDialog(new NetTask(getActivity()) {
							@Override
							public void doInUI(Response response, Integer transfer) {
								if (response.isSuccess()) {
									// Hiding the button matches the header rule that followed
									// sections show none.
									favV.setVisibility(View.GONE);
									showToast("\u5173\u6ce8\u6210\u529f");
								}
							}
						});
					}

					@Override
					public void onLoginFail() {
					}
				});

	}

	/**
	 * Opened by a click on the category line; passes the section id and the server's section name
	 * to the detail page.
	 */
	public void toInfo() {
		Intent it = new Intent(getActivity(), DiscussInfoHomeActivity.class);
		it.putExtra("fid", fid);
		it.putExtra("name", JSONUtil.getString(forum, "name"));
		startActivity(it);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed comment counts; a cancelled window leaves the row as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 4101:
				// 评论
				try {
					// The stored row JSON is updated in place and redrawn, so a count of 2 shows 3
					// without fetching the list again.
					commentitem.put("comment", JSONUtil.getInt(commentitem, "comment") + 1);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

}
