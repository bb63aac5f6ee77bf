package com.google.android.maps;

import android.content.Context;

/**
 * Stand-in for the map SDK's my-location layer: it has no fix of its own (the app publishes its
 * position through its location service), so it never draws and never runs the first-fix task.
 */
public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}

	public GeoPoint getMyLocation() {
		return null;
	}

	public boolean runOnFirstFix(Runnable runnable) {
		return false;
	}
}
