package com.mobclick.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the third-party analytics SDK, which no registry here serves: it records and sends
 * nothing.
 */
public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}
}
