/*
 * Wraps a NetJSONAdapter in a bottom swing-in animation adapter. Each INetAdapter method it
 * overrides (tag, paging, refresh, load callbacks) is forwarded to the wrapped adapter, so paging
 * code can work through the animated wrapper.
 */
package net.duohuo.magapp.activity.adapter;

import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;

public class MySwingBottomAdapter extends SwingBottomInAnimationAdapter implements INetAdapter {
	
	NetJSONAdapter adapter;
	
	/**
	 * The argument must be a NetJSONAdapter; any other BaseAdapter makes the cast throw
	 * ClassCastException.
	 */
	public MySwingBottomAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
		adapter = (NetJSONAdapter) baseAdapter;
	}

	/**
	 * Gives callers the unwrapped adapter for calls that INetAdapter does not cover.
	 */
	public NetJSONAdapter getAdapter(){
		return adapter;
	}

	@Override
	public String getTag() {
		return adapter.getTag();
	}

	@Override
	public Boolean hasMore() {
		return adapter.hasMore();
	}

	@Override
	public void refresh() {
		adapter.refresh();
	}

	@Override
	public void removeOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
		adapter.removeOnLoadSuccess(loadSuccessCallBack);
	}

	@Override
	public void setOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
		adapter.setOnLoadSuccess(loadSuccessCallBack);
	}

	@Override
	public void showNext() {
		adapter.showNext();
	}

	@Override
	public void showNextInDialog() {
		adapter.showNextInDialog();
	}

}
