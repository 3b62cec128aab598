package com.lansalio.app.netspeed.net;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls the probe library as other code does, with Robolectric as the host:
 * mvn test -Dtest=ProbeExample -Durl=URL -Dtask=JSON. Prints each JSON result.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeExample {

	@Test
	public void probe() throws Exception {
		HttpMonitor http = new HttpMonitor(System.getProperty("url", "http://127.0.0.1:38765/speedurl"));
		System.out.println("HttpMonitor: " + http.connect(RuntimeEnvironment.getApplication()).toString(2));
		JSONObject task = new JSONObject(System.getProperty("task",
				"{\"host\":\"127.0.0.1\",\"port\":38765,\"send_pkg\":\"GET /speedurl HTTP/1.0\\r\\nHost: 127.0.0.1:38765\\r\\n\\r\\n\"}"));
		System.out.println("SocketMonitor: " + new SocketMonitor(task).connect().toString(2));
	}
}
