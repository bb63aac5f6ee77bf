package com.baidu.location;

/**
 * Stand-in for the location SDK's options: only the scan span (ms between fixes) is used.
 */
public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
