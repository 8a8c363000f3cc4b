/*
 * Shows a list whose NetJSONAdapter loads rows from API.House.flaglist into the house_list_item
 * layout. onActivityCreated builds the adapter, binds its fields, attaches it to the list and
 * starts the first load; refresh repeats that load. JumpUtil.jumpAdapter wires row taps to each
 * row's JSON.
 */
package net.duohuo.magapp.activity.house;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;

/**
 * The house tab: the rows of mv3_house_home (picurl, title, note); a tap opens the row's link. The
 * flag tells whether the back button shows (false inside the tab bar).
 */
public class HouseIndexFragment extends MagBaseFragment {

	@InjectView(id = R.id.listview)
	MagListView listV;
	NetJSONAdapter adapter;
	/**
	 * Defaults to false, so an instance made through the no-argument constructor, as when the
	 * system recreates the fragment, hides the back button.
	 */
	boolean showBack = false;

	public HouseIndexFragment() {
	}

	public HouseIndexFragment(boolean showBack) {
		this.showBack = showBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.g_list_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.tab_house_title));
		View backV = findViewById(R.id.navi_back);
		// The layout may have no navi_back view, hence the null check.
		if (backV != null) {
			backV.setVisibility(showBack ? View.VISIBLE : View.GONE);
			backV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
		adapter = new NetJSONAdapter(API.House.flaglist, getActivity(), R.layout.house_list_item);
		// VF.op_write is the display option for the picture.
		adapter.addField("picurl", R.id.pic, VF.op_write);
		adapter.addField("title", R.id.title);
		adapter.addField("note", R.id.des);
		adapter.fromWhat("list");
		adapter.showProgressOnFrist(false);
		listV.setEmptyView(findViewById(R.id.listview_empty));
		listV.setAdapter(adapter);
		// Starts the first load at once.
		listV.autoRefresh();
		// A tap passes the tapped row's JSON to JumpUtil.jump, which opens its jump_url.
		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
	}

	@Override
	public void refresh() {
		listV.autoRefresh();
	}
}
