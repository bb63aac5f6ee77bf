package com.amap.mapapi.map;

/**
 * Stand-in for the second map SDK's zoom buttons: the stand-in map shows none; the controller
 * reports each change of its map's zoom level (zoomIn, zoomOut, setZoom) to the listener.
 */
public class ZoomButtonsController {
	private OnZoomListener listener;

	public interface OnZoomListener {
		public void onVisibilityChanged(boolean visible);

		public void onZoom(boolean zoomIn);
	}

	public void setOnZoomListener(OnZoomListener listener) {
		this.listener = listener;
	}

	void zoomed(boolean zoomIn) {
		if (listener != null)
			listener.onZoom(zoomIn);
	}
}
