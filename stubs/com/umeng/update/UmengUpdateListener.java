package com.umeng.update;

/**
 * Stand-in for the app-update service's listener: status 0 = an update, 1 = no update.
 */
public interface UmengUpdateListener {
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
