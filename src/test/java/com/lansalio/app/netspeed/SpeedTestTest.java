/*
 * Runs the speed test end to end against a local StubServer on port 38765, which answers the
 * download-URL request and serves the download. Other tests cover the offline, refused, silent and
 * cut-short cases, where the activity is checked for the right message and a re-enabled Start
 * button. The last two tests drive DownloadTesterHelper's timer task directly through reflection
 * to check the needle, plot, averages and byte cap. Tests that stop the shared server restart it
 * in finally, so later tests can still reach it.
 */
package com.lansalio.app.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalio.app.netspeed.db.DataHandler;
import com.lansalio.app.netspeed.line.NetWorkDetector;
import com.lansalio.app.netspeed.net.DownloadTesterHelper;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class SpeedTestTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(38765, 400, null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startRunsTheDownloadAndOpensTheResults() {
		Phone.wifi();
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		main.btnStart.performClick();
		Set<String> texts = new HashSet<String>();
		Intent finish = null;
		// Polls for up to 400 × 50 ms = 20 s, collecting each button text shown on the way.
		for (int i = 0; i < 400 && finish == null; i++) {
			Phone.run(50);
			texts.add(main.btnStart.getText().toString());
			finish = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull(finish);
		assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
		assertTrue(texts.contains(main.getString(R.string.speed_check1)));
		assertTrue(texts.contains(main.getString(R.string.speed_ing1)));
		// The URL the service returned is saved under speedurl, and later runs read it from there.
		assertEquals("http://127.0.0.1:38765/download", new DataHandler(main).getAppData("speedurl"));
		assertEquals(10, main.getDetector().mPoints.size());
		float shown = speed(main, R.id.txt_currspeed);
		float max = finish.getFloatExtra("maxSpeed", 0);
		// The last sample shown can't exceed the peak sent to the result screen.
		assertTrue(shown > 0 && shown <= max);
		assertTrue(max > 100 && max < 2000);
		assertTrue(finish.getFloatExtra("avgSpeed", 0) > 0);
		assertEquals("WIFI", finish.getStringExtra("netType"));
	}

	@Test
	public void withoutNetworkStartOnlyWarns() {
		// A null type name reports no active network.
		Phone.network(0, null, null);
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		main.btnStart.performClick();
		Phone.run(1500);
		assertEquals(main.getString(R.string.typical_error_unknownhost), ShadowToast.getTextOfLatestToast());
		// Without a network no download URL gets saved.
		assertEquals("", new DataHandler(main).getAppData("speedurl"));
		assertTrue(main.btnStart.isEnabled());
	}

	@Test
	public void unreachableDownloadUrlServiceWarnsAndEnablesStart() throws Exception {
		// With the server stopped the connection is refused, which shows the same unknown-host
		// toast as being offline.
		server.stop();
		try {
			Phone.wifi();
			NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
			main.btnStart.performClick();
			for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Phone.run(50);
			}
			assertEquals(main.getString(R.string.typical_error_unknownhost), ShadowToast.getTextOfLatestToast());
			assertTrue(main.btnStart.isEnabled());
			assertEquals(main.getString(R.string.start_tests), main.btnStart.getText().toString());
		} finally {
			server = StubServer.start(38765, 400, null);
		}
	}

	@Test
	public void waitingForTheDownloadUrlServiceKeepsTheScreenRunning() throws Exception {
		server.stop();
		// The socket accepts connections but never answers, so the URL request hangs.
		try (ServerSocket silent = new ServerSocket(38765, 50, InetAddress.getLoopbackAddress())) {
			Phone.wifi();
			NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
			main.btnStart.performClick();
			long start = System.currentTimeMillis();
			Set<String> texts = new HashSet<String>();
			for (int i = 0; i < 40; i++) {
				Phone.run(50);
				texts.add(main.btnStart.getText().toString());
			}
			// Less than 10 s of wall time for 2 s of steps shows the waiting request doesn't block
			// the main looper.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertTrue(texts.contains(main.getString(R.string.speed_check4)));
			assertFalse(main.btnStart.isEnabled());
			silent.close(); // the request gives up before the next test
			// Closing the socket makes the request fail; Start should return within 5 s.
			for (int i = 0; i < 100 && !main.btnStart.isEnabled(); i++) {
				Phone.run(50);
			}
			assertTrue(main.btnStart.isEnabled());
		} finally {
			server = StubServer.start(38765, 400, null);
		}
	}

	@Test
	public void unreachableDownloadShowsTheConnectError() throws Exception {
		int freePort;
		// Binding port 0 gets a free port, and closing it right away leaves a port where
		// connecting is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		NetWorkSpeedActivity main = mainWithDownload("http://127.0.0.1:" + freePort + "/download");
		AlertDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Phone.run(50);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.network_err_title), shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.network_err_mg), shadowOf(dialog).getMessage().toString());
		assertTrue(main.btnStart.isEnabled());
	}

	@Test
	public void downloadEndingEarlyShowsTheFileError() {
		NetWorkSpeedActivity main = mainWithDownload("http://127.0.0.1:38765/download?bytes=100");
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Phone.run(50);
		}
		assertEquals(main.getString(R.string.file_err_mg), ShadowToast.getTextOfLatestToast());
		assertTrue(main.btnStart.isEnabled());
		// Waiting a further 600 ms confirms that no result screen follows the error.
		Phone.run(600);
		assertNull("no results for a cut download", shadowOf(main).getNextStartedActivity());
	}

	private NetWorkSpeedActivity mainWithDownload(String url) {
		Phone.wifi();
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		DataHandler db = new DataHandler(main);
		// Storing the URL before Start makes the run download from it, skipping the URL service.
		db.saveAppData("speedurl", url);
		db.close();
		main.onClick(main.btnStart);
		assertFalse("Start leaves no stop request for the download", main.isActive());
		return main;
	}

	@Test
	public void eachSampleTurnsTheNeedleAndPlotsTheSpeed() throws Exception {
		Phone.wifi();
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		NetWorkDetector detector = main.getDetector();
		DownloadTesterHelper helper = helper(main, "WIFI");
		ReflectionHelpers.setField(helper, "running", true);
		TimerTask task = timerTask(helper);
		// The first tick only resets the counters, so the samples below start clean.
		task.run(); // the first tick only clears the counters
		PointF origin = detector.getOriginCoordinates();
		float[] speeds = { 128, 384, 768, 6000 };
		int[] degrees = { 30, 75, 105, 180 };
		float[] ySteps = { 1, 2.5f, 3.5f, 4 };
		float deltaY = 0;
		for (int i = 0; i < speeds.length; i++) {
			// A tick with speeds[i] × 512 bytes read shows as speeds[i] KB/s; for example, 65536
			// bytes shows 128.00KB/s.
			ReflectionHelpers.setField(helper, "sec_total_read", (int) (speeds[i] * 512));
			task.run();
			assertEquals(String.format("%.2fKB/s", speeds[i]), MainScreenTest.text(main, R.id.txt_currspeed));
			ImageView needle = (ImageView) main.findViewById(R.id.iv_neelde);
			// The needle turns to 30°, 75°, 105° and 180°; 6000 KB/s is past the dial and stops at
			// 180.
			assertEquals(degrees[i], (Float) ReflectionHelpers.getField(needle.getAnimation(), "mToDegrees"), 0);
			PointF point = detector.mPoints.get(i);
			if (i == 0) {
				deltaY = origin.y - point.y;
				assertTrue(deltaY > 0);
			}
			// Each point's height is a multiple of the first one's: 1, 2.5, 3.5, then 4 for the
			// capped 6000.
			assertEquals(origin.y - deltaY * ySteps[i], point.y, 0.01);
		}
		// The average over the four samples is (128 + 384 + 768 + 6000) / 4 = 1820.00KB/s.
		assertEquals(String.format("%.2fKB/s", (128 + 384 + 768 + 6000) / 4f),
				MainScreenTest.text(main, R.id.txt_avgspeed));
	}

	@Test
	public void byteCapEndsTheRunOnlyOffWifi() throws Exception {
		Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "UMTS");
		NetWorkSpeedActivity main = Phone.start(NetWorkSpeedActivity.class, null);
		for (String netType : new String[] { "WIFI", "MOBILE/UMTS" }) {
			// Cleared before each pass so the check sees only what this pass's ticks set.
			main.setActive(false);
			DownloadTesterHelper helper = helper(main, netType);
			ReflectionHelpers.setField(helper, "running", true);
			// The 2 MiB total counts as passing the cap; the netType string, not the phone's
			// actual network, decides whether the cap applies.
			ReflectionHelpers.setField(helper, "totalSize", 2 * 1024 * 1024);
			TimerTask task = timerTask(helper);
			task.run();
			task.run();
			// An active flag set off WIFI is the request that ends the run; on WIFI it stays
			// clear.
			assertEquals(!"WIFI".equals(netType), main.isActive());
		}
	}

	private static DownloadTesterHelper helper(NetWorkSpeedActivity main, String netType) {
		return new DownloadTesterHelper(main, (TextView) main.findViewById(R.id.txt_currspeed),
				(TextView) main.findViewById(R.id.txt_avgspeed),
				(ImageView) main.findViewById(R.id.iv_neelde), main.getDetector(), netType);
	}

	private static TimerTask timerTask(DownloadTesterHelper helper) throws Exception {
		// DownloadTimerTask is an inner class, so its constructor takes the outer helper as its
		// only argument.
		Constructor<?> constructor = Class.forName(DownloadTesterHelper.class.getName()
				+ "$DownloadTimerTask").getDeclaredConstructor(DownloadTesterHelper.class);
		constructor.setAccessible(true);
		return (TimerTask) constructor.newInstance(helper);
	}

	private static float speed(NetWorkSpeedActivity main, int id) {
		// Parsing needs the point decimal separator that the default locale gives here.
		return Float.parseFloat(MainScreenTest.text(main, id).replace("KB/s", ""));
	}
}
