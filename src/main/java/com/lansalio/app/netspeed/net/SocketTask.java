/*
 * Holds the settings and per-phase timings that the TCP and UDP probes share. The constructor
 * parses the task JSON once: it turns the send and receive timeouts from seconds into milliseconds
 * and fills the defaults from the d-prefixed fields. Subclasses read the settings through getters.
 * During doConnect they record the DNS, connect, send, wait and receive times in milliseconds
 * through setters, then read them back in collectResult to build the JSON.
 */
package com.lansalio.app.netspeed.net;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SocketTask {
	
	/**
	 * Result codes stored through setResultCode; a code that is never set reads as 0, which is
	 * NORMAL.
	 */
	public static final int NORMAL = 0;
	
	public static final int DNS_ERROR = 1;
	
	public static final int CONNECT_TIME_OUT = 2;
	
	public static final int RESPONSE_TIME_OUT = 3;
	
	public static final int NO_RESPONSE_CONTENT = 4;
	
	public static final int SEND_TIME_OUT = 5;
	
	public static final int RECV_TIME_OUT = 6;
	
	public static final int UNKOWN_EXCEPTION = 99;
	
	public static final int TCP = 20;
	
	/**
	 * Read buffer length, in bytes.
	 */
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * The d-prefixed fields are fallbacks in seconds, except dPackageSize, which is in kilobytes
	 * and is multiplied by 1024.
	 */
	private int dReceiveTimeOut = 15;
	
	private int dPackageSize = 100;
	
	private int dInterval = 1;
	
	private int dWaitTimeOut = 15;
	
	private int dSendTimeOut = 15;

	private String mHost;
	
	private int mPort;

	private int mResultCode;

	private float mDnsTime;

	private float mConnectTime;

	private float mSendReqTime;

	private float mWaitReqTime;

	private float mReceiveTime;

	private int mRecvPackageSize;

	private String mDownloadContent;

	private float mTotalTime;
	
	private int mSubmitType;
	
	private int mTaskType;
	
	//milliseconds
	private int mSendTimeOut;
	
	//milliseconds
	private int mReceiveTimeOut;
	
	private int mPackageSize;
	
	private int mPackageType;
	
	//second
	private int mWaitTimeOut;
	
	private int mInterval;
	
	private String mSendPackage;
	
	public SocketTask(JSONObject task) {
		try {
			mSubmitType = task.has("submit_type") ? task.getInt("submit_type") : 0;
			
			// A missing or empty host both give "".
			mHost = task.has("host") && task.getString("host").length() > 0 ? task.getString("host") : "";
			
			mPort = task.has("port") ? task.getInt("port") : 0;
			
			mTaskType = task.has("task_type") ? task.getInt("task_type") : TCP;
			
			// send_w is in seconds and becomes milliseconds, e.g. 3 gives 3000; a missing or
			// non-positive value gives 15000.
			mSendTimeOut = task.has("send_w") && task.getInt("send_w") > 0 ? task.getInt("send_w") * 1000 : dSendTimeOut * 1000;
			
			mReceiveTimeOut = task.has("receive_w") && task.getInt("receive_w") > 0 ? task.getInt("receive_w") * 1000 : dReceiveTimeOut * 1000;
			
			// resp_size is used as given, with no positivity check; the default is 100 * 1024 =
			// 102400 bytes.
			mPackageSize = task.has("resp_size") ? task.getInt("resp_size") : dPackageSize * 1024;
			
			// Subclasses treat a pkg_type above 0 as meaning send_pkg holds Base64.
			mPackageType = task.has("pkg_type") ? task.getInt("pkg_type") : 0;
			
			// wait_w and recv_interval stay in seconds; the TCP loop multiplies them by 1000 when
			// comparing.
			mWaitTimeOut = task.has("wait_w") && task.getInt("wait_w") > 0 ? task.getInt("wait_w") : dWaitTimeOut;
			
			mInterval = task.has("recv_interval") && task.getInt("recv_interval") > 0 ? task.getInt("recv_interval") : dInterval;
			
			mSendPackage = task.has("send_pkg") ? task.getString("send_pkg") : "";
			
		} catch (JSONException e) {
		}
	}

	public int getSubmitType() {
		return mSubmitType;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public int getSendTimeOut() {
		return mSendTimeOut;
	}

	public int getReceiveTimeOut() {
		return mReceiveTimeOut;
	}

	public int getPackageSize() {
		return mPackageSize;
	}

	public int getPackageType() {
		return mPackageType;
	}

	public int getWaitTimeOut() {
		return mWaitTimeOut;
	}

	public int getInterval() {
		return mInterval;
	}

	public String getSendPackage() {
		return mSendPackage;
	}

	public void setResultCode(int mResultCode) {
		this.mResultCode = mResultCode;
	}

	public int getResultCode() {
		return mResultCode;
	}
	
	public void setTotalTime(float mTotalTime) {
		this.mTotalTime = mTotalTime;
	}
	
	public float getDnsTime() {
		return mDnsTime;
	}

	public void setDnsTime(float mDnsTime) {
		this.mDnsTime = mDnsTime;
	}

	/**
	 * Computed as the sum of the five phase times, e.g. 2 + 30 + 1 + 40 + 5 = 78 ms.
	 */
	public float getTotalTime() {
		return mConnectTime + mDnsTime + mSendReqTime + mWaitReqTime
				+ mReceiveTime;
	}

	public void setConnectTime(float mConnectTime) {
		this.mConnectTime = mConnectTime;
	}

	public float getConnectTime() {
		return mConnectTime;
	}

	public void setSendReqTime(float mSendReqTime) {
		this.mSendReqTime = mSendReqTime;
	}

	public float getSendReqTime() {
		return mSendReqTime;
	}

	public void setReceiveTime(float mReceiveTime) {
		this.mReceiveTime = mReceiveTime;
	}

	public float getReceiveTime() {
		return mReceiveTime;
	}

	public void setWaitReqTime(float mWaitReqTime) {
		this.mWaitReqTime = mWaitReqTime;
	}

	public float getWaitReqTime() {
		return mWaitReqTime;
	}

	public void setRecvPackageSize(int mRecvPackageSize) {
		this.mRecvPackageSize = mRecvPackageSize;
	}

	public int getRecvPackageSize() {
		return mRecvPackageSize;
	}

	public void setDownloadContent(String mDownloadContent) {
		this.mDownloadContent = mDownloadContent;
	}

	public String getDownloadContent() {
		return mDownloadContent;
	}
	
	/**
	 * Turns a System.nanoTime difference into milliseconds with a fraction, e.g. 2,500,000 ns
	 * gives 2.5.
	 */
	public float toFloat(long end, long begin){
		return (float) (end - begin) / 1000000;
	}
	
	/**
	 * Whole milliseconds, truncated, e.g. 2,500,000 ns gives 2.
	 */
	public long diffTime(long end, long begin){
		return (end - begin) / 1000000;
	}

	/**
	 * Runs the probe, stores timings and a result code, and returns collectResult's JSON.
	 */
	public abstract JSONObject doConnect();

	protected abstract JSONObject collectResult();

}
