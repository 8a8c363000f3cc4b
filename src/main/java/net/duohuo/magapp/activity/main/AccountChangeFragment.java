/*
 * Lists saved accounts through a BeanAdapter built in onActivityCreated. loadUsers feeds that
 * adapter and may be called earlier, because it keeps the list in users for onActivityCreated to
 * apply. A row counts as current when a token is stored and its userid equals the stored uid.
 * Switching logs in through UserLoginApi with the stored name and password. Closing the switcher
 * always goes through onBack, which asks IndexTabActivity to hide it.
 */
package net.duohuo.magapp.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.net.UserLoginApi;
import net.duohuo.magapp.perference.UserPerference;

/**
 * Account switcher shown in the left drawer in place of the menu. It lists the accounts saved on
 * this device; a tap logs in as that account with its stored password, "添加账号" opens the login.
 */
public class AccountChangeFragment extends MagBaseFragment {

	@InjectView(id = R.id.account_list, itemClick = "onSwitch")
	ListView listV;
	@InjectView(id = R.id.account_add, click = "onAdd")
	View addV;
	@InjectView(id = R.id.account_back, click = "onBack")
	View backV;
	@Inject
	UserPerference perference;

	/**
	 * The last list passed to loadUsers, kept so onActivityCreated can apply it once the adapter
	 * exists.
	 */
	List<MagUser> users;
	BeanAdapter<MagUser> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_change_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new BeanAdapter<MagUser>(getActivity(), R.layout.account_change_item) {
			@Override
			public void bindView(View itemV, int position, MagUser user) {
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ViewUtil.bindView(holder.getView(R.id.head), user.getFaceurl(), VF.op_headround);
				// The current account gets a suffix after its nickname.
				ViewUtil.bindView(holder.getView(R.id.name), user.getNickname() + (isCurrent(user) ? "(当前)" : ""));
			}
		};
		listV.setAdapter(adapter);
		loadUsers(users);
	}

	/** May be called before the view exists (right after the drawer swap) and with null. */
	public void loadUsers(List<MagUser> users) {
		this.users = users;
		// Before onActivityCreated the adapter is null, so only the field is stored; afterwards
		// the rows are replaced, and null leaves the list empty.
		if (adapter != null) {
			adapter.clear();
			if (users != null) {
				adapter.addAll(users);
			}
		}
	}

	boolean isCurrent(MagUser user) {
		// Without a token nobody counts as logged in, so no row is marked current even if uid
		// still matches.
		return !TextUtils.isEmpty(perference.token) && perference.uid.equals(user.getUserid());
	}

	public void onSwitch(AdapterView<?> parent, View view, int position, long id) {
		// Header rows shift list positions, so they are subtracted to get the adapter index.
		MagUser user = adapter.getTItem(position - listV.getHeaderViewsCount());
		// Tapping the current account just closes the switcher without logging in again.
		if (isCurrent(user)) {
			onBack();
			return;
		}
		// Logs in with the account name when one is stored, else with the nickname. The switcher
		// closes only when the login reports success, so a failed login leaves it open.
		String name = TextUtils.isEmpty(user.getAccount()) ? user.getNickname() : user.getAccount();
		new UserLoginApi(getActivity()).login(name, user.getPswd(), new UserLoginApi.LoginScuuessCallBack() {
			@Override
			public void onSuccess() {
				onBack();
			}
		});
	}

	public void onAdd() {
		startActivity(new Intent(getActivity(), LoginActivity.class));
		// The switcher closes at once, so the drawer shows the menu when the user comes back from
		// login.
		onBack();
	}

	public void onBack() {
		// Under any activity other than IndexTabActivity, onBack does nothing.
		if (getActivity() instanceof IndexTabActivity) {
			((IndexTabActivity) getActivity()).hideAccountChange();
		}
	}
}
