/*
 * Runs SocketMonitor's TCP (task_type 20) and UDP (task_type 21) probes against local servers on
 * background threads. Checks the result codes, down_size, base64 resp_content and timings. Failure
 * cases cover an unresolvable host, a refused port, a server that stays silent and a full accept
 * queue. The static received field carries what the TCP server read back to the test thread.
 */
package com.lansalio.app.netspeed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketMonitorTest {

	/** What the last tcpServer read. */
	private static volatile String received;

	/** Accepts one connection, reads what the probe sends and, when answer is set, replies "pong:" + it. */
	private static ServerSocket tcpServer(final int requestLength, final boolean answer) throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					byte[] request = new byte[requestLength];
					// Loops because one read may return fewer than the requested bytes.
					for (int n = 0; n < requestLength;) {
						n += in.read(request, n, requestLength - n);
					}
					received = new String(request, "UTF-8");
					if (answer) {
						socket.getOutputStream().write(("pong:" + received).getBytes("UTF-8"));
						socket.getOutputStream().flush();
					}
					// Holds the connection open after replying, so the probe's read ends without
					// the peer closing first.
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}
		}.start();
		return server;
	}

	private static JSONObject task(int taskType, int port, String sendPkg) throws Exception {
		// Every probe gets resp_size 64 and wait_w 1; callers override fields as needed.
		return new JSONObject().put("task_type", taskType).put("host", "127.0.0.1").put("port", port)
				.put("send_pkg", sendPkg).put("resp_size", 64).put("wait_w", 1);
	}

	private static String base64(String text) throws Exception {
		// Expected resp_content values are built with Base64.DEFAULT, which must match the
		// monitor's encoding exactly.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
	}

	@Test
	public void tcpProbeSendsAndReadsTheReply() throws Exception {
		ServerSocket server = tcpServer(5, true);
		JSONObject result = new SocketMonitor(task(20, server.getLocalPort(), "hello")).connect();
		assertEquals(0, result.getInt("result"));
		// "pong:hello" is 10 bytes.
		assertEquals(10, result.getInt("down_size"));
		assertEquals(base64("pong:hello"), result.getString("resp_content"));
		assertTrue(result.getDouble("connect") > 0 && result.getDouble("wait_resp") > 0);
		server.close();
	}

	@Test
	public void tcpProbeDecodesBase64AndLeavesContentOutWhenSubmitted() throws Exception {
		ServerSocket server = tcpServer(2, true);
		// pkg_type 1 makes the monitor decode send_pkg, so the server reads "hi". submit_type 1
		// leaves resp_content empty. With task_type removed, TCP is still used.
		JSONObject task = task(20, server.getLocalPort(), base64("hi")).put("pkg_type", 1).put("submit_type", 1);
		task.remove("task_type");
		JSONObject result = new SocketMonitor(task).connect();
		assertEquals(0, result.getInt("result"));
		// "pong:hi" is 7 bytes.
		assertEquals(7, result.getInt("down_size"));
		assertEquals("hi", received);
		assertEquals("", result.getString("resp_content"));
		server.close();
	}

	@Test
	public void tcpFailuresGiveTheirResult() throws Exception {
		JSONObject unresolved = task(20, 80, "x").put("host", "no-such-host.invalid");
		assertEquals(1, new SocketMonitor(unresolved).connect().getInt("result"));

		ServerSocket closed = new ServerSocket(0);
		int freePort = closed.getLocalPort();
		closed.close();
		assertEquals(2, new SocketMonitor(task(20, freePort, "x")).connect().getInt("result"));

		ServerSocket silent = tcpServer(1, false);
		// The server accepts and reads but never replies, which gives result 3.
		assertEquals(3, new SocketMonitor(task(20, silent.getLocalPort(), "x")).connect().getInt("result"));
		silent.close();

		// A full accept queue drops further connection attempts, as a host that doesn't answer does.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<Socket> queued = new ArrayList<Socket>();
		for (boolean answered = true; answered && queued.size() < 10;) {
			Socket socket = new Socket();
			queued.add(socket);
			try {
				socket.connect(full.getLocalSocketAddress(), 300);
			} catch (SocketTimeoutException e) {
				answered = false;
			}
		}
		JSONObject unanswered = new SocketMonitor(task(20, full.getLocalPort(), "x").put("send_w", 1)).connect();
		// An unanswered connect gives 2, the same as a refused one. A connect time under 5000 ms
		// shows send_w bounds the wait.
		assertEquals(2, unanswered.getInt("result"));
		assertTrue(unanswered.getDouble("connect") < 5000);
		for (Socket socket : queued) {
			socket.close();
		}
		full.close();
	}

	@Test
	public void udpProbeReportsTheEchoedBytesAndMilliseconds() throws Exception {
		final DatagramSocket echo = new DatagramSocket(0);
		new Thread() {
			public void run() {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[64], 64);
					echo.receive(packet);
					// The 200 ms delay before echoing is what the receive >= 200 assertion
					// measures.
					Thread.sleep(200);
					echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		}.start();
		JSONObject result = new SocketMonitor(task(21, echo.getLocalPort(), "ping")).connect();
		assertEquals(0, result.getInt("result"));
		assertEquals(4, result.getInt("down_size"));
		assertEquals(base64("ping"), result.getString("resp_content"));
		assertTrue(result.getDouble("receive") >= 200 && result.getDouble("resp_time") < 5000);
		echo.close();
	}

	@Test
	public void udpFailuresGiveTheirResult() throws Exception {
		// UDP reports an unresolvable host as 99, unlike TCP's 1.
		assertEquals(99, new SocketMonitor(task(21, 80, "x").put("host", "no-such-host.invalid")).connect().getInt("result"));

		DatagramSocket silent = new DatagramSocket(0);
		JSONObject result = new SocketMonitor(task(21, silent.getLocalPort(), "ping")).connect();
		// A socket that never replies gives 6 with nothing received.
		assertEquals(6, result.getInt("result"));
		assertEquals(0, result.getInt("down_size"));
		silent.close();
	}
}
