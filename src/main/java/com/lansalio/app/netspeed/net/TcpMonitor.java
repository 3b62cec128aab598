/*
 * Times a TCP exchange in phases: name resolution, connect, sending the request payload, waiting
 * for the first response bytes, and receiving the rest. Each early failure sets a result code and
 * returns collectResult at once. Otherwise a loop polls available() and reads into a 1024-byte
 * buffer. It stops when enough bytes have arrived, when the peer ends the stream, or when the wait
 * or gap limit has passed. When submit type is 0, the received bytes are Base64-encoded into the
 * result.
 */
package com.lansalio.app.netspeed.net;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class TcpMonitor extends SocketTask {

	public TcpMonitor(JSONObject task) {
		super(task);
	}

	public JSONObject doConnect() {
		String regx = "^\\d{1,3}(\\.\\d{1,3}){3}$";
		String hostName = getHost();
		boolean isUnresolvedAddr;
		InetSocketAddress addr;
		long begin, end;
		long begin0, end0;
		InputStream in = null;
		OutputStream out = null;
		int curSize, maxSize, waitTimeOut, interval;
		boolean isFirst = false;
		long lastTime = 0L;
		long thisTime = 0L;
		long firstEnd = 0L;
		int recvTimeOut;

		begin0 = System.nanoTime();
		// The InetSocketAddress constructor tries to resolve the name, so the time it takes counts
		// as DNS time.
		addr = new InetSocketAddress(getHost(), getPort());

		isUnresolvedAddr = addr.isUnresolved();

		if (!isUnresolvedAddr) {
			end0 = System.nanoTime();
			setDnsTime(toFloat(end0, begin0));
			
			// A literal IP address needs no DNS lookup
			Pattern p = Pattern.compile(regx);
			Matcher m = p.matcher(hostName);
			if(m.find()){
				setDnsTime(0);
			}
		}

		// With an unresolved name, the DNS time is everything spent up to here and the result is
		// DNS_ERROR.
		if (isUnresolvedAddr) {
			System.out.println("DNS无法解析");
			setDnsTime(toFloat(System.nanoTime(), begin0));
			setResultCode(DNS_ERROR);
			return collectResult();
		}

		Socket socket = new Socket();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		begin = System.nanoTime();
		recvTimeOut = getReceiveTimeOut();
		
		try {
			socket.setSoLinger(true, 5 * 1000);
			// The read timeout is twice the receive timeout in milliseconds, e.g. 15000 gives
			// 30000.
			socket.setSoTimeout(recvTimeOut * 2);
			socket.setTcpNoDelay(true);
		} catch (SocketException e) {
		}

		try {
			// The connect timeout is the send timeout, in milliseconds.
			socket.connect(addr, getSendTimeOut());
		} catch (IOException e) {
			// A timeout and any other I/O error both record CONNECT_TIME_OUT along with the time
			// spent trying.
			if (e instanceof SocketTimeoutException) {
				setResultCode(CONNECT_TIME_OUT);
				try {
					socket.close();
				} catch (Exception ex) {
				}
				end = System.nanoTime();
				setConnectTime(toFloat(end, begin));
				setTotalTime(toFloat(end, begin));
				return collectResult();
			} else {
				e.printStackTrace();
				setResultCode(CONNECT_TIME_OUT);
				try {
					socket.close();
				} catch (Exception ex) {
				}
				end = System.nanoTime();
				setConnectTime(toFloat(end, begin));
				setTotalTime(toFloat(end, begin));
				return collectResult();
			}
		}

		end = System.nanoTime();
		setConnectTime(toFloat(end, begin));

		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
		}

		// When pkg_type is above 0, send_pkg is Base64-decoded; otherwise its bytes in the
		// platform charset are sent.
		if (getPackageType() > 0) {
			byte[] send = Base64.decode(getSendPackage(), Base64.DEFAULT);
			begin = System.nanoTime();

			try {
				out.write(send);
				out.flush();
			} catch (IOException e) {
			}

			end = System.nanoTime();
			setSendReqTime(toFloat(end, begin));
		} else {
			begin = System.nanoTime();

			try {
				out.write(getSendPackage().getBytes());
				out.flush();
			} catch (IOException e) {
			}

			end = System.nanoTime();
			setSendReqTime(toFloat(end, begin));
		}

		curSize = 0;
		maxSize = getPackageSize();
		waitTimeOut = getWaitTimeOut();
		interval = getInterval();

		int backSize = SocketTask.BUFFER_SIZE;
		byte[] buffer = new byte[backSize];
		
		// From here, begin marks the start of waiting for the response.
		begin = System.nanoTime();
		while (true) {
			long curTime = System.nanoTime();
			int available = 0;

			try {
				available = in.available();
			} catch (IOException e1) {
				e1.printStackTrace();
				setResultCode(UNKOWN_EXCEPTION);
				break;
			}

			// With nothing available before the first byte, the loop ends if the socket is closed
			// or after wait_w seconds. After the first byte, it ends once no data has come for
			// recv_interval seconds.
			if (available <= 0) {
				if (!isFirst) {
					if(!socket.isConnected() || socket.isClosed()){
						setResultCode(NO_RESPONSE_CONTENT);
						break;
					} else {
						if (diffTime(curTime, begin) > waitTimeOut * 1000) {
							setResultCode(RESPONSE_TIME_OUT);
							setWaitReqTime(toFloat(curTime, begin));
							break;
						}
					}
				} else {
					if (diffTime(curTime, lastTime) > interval * 1000) {
						// Takes the idle interval off the time since the first byte, e.g. a gap
						// noticed 1500 ms after firstEnd with interval 1 gives 500 ms.
						setReceiveTime(toFloat(curTime, firstEnd) - interval * 1000);	
						break;
					}
				}
				
				try {
					// Sleeps 1 ms between polls instead of spinning.
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				
				continue;
			}

			int size = -1;
			try {
				// A read that blocks past the socket timeout throws SocketTimeoutException, an
				// IOException, so it is recorded as UNKOWN_EXCEPTION.
				size = in.read(buffer);
			} catch (IOException e1) {
				e1.printStackTrace();
				setResultCode(UNKOWN_EXCEPTION);
				break;
			}
			
			if (size != -1) {
				thisTime = System.nanoTime();
				
				if (!isFirst) {
					isFirst = true;
					firstEnd = System.nanoTime();
					// Wait time runs from the start of waiting to the first successful read.
					setWaitReqTime(toFloat(firstEnd, begin));
				} else {
					// Later reads stop the loop once more than recvTimeOut ms have passed since
					// the first byte.
					if (diffTime(thisTime, firstEnd) > recvTimeOut) {
						setReceiveTime(toFloat(thisTime, firstEnd));
						break;
					}
				}
				
				lastTime = thisTime;
				curSize += size;
				bout.write(buffer, 0, size);
				
				// The last buffer can overshoot, e.g. resp_size 1500 with 1024-byte reads stops
				// after 2048 bytes.
				if (curSize >= maxSize) {
					setReceiveTime(toFloat(thisTime, firstEnd));
					break;
				}
			}
			
			// -1 means end of stream; the receive time runs to the last read that returned data.
			if (size == -1) {
				setReceiveTime(toFloat(thisTime, firstEnd));
				break;
			}
		}

		try {
			out.close();
		} catch (Exception ex) {
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
		try {
			socket.close();
		} catch (Exception ex) {
		}

		String recvData = "";
		// Content is sent back only when submit type is 0.
		if (getSubmitType() == 0 && bout.size() > 0) {
			recvData = Base64.encodeToString(bout.toByteArray(), Base64.DEFAULT);
		}
		
		setDownloadContent(recvData);
		setRecvPackageSize(curSize);
		return collectResult();
	}

	/**
	 * Collect all the results.
	 */
	protected JSONObject collectResult() {
		// resp_time here is getTotalTime's sum of phases.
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
		}

		return result;
	}
}
