package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the location SDK and the phone's GPS. start() delivers a fix on the main thread,
 * then again every scan span of the current option until stop(). The position comes from the
 * system property "location.position" = "lat,lon[,altitude[,address]]" (default
 * "23.1291,113.2644,10,广东省广州市越秀区中山四路") as a GPS fix (61); "none" or an unreadable value gives a
 * failed fix (62).
 */
public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			BDLocation location = read();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
			// A listener may have stopped the client or changed the option.
			if (started && option.scanSpan > 0)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		handler.removeCallbacks(deliver);
		started = true;
		handler.post(deliver);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	private static BDLocation read() {
		BDLocation location = new BDLocation();
		String s = System.getProperty("location.position", "23.1291,113.2644,10,广东省广州市越秀区中山四路");
		if ("none".equals(s))
			return location;
		String[] a = s.split(",", 4);
		try {
			location.latitude = Double.parseDouble(a[0].trim());
			location.longitude = Double.parseDouble(a[1].trim());
			location.altitude = a.length > 2 ? Double.parseDouble(a[2].trim()) : 0;
			location.addrStr = a.length > 3 ? a[3] : "";
			location.locType = 61;
		} catch (RuntimeException e) {
			Log.w("LocationClient", "bad location.position: " + s);
		}
		return location;
	}
}
