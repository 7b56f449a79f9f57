// Stand-in for the Baidu map SDK's BaiduMap: keeps its markers, centre and zoom (no rendering);
// getMarkers, getTarget, getZoom and performMarkerClick let a test read and tap the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target;
	private float zoom;
	private OnMarkerClickListener markerClickListener;

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) target = update.target;
		if (update.zoom != null) zoom = update.zoom;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void clear() {
		markers.clear();
	}

	/**
	 * The SDK's addOverlay takes any OverlayOptions and returns Overlay; here, markers only.
	 */
	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}

	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
