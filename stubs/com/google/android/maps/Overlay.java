package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the map SDK's overlay: MapView draws it under its child views.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
