package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the map SDK's activity base: a plain Activity.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
