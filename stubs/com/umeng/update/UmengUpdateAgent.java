package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app-update service: update() answers "no update" (status 1, no response) on
 * the main thread to the listener set by then (callers set it right after update()).
 */
public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onUpdateReturned(1, null);
			}
		});
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void setOnDownloadListener(UmengDownloadListener l) {
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
