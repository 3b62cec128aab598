/*
 * Runs a traceroute binary copied from the app's assets and reports its output. Both run paths
 * first check TRACE_PATH; if it is absent, they copy the asset there and set mode 744.
 * getCommandLine adds hop limit, probes per hop and wait time, then chooses the target in this
 * order: a host that looks like an IPv4 address and passes HOST_PATTERN, as given; else the first
 * resolved address; else the name itself, if it is valid. The no-argument doTraceroute returns the
 * host, the raw output text and the elapsed milliseconds.
 */
package com.lansalio.app.netspeed.net;

import android.content.Context;

import com.lansalio.app.netspeed.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracerouteMonitor {

	private String mHost;
	private int mSubmitType = 0;
	private int mJumpCount = 30;
	private int mMaxWaitTime = 3;
	private int mPackageCount = 3;
	private int mShowIpAndName = 0;
	private Context mContext;
	private static final String TRACE_PATH = "/data/data/com.lansalio.app.netspeed/traceroute";
	private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]*");

	public TracerouteMonitor(Context context) {
		mContext = context;
	}

	public TracerouteMonitor(Context context, JSONObject task) {
		mHost = "";
		mContext = context;
		
		try {
			mSubmitType = task.has("submit_type") ? task.getInt("submit_type") : 0;
			mShowIpAndName = task.has("ctl_n") ? task.getInt("ctl_n") : 0;
			// Unlike PingMonitor, these numbers are used as given, even when zero or negative.
			mJumpCount = task.has("pkg_m") ? task.getInt("pkg_m") : 30;
			mMaxWaitTime = task.has("pkg_w") ? task.getInt("pkg_w") : 3;
			mPackageCount = task.has("pkg_q") ? task.getInt("pkg_q") : 3;
			mHost = task.has("host") ? task.getString("host") : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONArray doTraceroute(String mHost) {
		this.mHost = mHost;
		// The command only names TRACE_PATH, so building it before installation works.
		String cmdLine = getCommandLine();

		if (!isTracerouteInstalled()) {
			installTraceroute();
		}
		return Util.runShell(cmdLine);
	}

	public JSONObject doTraceroute() {
		return runTraceroute();
	}

	private void installTraceroute() {
		try {
			// The asset is copied in 4096-byte chunks.
			InputStream is = getContext().getAssets().open("traceroute");
			FileOutputStream out = new FileOutputStream(new File(TRACE_PATH));
			byte[] bytes = new byte[4096];
			int size;
			while ((size = is.read(bytes)) != -1) {
				out.write(bytes, 0, size);
			}

			is.close();
			out.close();

			// grant permission
			Process process = Runtime.getRuntime().exec(
					"/system/bin/chmod 744 " + TRACE_PATH);
			// Waiting for chmod to finish makes the binary executable before the first run.
			process.waitFor();
			process.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private JSONObject runTraceroute(){
		JSONObject result = new JSONObject();
		long start, end, spend;
		String res;
		String cmdLine = getCommandLine();

		if (!isTracerouteInstalled()) {
			installTraceroute();
		}
		
		start = System.currentTimeMillis();
		// The lines are joined as "[...]"; spend covers the whole process run.
		res = Util.executeShell(cmdLine).toString();
		end = System.currentTimeMillis();
		spend = end - start;
		
		try {
			result.put("addr", mHost);
			result.put("result", res);
			result.put("spend", spend);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private int getSubmitType() {
		return mSubmitType;
	}

	private Context getContext() {
		return mContext;
	}

	private boolean isTracerouteInstalled() {
		File traceroutePath = new File(TRACE_PATH);
		return traceroutePath.exists();
	}

	private boolean isHostIpOrName(String host) {
		String regx = "(\\d{1,3}.[\\d{1,3}.][\\d{1,3}.]\\d{1,3})";
		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(host);
		
		return m.find();
	}

	private static boolean isValidHost(String host) {
		return host != null && HOST_PATTERN.matcher(host).matches();
	}

	private String getCommandLine() {
		StringBuilder sb = new StringBuilder();
		sb.append(TRACE_PATH);
		
		if (mShowIpAndName == 1) {
			sb.append(" -n");
		}
		
		sb.append(" -m ");
		sb.append(" " + mJumpCount);
		sb.append(" -q ");
		sb.append(" " + mPackageCount);
		sb.append(" -w " + mMaxWaitTime);
		
		if (isHostIpOrName(mHost) && isValidHost(mHost)) {
			sb.append(" " + mHost);
		} else {
			// Resolves the name and uses only the first address.
			String[] ips = getIpByName(mHost);
			if (ips != null) {
				sb.append(" " + ips[0]);
			} else if (isValidHost(mHost)) {
				// a name that doesn't resolve: traceroute reports it
				sb.append(" " + mHost);
			}
		}
		
		return sb.toString();
	}
	
	// Resolve a host name to all of its IP addresses
	private String[] getIpByName(String name) {
		InetAddress[] addrs = null;
		String[] ipArray = null;

		try {
			// On UnknownHostException addrs stays null, so the method returns null.
			addrs = InetAddress.getAllByName(name);
		} catch (UnknownHostException e) {
		}

		if (addrs != null && addrs.length > 0) {
			ipArray = new String[addrs.length];
			
			for (int i = 0; i < addrs.length; i++) {
				ipArray[i] = addrs[i].getHostAddress();
			}

			return ipArray;
		} else {
			return ipArray;
		}
	}
}
