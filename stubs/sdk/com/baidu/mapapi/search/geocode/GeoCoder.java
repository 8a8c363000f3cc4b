// Stand-in for Baidu's geocoding server: nearest places from a small built-in list.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A reverse geocode answers on the main thread with the places within 5 km, nearest first. */
public class GeoCoder {
	private static final String[][] PLACES = {
			{ "海安人民广场", "海安县长江中路", "32.5352", "120.4625" },
			{ "海安县人民医院", "海安县中坝南路", "32.5318", "120.4590" },
			{ "海安汽车客运站", "海安县宁海南路", "32.5261", "120.4676" },
			{ "海安火车站", "海安县迎宾路", "32.5439", "120.4812" },
			{ "七星湖公园", "海安县七星湖路", "32.5405", "120.4531" },
			{ "海安县图书馆", "海安县文化路", "32.5377", "120.4648" },
			{ "海安中大街", "海安县中大街", "32.5330", "120.4602" },
			{ "海安高级中学", "海安县宁海北路", "32.5468", "120.4689" },
			{ "海安体育馆", "海安县黄海大道", "32.5294", "120.4738" },
			{ "海安县政府", "海安县长江中路", "32.5367", "120.4571" } };
	private static final double RADIUS_M = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		final LatLng at = option.location;
		if (at == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			for (String[] p : PLACES) {
				PoiInfo info = new PoiInfo();
				info.name = p[0];
				info.address = p[1];
				info.location = new LatLng(Double.parseDouble(p[2]), Double.parseDouble(p[3]));
				if (distance(at, info.location) <= RADIUS_M) {
					result.poiList.add(info);
				}
			}
			Collections.sort(result.poiList, new Comparator<PoiInfo>() {
				@Override
				public int compare(PoiInfo a, PoiInfo b) {
					return Double.compare(distance(at, a.location), distance(at, b.location));
				}
			});
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}

	/**
	 * A helper the Baidu GeoCoder does not have: great-circle (haversine) distance in metres on a
	 * sphere of radius 6371 km.
	 */
	static double distance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
