package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service: records nothing.
 */
public class MobclickAgent {
	public static void onPause(Context context) {
	}
}
