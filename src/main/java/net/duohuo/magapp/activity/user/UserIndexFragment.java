package net.duohuo.magapp.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Me" tab. It holds fixed links to user screens, badges for unread chat and system messages,
 * and extra links built from the cached index config.
 */
public class UserIndexFragment extends MagBaseFragment {

	@InjectView(id = R.id.share)
	TextView shareV;
	@Inject
	EventBus bus;
	@InjectView(id = R.id.dotunreadmsg)
	TextView dotunreadmsgV;
	@InjectView(id = R.id.nounreadmsg)
	TextView nounreadmsgV;
	@InjectView(id = R.id.sysmsgcount)
	TextView dotusysmsgV;
	@InjectView(id = R.id.nousysnreadmsg)
	TextView nosysmsgV;
	@InjectView(id = R.id.head)
	ImageView headV;

	@Inject
	CacheManager cacheManager;

	@Inject
	UserPerference perference;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_index, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_me_title));
		shareV.setText("我的" + getResources().getString(R.string.tab_show_title));
		findViewById(R.id.navi_back).setVisibility(View.GONE);
		jump(R.id.userhome, InfoSettingActivity.class);
		jump(R.id.linediscuss, MyDiscussListActivity.class);
		jump(R.id.myshare, MyShowListActivity.class);
		jump(R.id.lineusernear, NearUserActivity.class);
		jump(R.id.friends, UserFriendListActivity.class);
		jump(R.id.chat, ChatListActivity.class);
		jump(R.id.friendshare, UserDtActivity.class);
		jump(R.id.vistline, UserVisitListActivity.class);
		jump(R.id.sysmsg,UserSysMsgListAcitivity.class);
		// The listener is keyed by the simple class name so onDestroy can remove the same one.
		// Each "new_msg" event re-renders the unread badges.
		bus.registerListener("new_msg", getClass().getSimpleName(),
				new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						bindUnreadMsgCountTotal();
						return super.doInUI(event);
					}
				});
		bindInfo();
		try {
			ViewGroup linkL = (ViewGroup) findViewById(R.id.morelink);
			// The config comes from cache only. If nothing is cached, or the JSON or a key is bad,
			// the exception is caught and no further links are added.
			String result = cacheManager.get(
					"http://app.example/mv3_index_config", null);
			JSONObject json = new JSONObject(result);

			JSONArray configArray = json.getJSONArray("user_more");
			if (configArray != null && configArray.length()>0) {
				linkL.setVisibility(View.VISIBLE);
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				// A 1px line goes above the first link and another below the last. The last item's
				// own separator is hidden so the bottom line is not doubled.
				View v1 = new View(getActivity());
				v1.setBackgroundResource(R.color.list_line);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				linkL.addView(v1, params);
				for (int i = 0; i < configArray.length(); i++) {
					JSONObject item = configArray.getJSONObject(i);
					ViewGroup v = (ViewGroup) inflater.inflate(
							R.layout.user_index_more_item, null);
					linkL.addView(v);
					// The item layout's first child is the clickable box, holding the icon (child
					// 0) and the name (child 1). The second child is the item's separator.
					ViewGroup box = (ViewGroup) v.getChildAt(0);
					// The item JSON rides on the tag so onLinkClick can hand it to JumpUtil.jump.
					box.setTag(item);
					box.setOnClickListener(onLinkClick);
					ViewUtil.bindView(box.getChildAt(0), item.getString("icon"));
					ViewUtil.bindView(box.getChildAt(1), item.getString("name"));
					if (i == configArray.length() - 1) {
						v.getChildAt(1).setVisibility(View.GONE);
					}
				}
				View v2 = new View(getActivity());
				v2.setBackgroundResource(R.color.list_line);
				linkL.addView(v2, params);
			}else{
				linkL.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	View.OnClickListener onLinkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject link = (JSONObject) v.getTag();
			JumpUtil.jump(UserIndexFragment.this.getActivity(), link);
		}
	};

	/**
	 * Each counter shows either its count badge or its "none" view, never both. Counts above 9
	 * read "9+", so 12 shows "9+" and 5 shows "5".
	 */
	public void bindUnreadMsgCountTotal() {
		int unreadMsgCountTotal = EMChatManager.getInstance()
				.getUnreadMsgsCount();
		dotunreadmsgV.setVisibility(unreadMsgCountTotal > 0 ? View.VISIBLE
				: View.GONE);
		nounreadmsgV.setVisibility(unreadMsgCountTotal > 0 ? View.GONE
				: View.VISIBLE);
		if (unreadMsgCountTotal > 9) {
			dotunreadmsgV.setText("9+");
		} else {
			dotunreadmsgV.setText(unreadMsgCountTotal + "");
		}

		dotusysmsgV.setVisibility(perference.msgcount > 0 ? View.VISIBLE
				: View.GONE);
		nosysmsgV.setVisibility(perference.msgcount > 0 ? View.GONE
				: View.VISIBLE);
		if (perference.msgcount > 9) {
			dotusysmsgV.setText("9+");
		} else {
			dotusysmsgV.setText(perference.msgcount + "");
		}
	}

	/**
	 * Binds name, level and credits from the server. Unlike bindInfo, it does not check login or
	 * resumed state first.
	 */
	public void refreshInfo() {
		DhNet net = new DhNet("http://app.example/mv3_user_detail");
		net.doGet(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject user = response.jSONFrom("data");
				ViewUtil.bindView(findViewById(R.id.name),
						JSONUtil.getString(user, "name"));
				ViewUtil.bindView(findViewById(R.id.level),
						JSONUtil.getString(user, "grouptitle"));
				ViewUtil.bindView(findViewById(R.id.money),
						JSONUtil.getString(user, "credits"));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both rebind on every resume, so counts and profile edits made on other screens appear
		// when returning.
		bindUnreadMsgCountTotal();
		bindInfo();
	}

	public void bindInfo() {
		// isResumed() is still false during onActivityCreated, so that call binds nothing and the
		// onResume call fills these views.
		if (UserPerference.checkLogin(null, null) && isResumed()) {
			ViewUtil.bindView(findViewById(R.id.level), perference.grouptitle);
			ViewUtil.bindView(headV, perference.faceurl, VF.op_write);
			ViewUtil.bindView(findViewById(R.id.name), perference.nickname);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregisterListener("new_msg", getClass().getSimpleName());
	}

	/**
	 * Wires the view with this id to open clazz without extras. The id must exist in this layout.
	 */
	private void jump(int id, final Class clazz) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(), clazz);
				startActivity(it);
			}
		});
	}

}
