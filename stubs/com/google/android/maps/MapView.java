/*
 * Adds an overlay list and a projection to BaseMapView's tile-less map, and its controller moves
 * that map at once.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's map view (XML: com.google.android.maps.MapView): no tiles; see
 * BaseMapView. It draws no zoom buttons.
 */
public class MapView extends BaseMapView {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomButtonsController zoomButtons;

	public static class LayoutParams extends BaseMapView.GeoLayoutParams {
		public static final int BOTTOM = 80;
		public static final int BOTTOM_CENTER = 81;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height, point.getLatitudeE6(), point.getLongitudeE6(), alignment);
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				return toPixelsE6(in.getLatitudeE6(), in.getLongitudeE6(), out);
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				int[] g = fromPixelsE6(x, y);
				return new GeoPoint(g[0], g[1]);
			}
		};
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	// The caller sets the zoom listener.
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtons == null)
			zoomButtons = new ZoomButtonsController(this);
		return zoomButtons;
	}

	@Override
	protected void drawOverlays(Canvas canvas) {
		// Only the non-shadow pass runs here; the SDK's MapView first draws each overlay with
		// shadow true.
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}
}
