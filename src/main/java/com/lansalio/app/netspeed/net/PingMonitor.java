/*
 * Builds a ping command line from task settings, runs it through Util and turns the text output
 * into JSON. The JSONObject constructor reads submit type, count, deadline, packet size, TTL and
 * host, and falls back to the field defaults for missing or non-positive numbers. Both doPing
 * overloads go through getCommandLine, which appends the host only when it matches HOST_PATTERN.
 * The no-argument doPing searches the joined output with three regular expressions: one for the
 * resolved address, one for the loss percentage and one for the middle of four slash-separated
 * round-trip figures.
 */
package com.lansalio.app.netspeed.net;

import com.lansalio.app.netspeed.util.Util;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingMonitor {

	private String mHost;
	private int mSubmitType = 0;
	private int mPingCount = 4;
	private int mMaxWaitTime = 2;
	private int mPackageSize = 56;
	private int mPackageTTL = 64;

	/**
	 * A host must start with a letter or digit and may then hold only letters, digits, dot,
	 * underscore, colon or hyphen, so spaces and shell metacharacters never reach the command
	 * line.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]*");

	public PingMonitor() {
	}

	public PingMonitor(JSONObject task) {
		mHost = "";
		try {
			mSubmitType = task.has("submit_type") ? task.getInt("submit_type") : 0;
			// A missing key or a value of zero or less keeps the default, e.g. pkg_num -1 gives 4.
			mPingCount = (task.has("pkg_num") && task.getInt("pkg_num") > 0) ? task.getInt("pkg_num") : 4;
			mMaxWaitTime = (task.has("pkg_w") && task.getInt("pkg_w") > 0) ? task.getInt("pkg_w") : 2;
			mPackageSize = (task.has("pkg_size") && task.getInt("pkg_size") > 0) ? task.getInt("pkg_size") : 56;
			mPackageTTL = (task.has("pkg_ttl") && task.getInt("pkg_ttl") > 0) ? task.getInt("pkg_ttl") : 64;
			mHost = task.has("host") ? task.getString("host") : "";
		} catch (Exception e) {
			// A JSON type error stops reading at that key, so later fields keep their defaults and
			// mHost stays "".
			e.printStackTrace();
		}
	}

	public JSONArray doPing(String mHost) {
		// Overwrites the stored host, and returns Util.runShell's array without parsing it.
		this.mHost = mHost;
		String cmdLine = getCommandLine();

		return Util.runShell(cmdLine);
	}
	
	public JSONObject doPing() {
		String cmdLine = getCommandLine();
		
		List<String> result = Util.executeShell(cmdLine);
		// List.toString joins the lines as "[a, b, ...]", so each regex searches a single string.
		String result2Parse = result.toString();
		
		JSONObject resultByJson = new JSONObject();
		
		try {
			String regxAddr = "\\([\\d{1,3}.]+\\d{1,3}\\)";
			String regxLoss = "(\\d+.?\\d*%)";
			String regxAvg = "([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)";
			Matcher m;
			m = Pattern.compile(regxAddr).matcher(result2Parse);
			
			/* Canonical ip address. */
			if(m.find()) {
				String tmp = m.group();
				resultByJson.put("addr", tmp.substring(1, tmp.length()-1));
			} else {
				resultByJson.put("addr", "");
			}

			/* Package loss rate. */
			m = Pattern.compile(regxLoss).matcher(result2Parse);
			if (m.find()) {
				String res = m.group();
				// Drops the trailing '%' and rounds through "##.00", e.g. "33.333%" becomes 33.33;
				// with no match, "" is stored instead of a number.
				String tmp = res.substring(0, res.length() - 1);
				DecimalFormat df = new DecimalFormat("##.00");
				
				resultByJson.put("loss", Float.parseFloat(df.format(Float.parseFloat(tmp))));
			} else {
				resultByJson.put("loss", "");
			}

			/* Response average time. */
			m = Pattern.compile(regxAvg).matcher(result2Parse);
			if (m.find()) {
				// Group 2 is the second of four slash-separated numbers, e.g. "1.2/3.4/5.6/0.7"
				// gives "3.4".
				resultByJson.put("avg", m.group(2));
			} else {
				resultByJson.put("avg", "");
			}

			/* Log to save all respones. */
			if (getSubmitType() == 0) {
				resultByJson.put("log", "");
			} else {
				resultByJson.put("log", result);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultByJson;
	}

	private int getSubmitType() {
		return mSubmitType;
	}

	private String getCommandLine() {
		StringBuffer sb = new StringBuffer();
		sb.append("ping");
		sb.append(" -c ");
		sb.append(mPingCount);
		sb.append(" -w ");
		sb.append(mMaxWaitTime);
		sb.append(" -s ");
		sb.append(mPackageSize);
		sb.append(" -t ");
		sb.append(mPackageTTL);
		// A host that fails validation leaves the command with no destination.
		if (isValidHost(mHost)) {
			sb.append(" " + mHost);
		}

		return sb.toString();
	}

	private static boolean isValidHost(String host) {
		return host != null && HOST_PATTERN.matcher(host).matches();
	}
}
