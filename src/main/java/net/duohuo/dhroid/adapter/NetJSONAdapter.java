/*
 * Drives paged loading of JSON rows. refresh and showNext choose a page and whether a progress
 * dialog shows. load writes the paging parameters into the shared DhNet and starts a GET. The
 * NetTask callback swaps that page's rows into mVaules, updates pageNo and hasMore, and then calls
 * each registered LoadSuccessCallBack. loadId numbers the loads so that only the last one started
 * can change the rows. bindView fills each addField view with the row's value through FieldMap.fix
 * and ViewUtil.bindView, and wires the in-view clicks and the optional jump.
 */
package net.duohuo.dhroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON rows loaded page by page from dhnet (page number and size sent as Const.netadapter_page_no
 * and Const.netadapter_step), bound to the row layout through addField.
 */
public class NetJSONAdapter extends BeanAdapter<JSONObject> implements INetAdapter {
	/**
	 * Shared by every load. Parameters from addParam stay set for later pages, and each load
	 * overwrites the paging pair.
	 */
	public DhNet dhnet;
	private String api;
	private String fromWhat = Const.response_data;
	private DataBulider dataBulider;
	private List<LoadSuccessCallBack> loadSuccessCallBacks = new ArrayList<LoadSuccessCallBack>();
	/**
	 * Stays 0 until the first successful load. showNext reads 0 as nothing loaded yet.
	 */
	private int pageNo = 0;
	private int step = Const.netadapter_step_default;
	private boolean hasMore = true;
	private boolean single = false;
	private boolean showProgressOnFrist = true;
	/**
	 * Incremented by each load. The callback compares against it to drop answers from older loads.
	 */
	private int loadId;
	private Class<?> jumpClass;
	private String jumpExtra, jumpKey;

	public NetJSONAdapter(String api, Context context, int layoutId) {
		super(context, layoutId);
		this.api = api;
		dhnet = new DhNet(api);
	}

	public void addParam(String key, Object value) {
		dhnet.addParam(key, value);
	}

	/** The root key of the row array in the response. */
	public void fromWhat(String key) {
		this.fromWhat = key;
	}

	public void setDataBulider(DataBulider dataBulider) {
		this.dataBulider = dataBulider;
	}

	public void useCache(CachePolicy policy) {
		dhnet.useCache(policy);
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void showProgressOnFrist(boolean show) {
		this.showProgressOnFrist = show;
	}

	/** The list has one page only. */
	public void singleList() {
		this.single = true;
	}

	/** A row click starts the activity with the row's itemKey value as the extra extraName. */
	public void setJump(Class<?> activity, String extraName, String itemKey) {
		this.jumpClass = activity;
		this.jumpExtra = extraName;
		this.jumpKey = itemKey;
	}

	public void addAll(JSONArray rows) {
		addAll(toList(rows));
	}

	@Override
	public String getTag() {
		return api;
	}

	@Override
	public Boolean hasMore() {
		return hasMore;
	}

	@Override
	public void setOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
		if (!loadSuccessCallBacks.contains(loadSuccessCallBack)) {
			loadSuccessCallBacks.add(loadSuccessCallBack);
		}
	}

	@Override
	public void removeOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
		loadSuccessCallBacks.remove(loadSuccessCallBack);
	}

	@Override
	public void refresh() {
		// Page 1 replaces all rows once its answer arrives. The old rows stay visible until then.
		load(1, showProgressOnFrist);
	}

	public void refreshDialog() {
		load(1, true);
	}

	@Override
	public void showNext() {
		// Example: after page 2 has loaded, pageNo is 2, so this requests page 3 with no dialog.
		// With nothing loaded yet it requests page 1 and shows a dialog only when
		// showProgressOnFrist is set.
		load(pageNo + 1, pageNo == 0 && showProgressOnFrist);
	}

	@Override
	public void showNextInDialog() {
		load(pageNo + 1, true);
	}

	/** The row's "id" as text. */
	public String getTItemId(int position) {
		// A position past the end gives empty text instead of throwing.
		return position < mVaules.size() ? JSONUtil.getString(getTItem(position), "id") : "";
	}

	/** The row's numeric "id", else its position. */
	@Override
	public long getItemId(int position) {
		// Falls back to the position when "id" is missing or is not a number.
		return getTItem(position).optLong("id", position);
	}

	private void load(final int page, boolean showDialog) {
		// Captured per call, so the callback can tell whether a newer load has started since.
		final int id = ++loadId;
		dhnet.addParam(Const.netadapter_page_no, page);
		dhnet.addParam(Const.netadapter_step, step);
		dhnet.doGet(showDialog, new NetTask(mContext) {
			// Belongs to this one load. The first delivery sets it, and a later delivery of the
			// same load starts from the same index, so it replaces those rows rather than
			// appending.
			int start = -1;

			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only the latest load counts; a second delivery of it (cache, then network) replaces the first.
				if (id != loadId || !response.isSuccess()) {
					return;
				}
				pageNo = page;
				JSONArray rows = dataBulider != null ? dataBulider.onDate(response)
						: response.jSONArrayFrom(fromWhat);
				if (start < 0) {
					// Example: with 40 rows and page 3 requested, start is 40. A cached answer
					// fills rows from index 40, and the network answer then replaces them from 40
					// again. Page 1 starts at 0 and so replaces the whole list.
					start = page == 1 ? 0 : mVaules.size();
				}
				// The min guards against the list having shrunk below start, through clear or
				// remove, between two deliveries.
				mVaules.subList(Math.min(start, mVaules.size()), mVaules.size()).clear();
				List<JSONObject> list = toList(rows);
				// A page shorter than step ends paging. With step 20, a page of 20 rows keeps
				// hasMore true and a page of 19 sets it false. After singleList it is false after
				// every load.
				hasMore = !single && list.size() >= step;
				addAll(list);
				// Iterates a copy, so a callback may add or remove callbacks while the list is
				// being walked.
				for (LoadSuccessCallBack callBack : new ArrayList<LoadSuccessCallBack>(loadSuccessCallBacks)) {
					callBack.callBack(response);
				}
			}
		});
	}

	/**
	 * A null array or a non-object entry is skipped, so a missing root key gives an empty page.
	 */
	private static List<JSONObject> toList(JSONArray rows) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null) {
				list.add(row);
			}
		}
		return list;
	}

	@Override
	public void bindView(final View itemV, final int position, final JSONObject item) {
		ViewHolder holder = ViewHolder.getHolder(itemV);
		for (FieldMap field : fields) {
			// A JSON null and a missing key both reach fix as a Java null, never as
			// JSONObject.NULL.
			Object value = item == null || item.isNull(field.key) ? null : item.opt(field.key);
			ViewUtil.bindView(holder.getView(field.refId), field.fix(itemV, position, value, item), field.tag);
		}
		for (final Map.Entry<Integer, InViewClickListener> e : inViewClicks.entrySet()) {
			View v = holder.getView(e.getKey());
			// Ids that are missing from the row layout get no listener.
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						e.getValue().OnClickListener(itemV, clicked, position, item);
					}
				});
			}
		}
		if (jumpClass != null) {
			// Set again on every bind, so a recycled row view opens the row it currently shows.
			itemV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(mContext, jumpClass);
					it.putExtra(jumpExtra, JSONUtil.getString(item, jumpKey));
					mContext.startActivity(it);
				}
			});
		}
	}

	public interface DataBulider {
		JSONArray onDate(Response response);
	}
}
