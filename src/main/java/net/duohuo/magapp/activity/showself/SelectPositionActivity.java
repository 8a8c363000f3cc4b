/*
 * Lets the user pick a location and hands it back to the calling screen through setResult.
 * onCreate creates LocationAdapter and calls refresh. refresh asks LocationCmp for the current
 * position, stores it in mylocation, shows the city in the header, and then starts a reverse
 * geocode. That result fills the list with nearby points of interest and reveals the header. There
 * are three exits: the header's "hidden" view returns type 0 with no place; the city line returns
 * type 1 with the city and coordinates; a list row returns type 1 with the place's name, address
 * and coordinates. onDestroy releases the adapter's GeoCoder.
 */
package net.duohuo.magapp.activity.showself;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.uikit.util.LocationCmp;

import org.json.JSONArray;

public class SelectPositionActivity extends MagBaseActivity {
	@InjectView(layout = R.layout.show_selectposition_head)
	View headV;
	@InjectView(id = R.id.hidden, inView = "headV", click = "onSelect")
	View hiddenV;
	@InjectView(id = R.id.city, inView = "headV")
	TextView cityV;

	@InjectView(id = R.id.cityline, inView = "headV", click = "onCitySelect")
	View citylineV;
	@InjectView(id = R.id.listview, itemClick = "onChoice")
	ListView listV;

	@Inject
	LocationCmp locationCmp;

	BDLocation mylocation;

	LocationAdapter adapter;
	JSONArray array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_selectposition_activity);
		setTitle("选择地理位置");
		// The header is added before setAdapter, which older ListView versions require for header
		// views.
		listV.addHeaderView(headV);
		listV.setDivider(null);
		// The header stays invisible until a reverse geocode succeeds, so its city and "hidden"
		// choices cannot be tapped before mylocation is known.
		headV.setVisibility(View.INVISIBLE);
		adapter = new LocationAdapter(getActivity());
		adapter.refresh();
		listV.setAdapter(adapter);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count the header, so the header count is subtracted: with one
				// header, position 3 maps to point index 2, and position 0 (the header itself) is
				// ignored.
				if (position - listV.getHeaderViewsCount() >= 0) {
					PoiInfo info = adapter.getTItem(position
							- listV.getHeaderViewsCount());

					Intent intent = new Intent();
					intent.putExtra("type", 1);
					intent.putExtra("name", info.name);
					intent.putExtra("address", info.address);
					intent.putExtra("lat", info.location.latitude);
					intent.putExtra("lng", info.location.longitude);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		adapter.destroy();
		super.onDestroy();
	}

	public void onSelect(View view) {
		Intent intent = new Intent();
		intent.putExtra("type", 0);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onCitySelect(View view) {
		Intent intent = new Intent();
		intent.putExtra("type", 1);
		// mylocation is set in onReceiveLocation before the header can become visible, so it is
		// filled by the time this click can arrive.
		intent.putExtra("name", mylocation.getCity());
		intent.putExtra("lat", mylocation.getLatitude());
		intent.putExtra("lng", mylocation.getLongitude());
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	/**
	 * Serves as both the list adapter and the geocode listener, and implements INetAdapter so it
	 * can be driven like a network list. It loads in a single shot: hasMore is always false, and
	 * showNext and showNextInDialog do nothing.
	 */
	class LocationAdapter extends BeanAdapter<PoiInfo> implements
			INetAdapter, OnGetGeoCoderResultListener {

		LoadSuccessCallBack loadSuccessCallBack;
		GeoCoder mSearch = null;

		public LocationAdapter(Context context) {
			super(context, R.layout.show_selectposition_item);
			// The GeoCoder is created once per adapter and delivers its results to this adapter;
			// destroy must be called from the activity's onDestroy to release it.
			mSearch = GeoCoder.newInstance();
			mSearch.setOnGetGeoCodeResultListener(this);
		}

		public void destroy() {
			mSearch.destroy();
		}

		@Override
		public void bindView(View itemV, int position, PoiInfo info) {
			ViewHolder holder = ViewHolder.getHolder(itemV);
			TextView nameV = (TextView) holder.getView(R.id.name);
			TextView addressV = (TextView) holder.getView(R.id.address);
			nameV.setText(info.name);
			addressV.setText(info.address);
		}

		@Override
		public String getTag() {
			return "";
		}

		@Override
		public void refresh() {
			locationCmp.getLocation(new BDLocationListener() {
				@Override
				public void onReceivePoi(BDLocation arg0) {
				}

				@Override
				public void onReceiveLocation(BDLocation location) {
					mylocation = location;
					// An empty city hides the whole city line, so the user is never offered a
					// choice with no name.
					if (!TextUtils.isEmpty(location.getCity())) {
						cityV.setText(location.getCity());
					} else {
						citylineV.setVisibility(View.GONE);
					}
					LatLng ptCenter = new LatLng(location.getLatitude(),
							location.getLongitude());
					// The reverse geocode is asynchronous, and its answer arrives in
					// onGetReverseGeoCodeResult through the listener registered in the
					// constructor.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ptCenter));
				}
			});
			// The dialog is shown right after the location request and is closed first thing in
			// onGetReverseGeoCodeResult, including when that result is an error.
			showProgressDialog("加载中");
		}

		@Override
		public void setOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
			this.loadSuccessCallBack = loadSuccessCallBack;
		}

		@Override
		public void removeOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack) {
			// Clears the stored callback whatever argument is passed, since only one callback is
			// kept.
			this.loadSuccessCallBack = null;
		}

		@Override
		public Boolean hasMore() {

			return false;
		}

		@Override
		public void showNext() {
		}

		@Override
		public void showNextInDialog() {
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult arg0) {
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			hidenProgressDialog();
			// On a null result or an error code, the list keeps its current contents and the
			// header stays hidden.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
			// Clearing before addAll means that a repeated refresh replaces the nearby points
			// instead of adding duplicates.
			clear();
			addAll(result.getPoiList());
			headV.setVisibility(View.VISIBLE);
			// The load-success callback, when one is set, gets a synthetic success response,
			// since no network request is involved.
			if (loadSuccessCallBack != null) {
				loadSuccessCallBack.callBack(new Response("{success:true}"));
			}
		}

	}
}
