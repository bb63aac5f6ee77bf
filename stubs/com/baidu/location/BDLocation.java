package com.baidu.location;

/**
 * Stand-in for the location SDK's fix: 61 = a GPS fix, 62 = no fix.
 */
public class BDLocation {
	int locType = 62;
	double latitude, longitude, altitude;
	String addrStr;

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
