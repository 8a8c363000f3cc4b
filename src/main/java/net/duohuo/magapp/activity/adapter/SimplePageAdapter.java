/*
 * Pager adapter whose pages come from one of three sources, chosen by the constructor: a
 * ViewCreater callback, a ready View array, or a list of NetJSONAdapters, each shown in its own
 * inflated ListView. Pages are built lazily in instantiateItem and cached in tabs. A page that
 * destroyItem removes is re-added later as the same view, not rebuilt.
 */
package net.duohuo.magapp.activity.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.forums.haianw.R;

public class SimplePageAdapter extends PagerAdapter {

	Context mContext;
	List<NetJSONAdapter> adapters;
	View[] tabs;
	LayoutInflater inflater;
	ViewCreater viewCreater;
	
	
	/**
	 * getCount sizes the page cache once in the constructor. createViewAt runs at most once per
	 * position, because its result is cached.
	 */
	public interface ViewCreater{
		public View createViewAt(int i) ;
		public int getCount();
	}
	
	public SimplePageAdapter(Context context,ViewCreater viewCreater) {
		tabs = new View[viewCreater.getCount()];
		mContext = context;
		this.viewCreater = viewCreater;
	}
	public SimplePageAdapter(Context context , View[] tabs) {
		mContext = context;
		this.tabs = tabs;
	}
	/**
	 * Returns null for a position that has not been instantiated yet, unless the array was passed
	 * in.
	 */
	public View getView(int position){
		return tabs[position];
	}

	public SimplePageAdapter(Context context, List<NetJSONAdapter> adapters) {
		tabs = new View[adapters.size()];
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.adapters = adapters;
	}


	@Override
	public int getCount() {
		// A ViewCreater takes precedence over the other sources for the page count.
		if(viewCreater !=null){
			return viewCreater.getCount();
		}
		return adapters != null ? adapters.size() : tabs.length;
	}


	@Override
	public View instantiateItem(ViewGroup container, int position) {
		View v;
		// A cached page is reused, so its scroll position and loaded data survive leaving and
		// returning to it.
		if (tabs[position] != null) {
			v = tabs[position];
		} else {
			if(viewCreater!=null){
				v  = viewCreater.createViewAt(position) ;
				tabs[position] =v;
			}else{
				v = inflater.inflate(R.layout.g_single_listview, null);
				NetJSONAdapter adapter = adapters.get(position);
				((ListView)v).setAdapter(adapter);
				// Refreshes only an empty adapter, so a list that has already loaded is not
				// reloaded.
				if (adapter.getCount() == 0) {
					adapter.refresh();
				}
				tabs[position] = v;
			}
		}
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
