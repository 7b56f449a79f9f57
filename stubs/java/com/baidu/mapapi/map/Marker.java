// Stand-in for the Baidu map SDK's Marker: a marker added to a BaiduMap, with its icon, point and title.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final BitmapDescriptor icon;
	private final LatLng position;
	private final String title;

	Marker(MarkerOptions options) {
		this.icon = options.icon;
		this.position = options.position;
		this.title = options.title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
