/*
 * Shows the friends' activity feed for the user named by the "userid" extra. When that id matches
 * the logged-in user, it opens MyShowListActivity instead and finishes. Otherwise it builds an
 * InfoListAdapter that reads cache both before and after the network, triggers an automatic
 * refresh and hands row clicks to JumpUtil. Activity results are passed on to the adapter when one
 * exists.
 */
package net.duohuo.magapp.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.information.adapter.InfoListAdapter;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

public class UserDtActivity extends MagBaseActivity {

	@InjectView(id = R.id.listview)
	MagListView listV;

	InfoListAdapter adapter;

	@InjectExtra(name = "userid")
	String userid;
	

	@Inject
	UserPerference perference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_list_view);
		// The isEmpty check keeps a missing uid from matching. A null userid makes equals return
		// false, so the feed branch runs.
		if (!TextUtils.isEmpty(perference.uid) && perference.uid.equals(userid)) {
			Intent it = new Intent(getActivity(), MyShowListActivity.class);
			startActivity(it);
			finish();
		
		} else {
			setTitle("好友动态");
			listV.setEmptyView(findViewById(R.id.listview_empty));
			ViewUtil.bindView(findViewById(R.id.list_empty_text), "暂无好友动态");
			adapter = new InfoListAdapter(
					"http://a.forum.example/mv3_user_attentiondnamic", getActivity());
			listV.setDivider(null);
			// With this policy, cached data is used before the network request and again after it.
			adapter.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
			adapter.showProgressOnFrist(false);
			listV.setAdapter(adapter);
			listV.autoRefresh();
			JumpUtil.jumpAdapter(getActivity(),listV,adapter);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// adapter stays null when the redirect branch ran, hence the check.
		if (adapter != null) {
			adapter.onActivityResult(requestCode, resultCode, data);
		}
	}

}
