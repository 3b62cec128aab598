/*
 * Writes debug messages to logcat under the main activity's tag.
 */
package com.lansalio.app.netspeed.util;

import com.lansalio.app.netspeed.NetWorkSpeedActivity;

public class Log {

	public static void debug(String msg) {
		android.util.Log.d(NetWorkSpeedActivity.TAG, msg);
	}
}
