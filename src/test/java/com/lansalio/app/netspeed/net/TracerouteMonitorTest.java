/*
 * Checks that TracerouteMonitor installs its executable into the app's data directory and traces
 * loopback by address and by name. It also checks that an unresolvable name still appears in the
 * output lines. The task form returns addr, result text and spend, while doTraceroute(String)
 * returns the output lines.
 */
package com.lansalio.app.netspeed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracerouteMonitorTest {

	/**
	 * The path where the test expects the monitor to install the executable.
	 */
	private static final File TRACE_PATH = new File("/data/data/com.lansalio.app.netspeed/traceroute");

	@Test
	public void installsTheAssetAndTracesAnAddressAndAName() throws Exception {
		// Deleting it first makes canExecute prove that this run installed it.
		TRACE_PATH.delete();
		JSONObject task = new JSONObject().put("host", "127.0.0.1").put("pkg_m", 3).put("pkg_q", 1).put("pkg_w", 1);
		JSONObject result = new TracerouteMonitor(RuntimeEnvironment.getApplication(), task).doTraceroute();
		assertTrue(TRACE_PATH.canExecute());
		assertEquals("127.0.0.1", result.getString("addr"));
		assertTrue(result.getString("result").contains("traceroute to 127.0.0.1"));
		assertTrue(result.getLong("spend") >= 0);

		JSONArray lines = new TracerouteMonitor(RuntimeEnvironment.getApplication()).doTraceroute("localhost");
		// The first line shows that "localhost" was resolved to 127.0.0.1.
		assertTrue(lines.getString(0).startsWith("traceroute to 127.0.0.1"));
		assertTrue(lines.getString(1).contains("127.0.0.1"));

		lines = new TracerouteMonitor(RuntimeEnvironment.getApplication()).doTraceroute("no-such-host.invalid");
		// An unresolvable name still produces output that names the host.
		assertTrue(lines.toString().contains("no-such-host.invalid"));
	}
}
