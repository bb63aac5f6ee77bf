package com.amap.mapapi.map;

import android.app.Activity;

/**
 * Stand-in for the second map SDK's activity base: a plain Activity.
 */
public class MapActivity extends Activity {
}
