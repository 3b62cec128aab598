/*
 * Measures one HTTP or HTTPS request to a URL and reports the result as a JSON object of timings
 * and codes. connect resets the per-run state and calls doConnect, which parses the URL, resolves
 * the host or uses a preset IP, opens and configures the connection, sends any POST body, then
 * reads the headers and body, timing each phase. Redirects are followed by doConnect calling
 * itself with a joined URL, so the byte count, header list, IP list and start time carry across
 * every hop. The setters must be called before connect, and after each run checkHttpTaskResult may
 * attach ping or traceroute logs to a failed result.
 */
package com.lansalio.app.netspeed.net;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMonitor {

    private final int mReceiveMaxSize = 2048;
    /**
     * Rebuilt on every hop; the last hop's object is what connect returns.
     */
    private JSONObject mMonitorResult;

    /**
     * Redirects followed so far in the current connect call; 0 means the first hop, which is the
     * only hop allowed to use mIp.
     */
    private int mCount302;
    /**
     * Taken once per connect call, so redirect time and the overall receive timeout both count
     * from the first hop.
     */
    private double mMonitorStartTime;
    private boolean mIsHttps = false;
    /**
     * Shared by the phases of doConnect; the redirect check still reads its Location header after
     * disconnect.
     */
    private HttpURLConnection mConn = null;
    private String mUrl;
    private String mHost;
    private int mPort;
    private String mUrlPath;
    private JSONArray mIps;
    /**
     * One string per hop holding that hop's status line and headers.
     */
    private JSONArray mFoundHeaders;
    private Context mContext;

    // optional paramaters
    private String mIp = null;
    private byte[] mPostData = null;
    private String mCorrectStr = null;
    private String mErrorStr = null;
    private int mMethod = 0; // 0 - GET, 1 - POST, 2 - HEAD
    private Map<String, String> mHeader = null;
    /**
     * 0 means redirect responses are returned as they are, not followed.
     */
    private int mMaxCount302 = 0;
    private int mTaskType = 0;
    private int mRangeType = 0;
    private int mConnectTimeOut = 15000; // connection timeout
    private int mHttpTimeOut = 30000;

    /**
     * Byte cap counted over headers and body together, summed across all hops.
     */
    private int mMaxBytes = 1024 * 1024;

    private int mReceivedBytes = 0;
    private int mErrTrace = 0;

    /**
     * Also thrown when the overall timeout runs out mid-body, so it ends the read loop in both
     * cases without marking an error.
     */
    private class HttpExceedMaxReceiveLengthException extends Exception {

    }

    /**
     * @param url         要探测的URL地址 (可以是ip，此时请一定设置 setIp 为相同的 ip)
     *                    support www.google.com http://google.com/
     */
    public HttpMonitor(String url) {
        mUrl = url;
        // Below API 8, keep-alive is turned off for the whole process through the system property.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public void setConnectTimeOut(int tm) {
        mConnectTimeOut = tm;
    }

    public void setHttpTimeOut(int tm) {
        mHttpTimeOut = tm;
    }

    /**
     * 设置HTTP的headers，用于HTTP类请求。
     *
     * @param header Map<String, String>格式的HTTP Headers
     */
    public void setHeader(Map<String, String> header) {
        // These setters ignore null or empty input, so a value already set cannot be cleared
        // through them.
        if (header != null && header.size() > 0) {
            mHeader = header;
        }
    }

    /**
     * 设置POST的数据，用于HTTP类，POST请求。
     *
     * @param data byte[]格式的POST数据。
     */
    public void setData(byte[] data) {
        if (data != null && data.length > 0) {
            mPostData = data;
        }
    }

    /**
     * 设置使用指定的IP进行Http探测（可用于测试指定IP的速度）
     * 如果不设置，将使用内部方法解析ip。
     *
     * @param ip 用于连接的IP地址。
     */
    public void setIp(String ip) {
        if (ip != null && ip.length() > 0) {
            mIp = ip;
        }
    }

    /**
     * 用于内容校验的字符串。
     *
     * @param str 返回结果应该包含的内容。
     */
    public void setCorrectStr(String str) {
        if (str != null && str.length() > 0) {
            mCorrectStr = str;
        }
    }

    /**
     * 用于内容校验的字符串。
     *
     * @param str 返回结果不应该包含的内容。
     */
    public void setErrorStr(String str) {
        if (str != null && str.length() > 0) {
            mErrorStr = str;
        }
    }

    /**
     * 设置最大跳转次数。默认为0，表示不自动跳转。
     *
     * @param count the maxCount302 to set
     */
    public void setMaxCount302(int count) {
        mMaxCount302 = count;
    }

    /**
     * 设置最大接收长度，默认为1M。建议为设置此参数为业务测所定义的最大长度。
     *
     * @param count 最大字节数。
     */
    public void setMaxReceiveBytes(int count) {
        mMaxBytes = count;
    }

    /**
     * 指定HTTP探测的方法
     *
     * @param type 任务类型
     */
    public void setTaskType(int type) {
        mTaskType = type;
    }

    /**
     * @param type 范围类型
     */
    public void setRange(int type) {
        mRangeType = type;
    }

    /**
     * @param method 0 - GET, 1 - POST, 2 - HEAD
     */
    public void setMethod(int method) {
        mMethod = method;
    }

    public void setErrTrace(int mErrTrace) {
        this.mErrTrace = mErrTrace;
    }

    public int getErrTrace() {
        return mErrTrace;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 执行连接并处理所得数据。
     *
     * @param context
     * @return JSONObject，用于描述都探测结果。
     */
    public JSONObject connect(Context context) {
        // Resets all state that doConnect accumulates across redirect hops; skipping this would
        // mix byte counts and headers from earlier calls.
        mContext = context;
        mCount302 = 0;
        mFoundHeaders = new JSONArray();
        mIps = new JSONArray();
        mMonitorStartTime = currentTimeMillif();
        mReceivedBytes = 0;
        return doConnect(context);
    }

    /**
     * Runs a single hop; sys_code ends as 0 on success, 0x01 on DNS failure, 0x02 on connect
     * failure, 0x03 on a response timeout, 0x04 on other response errors, and keeps its initial
     * value if URL parsing or request setup fails.
     */
    private JSONObject doConnect(Context context) {
        boolean errorOccured = false;

        double t302 = 0;
        // On a redirect hop this is the time spent on all earlier hops, e.g. 1200 ms if the first
        // hop took that long.
        if (mCount302 > 0) {
            t302 = currentTimeMillif() - mMonitorStartTime;
        }
        mMonitorResult = new JSONObject();
        try {
            // Placeholder result so a failure in any later phase still returns a complete object.
            mMonitorResult.put("sys_code", 0x63);
            JSONObject info = new JSONObject();
            if (mCount302 > 0) {
                info.put("redirect_time", t302);
            } else {
                info.put("redirect_time", 0);
            }
            info.put("resp_time", 0);
            info.put("dns", 0);
            info.put("connect", 0);
            info.put("send_req", 0);
            info.put("wait_resp", 0);
            info.put("receive", 0);

            mMonitorResult.put("resp_info", info);
        } catch (JSONException e) {
        }

        // On failure no later phase runs, because each is guarded by errorOccured.
        if (!parseUrl(mUrl)) {
            // 连接失败，分析域名时
            errorOccured = true;
        }

        double t1 = 0, t2 = 0, t3 = 0, t4 = 0, t5 = 0;
        String ip = "";
        double t = currentTimeMillif();
        String requestHost = mHost;

        if (!errorOccured) {
            // With a preset IP the lookup is skipped, dns time stays 0, and the URL uses the IP
            // while the Host header keeps the name.
            if (mIp != null && mCount302 == 0) {
                ip = mIp;
                t1 = 0;
                requestHost = mIp;
            } else {
                // 出错，最有可能是DNS超时
                try {
                    InetAddress address = InetAddress.getByName(mHost);
                    ip = address.getHostAddress();
                } catch (Exception e) {
                    try {
                        mMonitorResult.put("sys_code", 0x01);
                    } catch (JSONException ee) {
                    }
                    errorOccured = true;
                }
                // t is reset here so the connect phase is timed from after the lookup.
                t1 = currentTimeMillif() - t;
                t = currentTimeMillif();
            }

            if (ip != null && ip.length() > 0) {
                mIps.put(ip);
                try {
                    mMonitorResult.getJSONObject("resp_info").put("dns", t1);
                } catch (Exception e) {
                }
            }
        }
        /* 域名解析失败*/
        if (!errorOccured) {
            try {
                if (mIsHttps) {
                    HttpsURLConnection sconn = (HttpsURLConnection) new URL("https://" + requestHost
                            + ":" + mPort + mUrlPath).openConnection();
                    // The URL may carry the IP, so the certificate is checked against the original
                    // host name instead of the connected address.
                    final String verifyHost = mHost;
                    sconn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier()
                                    .verify(verifyHost, session);
                        }
                    });
                    mConn = sconn;
                } else {
                    mConn = (HttpURLConnection) new URL("http://" + requestHost + ":" + mPort
                            + mUrlPath).openConnection();
                }

                // This static setting applies to every HttpURLConnection in the process; redirects
                // are handled by hand below instead.
                HttpURLConnection.setFollowRedirects(false);
                // 设置链接超时、读取超时

                mConn.setReadTimeout(mHttpTimeOut - (int) t302);
                mConn.setConnectTimeout(mConnectTimeOut);
                // 方法
                if (mMethod == 2) {
                    mConn.setRequestMethod("HEAD");
                } else if (mMethod == 1) {
                    mConn.setRequestMethod("POST");
                } else {
                    mConn.setRequestMethod("GET");
                }
                mConn.setDoInput(true);
                mConn.setUseCaches(false);
                mConn.setInstanceFollowRedirects(false);

                // The port is left out only for 80 and 443, e.g. "example.com:8080" but plain
                // "example.com" for port 443.
                mConn.setRequestProperty("Host", mHost
                        + (mPort == 80 || mPort == 443 ? "" : ":" + mPort));
                mConn.setRequestProperty("Connection", "Close");
                mConn.setRequestProperty("Accept", "*/*");
                mConn.setRequestProperty("Accept-Encoding", "gzip,deflate");

                // Ensures mPostData is non-null before its length is read below.
                if (mPostData == null) {
                    mPostData = new byte[0];
                }
                if (mMethod == 1) {
                    mConn.setRequestProperty("Content-Length", "" + mPostData.length);
                    mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    mConn.setDoOutput(true);
                    // Fixed-length streaming sends the body without buffering and must match the
                    // bytes written later.
                    mConn.setFixedLengthStreamingMode(mPostData.length);
                }

                boolean hasUa = false;
                if (mHeader != null && mHeader.size() > 0) {
                    Iterator<Map.Entry<String, String>> it = mHeader.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> me = it.next();
                        mConn.setRequestProperty(me.getKey(), me.getValue());
                        if (me.getKey().equalsIgnoreCase("User-Agent")) {
                            hasUa = true;
                        }
                    }
                }

                // A default browser-like User-Agent is added only when the caller's headers have
                // none, compared case-insensitively.
                if (!hasUa) {
                    mConn.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE
                                    + "; zh-cn; " + Build.MODEL + " Build/" + Build.ID
                                    + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
                }
            } catch (Exception e) {
                errorOccured = true;
            }
        }
        /* 请求错误*/
        if (!errorOccured) {
            // Connect time covers only mConn.connect, measured from a fresh t.
            t = currentTimeMillif();
            try {
                mConn.connect();

                t2 = currentTimeMillif() - t;

                // 将t1测试存入JSONObject
                mMonitorResult.getJSONObject("resp_info").put("dns", t1);
                mMonitorResult.getJSONObject("resp_info").put("connect", t2);
            } catch (Exception e) {
                // 连接错误，可能是tcp超时
                try {
                    mMonitorResult.put("sys_code", 0x02);
                } catch (JSONException ee) {
                }
                errorOccured = true;
            }
        }
        if (!errorOccured) {

            try {
                // For GET and HEAD nothing is written, so send_req is near 0.
                t = currentTimeMillif();
                // 如果是POST请求
                if (mMethod == 1) {
                    OutputStream out = mConn.getOutputStream();
                    out.write(mPostData);
                    out.flush();
                    out.close();
                }
                t3 = currentTimeMillif() - t;
                // t now marks the end of sending, so t4 below measures waiting for the response.
                t = currentTimeMillif();
                // 将t1测试存入JSONObject
                mMonitorResult.getJSONObject("resp_info").put("dns", t1);
                mMonitorResult.getJSONObject("resp_info").put("connect", t2);
                mMonitorResult.getJSONObject("resp_info").put("send_req", t3);
            } catch (Exception e) {
                errorOccured = true;
            }
        }
        boolean isGZip = false;
        StringBuffer buffer;
        buffer = new StringBuffer();

        int httpCode = -1;
        if (!errorOccured) {
            try {
                // getResponseCode blocks until the status line arrives, which is why wait_resp is
                // timed around it.
                httpCode = mConn.getResponseCode();
                if (httpCode >= 0) {
                    t4 = currentTimeMillif() - t;
                    t = currentTimeMillif();
                    try {
                            /*开始处理Http Header*/
                        StringBuffer hbuff = new StringBuffer();
                        // Header field 0 is the status line; it counts its length plus 2 for the
                        // line ending.
                        final String firstLine = mConn.getHeaderField(0);
                        if (firstLine.toLowerCase().startsWith("http/")) {
                            hbuff.append(firstLine + "\n");
                            mReceivedBytes += (mConn.getHeaderField(0).length() + 2);
                        }
                        Iterator<Map.Entry<String, List<String>>> it = mConn.getHeaderFields()
                                .entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, List<String>> me = it.next();
                            List<String> vals = me.getValue();

                            for (int i = 0; i < vals.size(); i++) {
                                String key = me.getKey();
                                String val = vals.get(i);
                                // The status line also comes back under a null key, so only its
                                // value is added for it.
                                if (key != null) {
                                    hbuff.append(key + ": ");
                                    // Each header is counted as key, ": ", value and a 2-byte line
                                    // end, e.g. "Server: nginx" adds 6 + 2 + 5 + 2 = 15.
                                    mReceivedBytes += (key.length() + 2);
                                }
                                if (val != null) {
                                    hbuff.append(val);
                                    mReceivedBytes += val.length();
                                }
                                hbuff.append("\n");
                                mReceivedBytes += 2;
                                if (key != null && val != null
                                        && key.equalsIgnoreCase("Content-Encoding")
                                        && val.equalsIgnoreCase("gzip")) {
                                    // Decides whether the body is read through a gzip decoder.
                                    isGZip = true;
                                }
                            }
                        }
                        // Accounts for the blank line that ends the header block.
                        mReceivedBytes += 2;
                        String bstr = hbuff.toString();
                        mFoundHeaders.put(bstr);
                    } catch (Exception e1) {
                    }
                } else {
                    throw new Exception();
                }
            } catch (SocketTimeoutException e) {
                // 请求超时
                try {
                    mMonitorResult.put("sys_code", 0x03);
                    mMonitorResult.getJSONObject("resp_info").put("down_size", mReceivedBytes);
                    t4 = 0;
                } catch (JSONException ee) {
                }
                errorOccured = true;
            } catch (Exception e) {
                try {
                    mMonitorResult.put("sys_code", 0x04);
                    mMonitorResult.getJSONObject("resp_info").put("down_size", mReceivedBytes);
                    t4 = 0;
                } catch (JSONException ee) {
                }
                errorOccured = true;
            }
        }

        InputStream in;
        if (!errorOccured) {
            t = currentTimeMillif();
            // 开始计算接收
            BufferedReader br = null;
            try {
                // 请求过大
                if (mReceivedBytes >= mMaxBytes) {
                    throw new HttpExceedMaxReceiveLengthException();
                }
                if (isGZip) {
                    in = new GZIPInputStream(mConn.getInputStream());
                } else {
                    in = mConn.getInputStream();
                }
                // ISO-8859-1 maps each byte to one char, so len counts bytes exactly and
                // parseResponse can turn the text back into the original bytes.
                br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                char[] b = new char[1024];
                while (true) {
                    int len = br.read(b);
                    if (len == -1) {
                        br.close();
                        in.close();
                        break;
                    } else {
                        buffer.append(new String(b, 0, len));
                        mReceivedBytes += len;
                    }
                    // Reaching the cap stops reading early, e.g. with a 2048-byte cap and a
                    // 500-byte header block, after about 1548 body bytes.
                    if (mReceivedBytes >= mMaxBytes) {
                        br.close();
                        in.close();
                        t5 = currentTimeMillif() - t;
                        throw new HttpExceedMaxReceiveLengthException();
                    }
                    // The overall timeout is measured from the first hop's start, not from this
                    // read.
                    if (currentTimeMillif() - mMonitorStartTime > mHttpTimeOut) {
                        br.close();
                        in.close();
                        t5 = currentTimeMillif() - t;
                        throw new HttpExceedMaxReceiveLengthException();
                    }
                    // 大于超时
                }
                try {
                    mMonitorResult.put("sys_code", 0x0);
                } catch (Exception ee) {
                }
                t5 = currentTimeMillif() - t;
            } catch (HttpExceedMaxReceiveLengthException e) {
                try {
                    //请求过大
                    mMonitorResult.put("sys_code", 0x0);
                    t5 = currentTimeMillif() - t;
                } catch (Exception ee) {
                }
            } catch (FileNotFoundException e) {
                // FileNotFound也算是系统可读，连接通常的
                try {
                    mMonitorResult.put("sys_code", 0x0);
                } catch (Exception ee) {
                }
            } catch (IOException e) {
                // 含有 SocketTimeoutException 未到接收时，请求无法收到回应
                try {
                    mMonitorResult.put("sys_code", 0x0);
                    t5 = currentTimeMillif() - t;
                    mMonitorResult.getJSONObject("resp_info").put("down_size", mReceivedBytes);
                } catch (Exception ee) {
                }
            } catch (Exception e) {
                try {
                    mMonitorResult.put("sys_code", 0x0);
                    t5 = currentTimeMillif() - t;
                    mMonitorResult.getJSONObject("resp_info").put("down_size", mReceivedBytes);
                    errorOccured = true;
                } catch (JSONException ee) {
                }
            }
        }

        try {
            mConn.disconnect();
        } catch (Exception e) {
        }

        // Redirects are followed only after a clean read below the byte cap.
        if (!errorOccured && mReceivedBytes < mMaxBytes) {
            if (httpCode == 302 || httpCode == 301 || httpCode == 303 || httpCode == 307) {
                // The counter rises even when the limit stops the follow, so the result reports a
                // redirect time for that final hop.
                mCount302++;
                if (mCount302 <= mMaxCount302 && mConn.getHeaderField("Location") != null) {
                    mUrl = joinURL(mUrl, mConn.getHeaderField("Location"));
                    // Only 307 keeps POST; 301, 302 and 303 switch to GET with an empty body.
                    if (mMethod == 1 && httpCode != 307) {
                        mMethod = 0;
                        mPostData = new byte[0];
                    }
                    // The result of the last hop is returned; earlier hops' results are replaced.
                    return doConnect(context);
                }
            }
        }

        int respCode = 0;
        try {
            // Content is checked only when the transfer succeeded.
            if (mMonitorResult.getInt("sys_code") == 0x0) {

                respCode = parseResponse(buffer.toString(), mCorrectStr, mErrorStr);

            }
        } catch (JSONException e) {
        }

        try {
            JSONObject info = new JSONObject();

            info.put("resp_result", respCode);
            if (errorOccured) {
                info.put("resp_time", 0);
            } else {
                // Total is the sum of this hop's phases plus time spent on earlier hops.
                info.put("resp_time", t1 + t2 + t3 + t4 + t5 + t302);
            }
            if (mCount302 > 0) {
                info.put("redirect_time", t302);
            } else {
                info.put("redirect_time", 0);
            }
            info.put("dns", t1);
            info.put("connect", t2);
            info.put("send_req", t3);
            info.put("wait_resp", t4);
            info.put("receive", t5);
            info.put("down_size", mReceivedBytes);
            info.put("header", mFoundHeaders);

            JSONObject js = new JSONObject();
            js.put("dns_serv", "");
            info.put("sign_info", js);
            info.put("resp_ip", mIps);
            mMonitorResult.put("resp_info", info);
        } catch (Exception e) {
        }
        try {
            checkHttpTaskResult(mMonitorResult);
        } catch (JSONException e) {
        }
        return mMonitorResult;
    }

    /**
     * On success both logs are empty strings; on failure err_trace chooses 0 for empty logs, 1 for
     * a ping log, 2 for a traceroute log, 3 for both, and any other value adds nothing.
     */
    private void checkHttpTaskResult(JSONObject mMonitorResult) throws JSONException {

        int err_trace = getErrTrace();
        int sys_code = mMonitorResult.getInt("sys_code");
        if (sys_code == 0x0) {
            // successfully
            mMonitorResult.getJSONObject("resp_info").put("ping_log", "");
            mMonitorResult.getJSONObject("resp_info").put("trace_log", "");
        } else {
            switch (err_trace) {
                case 0:
                    mMonitorResult.getJSONObject("resp_info").put("ping_log", "");
                    mMonitorResult.getJSONObject("resp_info").put("trace_log", "");
                    break;
                case 1:
                    PingMonitor pingMonitor = new PingMonitor();
                    JSONArray pingResult = pingMonitor.doPing(mHost);
                    mMonitorResult.getJSONObject("resp_info").put("ping_log", pingResult);
                    break;
                case 2:
                    Context ct = getContext();
                    TracerouteMonitor tracerouteMonitor = new TracerouteMonitor(ct);
                    JSONArray traceResult = tracerouteMonitor.doTraceroute(mHost);
                    mMonitorResult.getJSONObject("resp_info").put("trace_log", traceResult);
                    break;
                case 3:
                    mMonitorResult.getJSONObject("resp_info").put("ping_log",
                            new PingMonitor().doPing(mHost));
                    mMonitorResult.getJSONObject("resp_info").put("trace_log",
                            new TracerouteMonitor(getContext()).doTraceroute(mHost));
                    break;
                default:
                    //nothing
                    break;
            }
        }
    }

    private boolean parseUrl(String url) {
        boolean ok = true;
        Pattern p = Pattern.compile("^(http://|https://)?([\\w\\.\\_\\-]+)(:(\\d*))?(/?.*?)$",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url);
        if (m.find()) {
            // the scheme group is optional and may be null
            if ("https://".equalsIgnoreCase(m.group(1))) {
                mIsHttps = true;
                mPort = 443;
            } else {
                mIsHttps = false;
                mPort = 80;
            }

            mHost = m.group(2);

            String tmp = m.group(4);
            if (tmp != null && tmp.length() > 0) {
                // An explicit port overrides the scheme default.
                mPort = Integer.parseInt(tmp);
            }

            tmp = m.group(5);
            if (tmp != null && !tmp.equals("")) {
                mUrlPath = tmp;
            } else {
                mUrlPath = "/";
            }
        } else {
            ok = false;
        }
        return ok;
    }

    private String joinURL(String currentUri, String newUrl) {
        Pattern p = Pattern.compile("https?://.*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(newUrl);

        if (!m.find()) {
            p =
                    Pattern.compile("^(http://|https://)?([\\w\\.\\_\\-]+)(:(\\d*))?(/?.*?)$",
                            Pattern.CASE_INSENSITIVE);
            m = p.matcher(currentUri);

            if (m.find()) {
                // Keeps the scheme, host and any explicit port of the current URL.
                String ret = (m.group(1) != null ? m.group(1) : "") + m.group(2);
                if (m.group(4) != null) {
                    ret += ":" + m.group(4);
                }
                if (newUrl.startsWith("/")) {
                    ret += newUrl;
                } else {
                    String path = m.group(5);
                    if (path != null && !path.equals("")) {
                        int ind = path.lastIndexOf('/');
                        if (ind >= 0) {
                            ret += path.substring(0, ind + 1);
                        }
                        ret += newUrl;
                    } else {
                        // With no current path, the relative value is placed under the root.
                        ret += "/" + newUrl;
                    }
                }
                newUrl = ret;
            }
        }

        return newUrl;
    }

    /**
     * Returns a bit mask: 1 if correctStr is missing from the body, 2 if errorStr is present, so 3
     * means both checks failed and 0 means both passed or none were set.
     */
    private int parseResponse(String respStr, String correctStr, String errorStr) {
        int resp_result = 0;
        if (correctStr == null && errorStr == null) {
            // 正确情况下的返回码
            return resp_result;
        } else {
            String body = respStr;
            // UTF-8 is used unless an HTML meta tag declares another charset.
            String encoding = "UTF-8";
            Pattern p =
                    Pattern.compile("<meta.*?charset=['\"]?([\\w-]+)", Pattern.DOTALL
                            | Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(body);
            if (m.find()) {
                encoding = m.group(1);
            }
            try {
                // Rebuilds the raw bytes from the ISO-8859-1 text and decodes them with the chosen
                // charset; an unknown charset leaves the body as Latin-1 text.
                body = new String(respStr.getBytes("ISO-8859-1"), encoding);
            } catch (UnsupportedEncodingException e) {
            }
            try {

                if (correctStr != null && !body.contains(correctStr)) {
                    resp_result += 1;
                }
                if (errorStr != null && body.contains(errorStr)) {
                    resp_result += 2;
                }
            } catch (Exception e) {
            }

        }
        return resp_result;
    }

    private double currentTimeMillif() {
        // Fractional milliseconds from a monotonic clock; only differences between two calls carry
        // meaning.
        return System.nanoTime() / 1000000.0;
    }

    private String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

}
