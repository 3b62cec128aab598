/*
 * Tests the update prompt on the main screen against a local StubServer that offers a given
 * version. openMainAgainst starts the server, sets the network state through Phone and launches
 * the activity. It then advances Phone's clock until an alert dialog appears, and stops the server
 * in all cases. The activity comes back through a one-element array because the method already
 * returns the dialog. A newer version must give the found_new_version dialog, whose positive
 * button opens the APK URL. The same version must give no dialog.
 */
package com.lansalio.app.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class UpdateCheckTest {

	/** Opens the main screen, offline for its first second when startOffline is set. */
	private static AlertDialog openMainAgainst(String offeredVersion, boolean startOffline,
			NetWorkSpeedActivity[] main) throws Exception {
		// Port 38765 must match the APK URL that the first test asserts.
		StubServer server = StubServer.start(38765, 100, offeredVersion);
		try {
			// A null state name is how this helper starts the phone offline.
			Phone.network(ConnectivityManager.TYPE_WIFI, startOffline ? null : "WIFI", "");
			main[0] = Phone.start(NetWorkSpeedActivity.class, null);
			if (startOffline) {
				// After one offline second no dialog may exist yet, so the check has to wait for
				// connectivity.
				Phone.run(1000);
				assertNull(ShadowAlertDialog.getLatestAlertDialog());
				Phone.wifi();
			}
			AlertDialog dialog = null;
			// Polls up to 100 times at 50 ms, which is 5 simulated seconds, and stops at the first
			// dialog. If none appears it returns null, which sameVersionShowsNoDialog relies on.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Phone.run(50);
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			return dialog;
		} finally {
			// Stopping in finally frees port 38765 even when an assertion inside fails.
			server.stop();
		}
	}

	@Test
	public void newerVersionIsOfferedOnceOnlineAndYesOpensIt() throws Exception {
		NetWorkSpeedActivity[] main = new NetWorkSpeedActivity[1];
		AlertDialog dialog = openMainAgainst("1.1", true, main);
		assertNotNull(dialog);
		assertEquals(main[0].getString(R.string.found_new_version), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the started activity is read.
		Phone.run(50);
		Intent view = shadowOf(main[0]).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:38765/netspeed-1.1.apk", view.getDataString());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		// Offers 1.0, which the test name treats as the installed version.
		assertNull(openMainAgainst("1.0", false, new NetWorkSpeedActivity[1]));
	}
}
