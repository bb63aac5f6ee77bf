package com.umeng.update;

/**
 * Stand-in for the app-update service's download listener (never called: nothing is downloaded).
 */
public interface UmengDownloadListener {
	public void OnDownloadEnd(int result);
}
