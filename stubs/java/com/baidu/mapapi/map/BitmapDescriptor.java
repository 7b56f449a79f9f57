// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, kept as its resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
