/*
 * Keeps the rows in mVaules and maps each position to one row. getView reuses the recycled row
 * view it is given, or inflates the layout when there is none, and then hands the view, the index
 * and the row to the subclass's bindView. The fields list and the inViewClicks map are only stored
 * here, and a subclass such as NetJSONAdapter reads them in bindView. ViewHolder caches child
 * lookups on the row view's tag, so a recycled row searches each id only once.
 */
package net.duohuo.dhroid.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of beans shown with one row layout; getView inflates it and calls bindView.
 */
public abstract class BeanAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mVaules = new ArrayList<T>();
	private int mResource;
	/**
	 * Filled by addField in call order. This class never reads it.
	 */
	List<FieldMap> fields = new ArrayList<FieldMap>();
	/**
	 * Linked, so listeners keep registration order. A second listener for the same view id
	 * replaces the first.
	 */
	Map<Integer, InViewClickListener> inViewClicks = new LinkedHashMap<Integer, InViewClickListener>();

	public BeanAdapter(Context context, int layoutId) {
		this.mContext = context;
		this.mResource = layoutId;
	}

	@Override
	public int getCount() {
		return mVaules.size();
	}

	@Override
	public Object getItem(int position) {
		return mVaules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public T getTItem(int position) {
		return mVaules.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent for its layout params but not attached (false), because
			// the list view adds the row itself.
			convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
		}
		// Runs on every call, reused views included, so bindView must set every child it touches
		// and not only the ones that changed.
		bindView(convertView, position, getTItem(position));
		return convertView;
	}

	public abstract void bindView(View itemV, int position, T item);

	public void add(T item) {
		mVaules.add(item);
	}

	public void addAll(List<T> list) {
		mVaules.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		mVaules.clear();
		notifyDataSetChanged();
	}

	public void remove(int position) {
		mVaules.remove(position);
		notifyDataSetChanged();
	}

	public void addField(String key, int refId) {
		fields.add(new FieldMap(key, refId));
	}

	public void addField(String key, int refId, String tag) {
		fields.add(new FieldMap(key, refId, tag));
	}

	public void addField(FieldMap fieldMap) {
		fields.add(fieldMap);
	}

	/** The listener gets the row view, the clicked child, the row index and the row. */
	public void setOnInViewClickListener(int viewId, InViewClickListener listener) {
		inViewClicks.put(viewId, listener);
	}

	public interface InViewClickListener {
		void OnClickListener(View parentV, View v, Integer position, Object values);
	}

	/** Child views of a row, looked up once; kept as the row view's tag. */
	public static class ViewHolder {
		private View root;
		private SparseArray<View> views = new SparseArray<View>();

		public static ViewHolder getHolder(View itemV) {
			// A tag of any other type is overwritten by the new holder.
			if (itemV.getTag() instanceof ViewHolder) {
				return (ViewHolder) itemV.getTag();
			}
			ViewHolder holder = new ViewHolder();
			holder.root = itemV;
			itemV.setTag(holder);
			return holder;
		}

		public View getView(int id) {
			View v = views.get(id);
			// A child that findViewById does not find is stored as null, and null reads the same
			// as absent, so it is searched again on every call.
			if (v == null) {
				v = root.findViewById(id);
				views.put(id, v);
			}
			return v;
		}
	}
}
