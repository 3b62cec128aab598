package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the third-party update SDK, which no registry here serves: it checks nothing. The
 * app's own update check is NetWorkSpeedActivity.requestCheckUpdate.
 */
public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void update(Context context) {
	}
}
