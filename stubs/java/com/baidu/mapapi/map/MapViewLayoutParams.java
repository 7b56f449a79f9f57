// Stand-in for the Baidu map SDK's MapViewLayoutParams: where a view sits on a MapView.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends FrameLayout.LayoutParams {

	public enum ELayoutMode {
		/**
		 * Only mapMode exists here; the Baidu SDK's ELayoutMode also has absoluteMode.
		 */
		mapMode
	}

	public final ELayoutMode layoutMode;
	public final LatLng position;
	public final int yOffset;

	MapViewLayoutParams(Builder builder) {
		super(WRAP_CONTENT, WRAP_CONTENT);
		layoutMode = builder.layoutMode;
		position = builder.position;
		yOffset = builder.yOffset;
	}

	public static class Builder {
		private ELayoutMode layoutMode;
		private LatLng position;
		private int yOffset;

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}
