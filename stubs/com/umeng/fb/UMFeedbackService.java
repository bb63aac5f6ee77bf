package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the feedback service: not available in this build; opening it shows a toast.
 */
public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "此版本没有反馈服务", Toast.LENGTH_SHORT).show();
	}
}
