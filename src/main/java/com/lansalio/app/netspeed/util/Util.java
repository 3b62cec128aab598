/*
 * Static helpers that run a command and collect its output, spot an emulator from build
 * properties, turn a throwable into stack-trace text, and read the app's debuggable flag.
 * executeShell logs failures through printException instead of throwing them, and runShell wraps
 * those lines in a JSONArray.
 */
package com.lansalio.app.netspeed.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Util {

	/**
	 * Runs a command line and returns its output lines, standard error included. A command that
	 * can't run gives no lines.
	 */
	public static List<String> executeShell(String cmd) {
		List<String> lines = new ArrayList<String>();
		try {
			// Splitting on whitespace hands each word to the program as an argument, with no
			// shell, so quotes, pipes and redirects are not interpreted.
			ProcessBuilder pb = new ProcessBuilder(cmd.trim().split("\\s+"));
			// With one merged stream, a single reader drains both outputs, so the process can't
			// stall on a full error pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			process.waitFor();
		} catch (Exception e) {
			// A failure, a null cmd included, is only logged. The lines read before it are still
			// returned.
			Log.debug(printException(e));
		}
		return lines;
	}

	public static JSONArray runShell(String cmd) {
		return new JSONArray(executeShell(cmd));
	}

	/**
	 * Emulator images report generic or sdk builds.
	 */
	public static boolean isEmulator(Context context) {
		// Reads only static Build fields; the context is not used.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.BRAND.startsWith("generic")
				|| Build.PRODUCT.startsWith("sdk")
				|| Build.PRODUCT.contains("_sdk");
	}

	public static String printException(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static boolean isDebugMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
