/*
 * Each tap first removes any open popup, then tests markers last to first against the tap's pixel
 * offset; the first hit gets a bottom-centred popup at the marker's top, built by getPopupView
 * using the mapView that onTap stores.
 */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;

import java.util.List;

/**
 * Stand-in for the second map SDK's POI layer: draws the marker at each item (bottom centre on the
 * point); tapping a marker shows getPopupView(item) above it on the map, tapping elsewhere closes it.
 */
public class PoiOverlay extends Overlay {
	private final Drawable marker;
	private final List<PoiItem> items;
	private MapView mapView;
	private View popup;

	public PoiOverlay(Drawable defaultMarker, List<PoiItem> items) {
		marker = defaultMarker;
		this.items = items;
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (PoiItem item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint g, MapView mapView) {
		this.mapView = mapView;
		Projection projection = mapView.getProjection();
		Point t = projection.toPixels(g, null);
		if (popup != null)
			mapView.removeView(popup);
		popup = null;
		for (int i = items.size() - 1; i >= 0; i--) {
			PoiItem item = items.get(i);
			Point p = projection.toPixels(item.getPoint(), null);
			if (marker.getBounds().contains(t.x - p.x, t.y - p.y)) {
				popup = getPopupView(item);
				MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 81);
				lp.y = marker.getBounds().top;
				mapView.addView(popup, lp);
				return true;
			}
		}
		return false;
	}

	protected View getPopupView(PoiItem item) {
		TextView v = new TextView(mapView.getContext());
		v.setText(item.getSnippet() == null ? item.getTitle() : item.getTitle() + "\n" + item.getSnippet());
		v.setTextColor(0xff000000);
		v.setBackgroundColor(0xffffffff);
		v.setPadding(8, 4, 8, 4);
		return v;
	}
}
