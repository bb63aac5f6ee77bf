package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the map SDK's projection between points and the map view's pixels.
 */
public interface Projection {
	public Point toPixels(GeoPoint in, Point out);

	public GeoPoint fromPixels(int x, int y);
}
