/*
 * Hands the base view's frame and tap hooks to its overlays: drawing goes over a copy of the list
 * with shadow always false, and a tap tries overlays last to first until one accepts.
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.amap.mapapi.core.GeoPoint;
import com.google.android.maps.BaseMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the second map SDK's map view (XML: com.amap.mapapi.map.MapView): no tiles; it
 * shares its centre, zoom, projection, layout and panning with the other map stand-in
 * (com.google.android.maps.BaseMapView).
 */
public class MapView extends BaseMapView {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final ZoomButtonsController zoomButtons = new ZoomButtonsController();

	public static class LayoutParams extends BaseMapView.GeoLayoutParams {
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

	public ZoomButtonsController getZoomButtonsController() {
		return zoomButtons;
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

	// Opened to this package's controller.
	@Override
	protected void setCenterE6(int latE6, int lonE6) {
		super.setCenterE6(latE6, lonE6);
	}

	@Override
	protected boolean setZoomLevel(int z) {
		return super.setZoomLevel(z);
	}

	@Override
	protected void drawOverlays(Canvas canvas) {
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	@Override
	protected void tapOverlays(int latE6, int lonE6) {
		GeoPoint p = new GeoPoint(latE6, lonE6);
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(p, this))
				return;
	}
}
