/*
 * Covers the main screen at rest: the dashboard with its detector and needle, the start text,
 * zeroed speeds, a connection type label that follows network changes, and the back-key warning.
 * Its text helper, which reads a TextView's string by id, is shared with the other tests.
 */
package com.lansalio.app.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansalio.app.netspeed.line.NetWorkDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class MainScreenTest {

	@Test
	public void opensWithDashboardAndShowsTheConnectionType() {
		Phone.wifi();
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		FrameLayout dashboard = (FrameLayout) main.findViewById(R.id.layout_dashboard);
		assertTrue(dashboard.getBackground() instanceof BitmapDrawable);
		assertTrue(dashboard.getChildAt(0) instanceof NetWorkDetector);
		assertNotNull(main.findViewById(R.id.iv_neelde));
		assertEquals(main.getString(R.string.start_tests), main.btnStart.getText().toString());
		assertEquals("0.00KB/s", text(main, R.id.txt_currspeed));
		assertEquals("0.00KB/s", text(main, R.id.txt_avgspeed));
		assertEquals("WIFI", text(main, R.id.txt_conntype));

		// The label joins type and subtype names, so the UMTS subtype shows as MOBILE/UMTS.
		Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "UMTS");
		// Allows the screen time to notice the new network before the check.
		Phone.run(1500);
		assertEquals("MOBILE/UMTS", text(main, R.id.txt_conntype));
	}

	@Test
	public void backOnceWarnsBeforeQuitting() {
		Phone.wifi();
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		// The first back press is consumed and only shows a toast; the activity keeps running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.msg_back_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
