package com.umeng.update;

/**
 * Stand-in for the app-update service's answer (the stand-in never has an update).
 */
public class UpdateResponse {
}
