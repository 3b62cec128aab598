/*
 * Runs the shell ping with a count and a 3-second deadline and returns the avg field of its
 * min/avg/max/mdev summary as text, or "-1" when no summary appears.
 */
package com.lansalio.app.netspeed.net;

import com.lansalio.app.netspeed.util.Util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ping {
    public static String avg(String host, int count) {
        String cmd = "ping -c " + count + " -w 3 " + host;
        Pattern p = Pattern.compile(".*min\\/avg\\/max\\/mdev = ([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\s+.*", Pattern.MULTILINE);
        List<String> ret = Util.executeShell(cmd);
        Matcher m = p.matcher(ret.toString());
        return m.find() ? m.group(2) : "-1";
    }
}
