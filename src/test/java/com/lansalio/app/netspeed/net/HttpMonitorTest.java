/*
 * Runs HttpMonitor against an in-process HttpServer on a free loopback port. It checks the JSON
 * report: sys_code for transport failures, resp_result for content checks, timings, headers, sizes
 * and logs. The server's handlers echo requests, serve a GBK page, a gzip body, a large body, a
 * four-step redirect chain and a redirect without a Location header. The server is started once
 * for the class, and every test builds its URLs from the shared base.
 */
package com.lansalio.app.netspeed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpMonitorTest {

	/**
	 * Shared by all tests and started in startServer before any of them run.
	 */
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The body is method|X-Probe header|request body, so setCorrectStr can check the method,
		// the header and POST data together.
		server.createContext("/echo", exchange -> reply(exchange, 200, null,
				(exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Probe") + "|"
						+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8")));
		// The body is GBK-encoded, so the Chinese check strings match only if the monitor decodes
		// it by the meta charset.
		server.createContext("/gbk", exchange -> reply(exchange, 200, null,
				"<html><head><meta charset=\"gbk\"></head><body>网速正常</body></html>".getBytes("GBK")));
		// Sends a gzip body with Content-Encoding set, so "compressed hello" is found only after
		// inflation.
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write("compressed hello".getBytes("UTF-8"));
			}
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			reply(exchange, 200, null, zipped.toByteArray());
		});
		// 10000 zero bytes, larger than the 3000-byte cap used in the size test.
		server.createContext("/big", exchange -> reply(exchange, 200, null, new byte[10000]));
		// The chain takes four redirects to reach /final. It mixes a path, a full URL and the
		// relative "r4", which resolves against /dir/ to /dir/r4.
		server.createContext("/r1", exchange -> reply(exchange, 301, "/r2", new byte[0]));
		server.createContext("/r2", exchange -> reply(exchange, 302, base + "/dir/r3", new byte[0]));
		server.createContext("/dir/r3", exchange -> reply(exchange, 303, "r4", new byte[0]));
		server.createContext("/dir/r4", exchange -> reply(exchange, 307, "/final", new byte[0]));
		// A 302 with no Location header and a body, to see whether the monitor keeps this
		// response.
		server.createContext("/nolocation", exchange -> reply(exchange, 302, null, "moved".getBytes("UTF-8")));
		server.createContext("/final", exchange -> reply(exchange, 200, null, "done".getBytes("UTF-8")));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String location, byte[] body) throws IOException {
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// HttpServer treats -1 as "no body" and 0 as chunked, so HEAD and empty replies must pass
		// -1.
		exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static JSONObject probe(HttpMonitor monitor) {
		return monitor.connect(RuntimeEnvironment.getApplication());
	}

	/**
	 * Asserts sys_code 0 first, so a transport failure shows up here rather than as a wrong
	 * resp_result.
	 */
	private static int respResult(JSONObject result) throws Exception {
		assertEquals(0, result.getInt("sys_code"));
		return result.getJSONObject("resp_info").getInt("resp_result");
	}

	@Test
	public void getPostAndHeadReportTimingsHeadersAndContent() throws Exception {
		HttpMonitor get = new HttpMonitor(base + "/echo");
		get.setHeader(Collections.singletonMap("X-Probe", "probe"));
		// Matches a GET that carried the header and an empty body.
		get.setCorrectStr("GET|probe|");
		JSONObject result = probe(get);
		assertEquals(0, respResult(result));
		JSONObject info = result.getJSONObject("resp_info");
		for (String key : new String[] { "dns", "connect", "send_req", "wait_resp", "receive", "resp_time" }) {
			assertTrue(key, info.getDouble(key) >= 0);
		}
		assertTrue(info.getDouble("resp_time") > 0);
		assertTrue(info.getJSONArray("header").getString(0).startsWith("HTTP/1.1 200"));
		// down_size exceeds the 10-character body, so it counts more than the body text.
		assertTrue(info.getInt("down_size") > "GET|probe|".length());
		assertEquals("127.0.0.1", info.getJSONArray("resp_ip").getString(0));
		// Success leaves ping_log as an empty string rather than leaving it out.
		assertEquals("", info.getString("ping_log"));

		HttpMonitor post = new HttpMonitor(base + "/echo");
		post.setMethod(1);
		post.setData("a=1".getBytes("UTF-8"));
		// No X-Probe header is set here, so the echo shows "null" for it.
		post.setCorrectStr("POST|null|a=1");
		assertEquals(0, respResult(probe(post)));

		HttpMonitor head = new HttpMonitor(base + "/echo");
		head.setMethod(2);
		// A HEAD response has no body, so the error string, which a GET echo would contain, is
		// absent and the result stays 0.
		head.setErrorStr("|null|");
		result = probe(head);
		assertEquals(0, respResult(result));
		assertTrue(result.getJSONObject("resp_info").getJSONArray("header").getString(0).startsWith("HTTP/1.1 200"));
	}

	@Test
	public void contentCheckHonoursTheMetaCharset() throws Exception {
		// Each row expects resp_result equal to its index. 0 means the correct string was found, 1
		// means it is missing and 2 means the error string is present. Row 3 has both failures and
		// expects 3, the sum of 1 and 2.
		String[][] checks = { { "网速正常", null }, { "缺少", null }, { null, "网速正常" }, { "缺少", "网速正常" } };
		for (int expected = 0; expected < checks.length; expected++) {
			HttpMonitor monitor = new HttpMonitor(base + "/gbk");
			monitor.setCorrectStr(checks[expected][0]);
			monitor.setErrorStr(checks[expected][1]);
			assertEquals(expected, respResult(probe(monitor)));
		}
	}

	@Test
	public void gzipBodyIsInflatedAndSizeCapCutsTheBody() throws Exception {
		HttpMonitor gzip = new HttpMonitor(base + "/gzip");
		gzip.setCorrectStr("compressed hello");
		assertEquals(0, respResult(probe(gzip)));

		HttpMonitor big = new HttpMonitor(base + "/big");
		big.setMaxReceiveBytes(3000);
		JSONObject result = probe(big);
		assertEquals(0, result.getInt("sys_code"));
		int size = result.getJSONObject("resp_info").getInt("down_size");
		// Reading stops once the 3000-byte cap is reached, though it may pass the cap by a little,
		// so the size lies in [3000, 10000).
		assertTrue(size >= 3000 && size < 10000);
	}

	@Test
	public void redirectsAreFollowedUpToTheMaximum() throws Exception {
		HttpMonitor all = new HttpMonitor(base + "/r1");
		// Four allowed redirects are exactly enough to reach /final.
		all.setMaxCount302(4);
		all.setCorrectStr("done");
		JSONObject result = probe(all);
		assertEquals(0, respResult(result));
		assertTrue(result.getJSONObject("resp_info").getDouble("redirect_time") > 0);

		HttpMonitor one = new HttpMonitor(base + "/r1");
		// One redirect stops short of /final, so "done" is missing and resp_result is 1.
		one.setMaxCount302(1);
		one.setCorrectStr("done");
		assertEquals(1, respResult(probe(one)));

		// With no Location, the 302 response itself is checked, and its body "moved" passes.
		HttpMonitor nowhere = new HttpMonitor(base + "/nolocation");
		nowhere.setMaxCount302(1);
		nowhere.setCorrectStr("moved");
		assertEquals(0, respResult(probe(nowhere)));
	}

	@Test
	public void failuresGiveTheirSysCode() throws Exception {
		// The .invalid domain never resolves, which gives sys_code 1.
		assertEquals(1, probe(new HttpMonitor("http://no-such-host.invalid/")).getInt("sys_code"));
		int freePort;
		// Binding port 0 and closing the socket yields a port that refuses connections, which
		// gives sys_code 2.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		assertEquals(2, probe(new HttpMonitor("http://127.0.0.1:" + freePort + "/")).getInt("sys_code"));
		assertEquals(0x63, probe(new HttpMonitor("")).getInt("sys_code"));
	}

	@Test
	public void failureCarriesPingAndTraceLogsAsAsked() throws Exception {
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		// errTrace 1 adds only the ping log to a failure, 2 only the trace log, and 3 both.
		for (int errTrace = 1; errTrace <= 3; errTrace++) {
			HttpMonitor monitor = new HttpMonitor("http://127.0.0.1:" + freePort + "/");
			monitor.setErrTrace(errTrace);
			JSONObject info = probe(monitor).getJSONObject("resp_info");
			assertEquals(errTrace != 2, info.optJSONArray("ping_log") != null
					&& info.getJSONArray("ping_log").toString().contains("packet loss"));
			assertEquals(errTrace != 1, info.optJSONArray("trace_log") != null
					&& info.getJSONArray("trace_log").toString().contains("traceroute to 127.0.0.1"));
		}
	}
}
