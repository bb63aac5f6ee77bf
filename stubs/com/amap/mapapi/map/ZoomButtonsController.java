package com.amap.mapapi.map;

/**
 * Stand-in for the second map SDK's zoom buttons: the stand-in map shows none, so the listener is
 * never called.
 */
public class ZoomButtonsController {
	public interface OnZoomListener {
		public void onVisibilityChanged(boolean visible);

		public void onZoom(boolean zoomIn);
	}

	public void setOnZoomListener(OnZoomListener listener) {
	}
}
