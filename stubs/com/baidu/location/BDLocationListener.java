package com.baidu.location;

/**
 * Stand-in for the location SDK's listener: LocationClient calls it on the main thread.
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poiLocation);
}
