package com.umeng.fb;

/**
 * Stand-in for the feedback service's reply-notification kinds.
 */
public enum NotificationType {
	AlertDialog
}
