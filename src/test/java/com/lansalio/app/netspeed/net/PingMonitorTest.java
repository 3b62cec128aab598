/*
 * Runs PingMonitor and Ping against loopback and an unresolvable name. It checks the address,
 * loss, average and log fields, and that the log appears only when submit_type asks for it. A host
 * that starts with option-like text must give empty fields.
 */
package com.lansalio.app.netspeed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingMonitorTest {

	/**
	 * Builds a task JSON with pkg_num and pkg_w both set to 2 and calls doPing.
	 */
	private static JSONObject ping(String host, int submitType) throws Exception {
		return new PingMonitor(new JSONObject().put("host", host).put("pkg_num", 2).put("pkg_w", 2)
				.put("submit_type", submitType)).doPing();
	}

	@Test
	public void pingReportsAddressLossAverageAndLog() throws Exception {
		JSONObject result = ping("localhost", 1);
		assertEquals("127.0.0.1", result.getString("addr"));
		assertEquals(0.0, result.getDouble("loss"), 0);
		assertTrue(Double.parseDouble(result.getString("avg")) > 0);
		// The log comes back as a List, not a JSONArray.
		List<?> log = (List<?>) result.get("log");
		assertTrue(log.get(0).toString().startsWith("PING localhost (127.0.0.1)"));

		// submit_type 0 leaves the log as an empty string.
		assertEquals("", ping("127.0.0.1", 0).getString("log"));

		JSONArray lines = new PingMonitor().doPing("127.0.0.1");
		assertTrue(lines.toString().contains("packet loss"));
		assertTrue(Double.parseDouble(Ping.avg("127.0.0.1", 2)) > 0);
		// Ping.avg reports an unresolvable host as the string "-1".
		assertEquals("-1", Ping.avg("no-such-host.invalid", 1));
	}

	@Test
	public void invalidHostIsLeftOffAndGivesEmptyFields() throws Exception {
		// Passed on, these extra arguments would ping 127.0.0.1.
		JSONObject result = ping("-c 1 127.0.0.1", 0);
		// The fields stay present as empty strings instead of being left out.
		assertEquals("", result.getString("addr"));
		assertEquals("", result.getString("loss"));
		assertEquals("", result.getString("avg"));
	}
}
