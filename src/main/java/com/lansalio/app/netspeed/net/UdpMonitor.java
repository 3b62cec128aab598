/*
 * Sends one UDP datagram built from send_pkg and waits for a single reply, timing the send and the
 * reply. If host resolution or socket creation fails, it returns UNKOWN_EXCEPTION at once.
 * Otherwise the reply's length and Base64 content go into the result.
 */
package com.lansalio.app.netspeed.net;

import android.util.Base64;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

class UdpMonitor extends SocketTask {
	public UdpMonitor(JSONObject task) {
		super(task);
	}

	public JSONObject doConnect() {
		DatagramSocket socket = null;
		InetAddress addr = null;
		byte[] bytesToSend;
		byte[] bytesToRecv;

		try {
			addr = InetAddress.getByName(getHost());
			socket = new DatagramSocket();
			// Each receive call blocks for up to 30000 ms.
			socket.setSoTimeout(30000);
		} catch (Exception e) {
			setResultCode(UNKOWN_EXCEPTION);
			return collectResult();
		}

		// resp_size sets the receive buffer, so a longer datagram is cut to that length.
		bytesToRecv = new byte[getPackageSize()];
		
		if (getPackageType() > 0) {
			bytesToSend = Base64.decode(getSendPackage(), Base64.DEFAULT);
		} else {
			bytesToSend = getSendPackage().getBytes();
		}

		DatagramPacket sendPacket = new DatagramPacket(bytesToSend,
				bytesToSend.length, addr, getPort());
		DatagramPacket receivePacket = new DatagramPacket(new byte[bytesToRecv.length], bytesToRecv.length);

		long begin = System.nanoTime();
		try {
			socket.send(sendPacket);
		} catch (IOException e) {
		}

		long end1 = System.nanoTime();
		setSendReqTime(toFloat(end1, begin));
		boolean recvdResponse = false;

		// Retries receive after an IOException only while no reply has come and less than
		// 30,000,000 ns (30 ms) has passed since the send began.
		do {
			try {
				socket.receive(receivePacket);
				recvdResponse = true;
			} catch (IOException e) {
			}
		} while (!recvdResponse && (System.nanoTime() - begin < 30000000));

		if (recvdResponse) {
			// Receive time counts from the end of the send until the reply.
			setReceiveTime(toFloat(System.nanoTime(), end1));
			setRecvPackageSize(receivePacket.getLength());
			// Encodes only the received length, not the whole buffer.
			setDownloadContent(Base64
					.encodeToString(receivePacket.getData(), 0, receivePacket.getLength(), Base64.DEFAULT));
			setResultCode(NORMAL);
		} else {
			setResultCode(RECV_TIME_OUT);
		}

		// resp_time in the result still comes from getTotalTime, which here is send plus receive
		// time.
		setTotalTime(toFloat(System.nanoTime(), begin));
		socket.close();

		return collectResult();
	}

	/**
	 * 收集结果
	 */
	protected JSONObject collectResult() {
		JSONObject result = new JSONObject();

		try {
			result.put("result", this.getResultCode());
			result.put("resp_time", this.getTotalTime());
			result.put("dns", this.getDnsTime());
			result.put("connect", this.getConnectTime());
			result.put("send_req", this.getSendReqTime());
			result.put("wait_resp", this.getWaitReqTime());
			result.put("receive", this.getReceiveTime());
			result.put("down_size", this.getRecvPackageSize());
			result.put("resp_content",this.getDownloadContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
