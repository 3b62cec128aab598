/*
 * Measures download speed by streaming a file from a configured URL and sampling the bytes
 * received every 500 ms to drive a rotating needle and two speed labels. performTest resets the
 * shared counters, starts the detector thread, resolves the URL and then runs the blocking read
 * loop of downLoadHttpURL on the caller's thread. That loop adds each chunk to volatile counters,
 * which a DownloadTimerTask reads on the Timer thread to compute KB/s, min, max and average, and
 * then posts gauge updates to the UI thread. The timer ends a run by setting runFlag or by setting
 * the activity active, and the read loop answers either signal by stopping. The activity's active
 * flag has two jobs: performTest starts only while it is false, and a true value tells the read
 * loop to show the finish dialog.
 */
package com.lansalio.app.netspeed.net;

import android.net.Proxy;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalio.app.netspeed.NetWorkSpeedActivity;
import com.lansalio.app.netspeed.NetspeedApplication;
import com.lansalio.app.netspeed.R;
import com.lansalio.app.netspeed.db.DataHandler;
import com.lansalio.app.netspeed.line.NetWorkDetector;
import com.lansalio.app.netspeed.util.Log;
import com.lansalio.app.netspeed.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 下载测试 调用方法：开始和停止计数器、取得需要的变量 停止计数器时要检查runing
 */
public class DownloadTesterHelper {

	private NetWorkSpeedActivity mainAct = null;

	/**
	 * Bytes received since the last gauge update. The read loop adds to it and the timer's UI step
	 * clears it, so each tick turns one window's count into a speed.
	 */
	private volatile int sec_total_read = 0;// 每个计时周期(500毫秒)读取到的字节数
	private volatile int total_read = 0; // 读取到的总字节数
	private NetWorkDetector detector;
	/**
	 * Set true at the start of a run. It becomes false once end of stream has been seen more than
	 * three times, which makes the timer show the download error instead of a result.
	 */
	private volatile boolean running = false; // 用于判断本机网络状态的标记
	private volatile float max_read = 0; // 最大速度(KB/s)
	/**
	 * Starts far above any real sample so that the first measured speed replaces it.
	 */
	private volatile float min_read = 5120 * 1000;// 最小速度(KB/s)
	private float avg_read = 0; // 平均速度(KB/s)
	private float avg_speed = 0;
	private Timer runTimer = null;
	private TextView mTxtCurrSpeed;
	private TextView mTxtAvgSpeed;
	private ImageView mImgPoint;
	/**
	 * Byte cap (1 MB) on non-WIFI networks, compared against totalSize by the timer.
	 */
	private int maxSize = 1024 * 1024;
	private volatile int totalSize = 0;
	/**
	 * Needle angle after the last animation, used as the start angle of the next one.
	 */
	private int oldDegree = 0;
	private String netType = "";
	private String url = "http://bcscdn.baidu.com/newsapp/baidunewsapp.apk";
	private String host = "";
	private String uri = "";
	private int port = 0;
	/**
	 * Pivot point of the needle rotation, recomputed from the image size on every tick.
	 */
	private int rx, ry;
	/**
	 * Counts reads that returned -1 during the current run.
	 */
	private int spide = 0;
	/**
	 * Set by the timer's UI step to make the read loop exit with loop = true.
	 */
	private volatile boolean runFlag = false;
	/**
	 * Cleared on the first read loop of this instance and never reset by performTest.
	 */
	private boolean runFrist = true;// 测试是否是第一次运行

	public DownloadTesterHelper(NetWorkSpeedActivity act,
			TextView txtCurrSpeed, TextView txtAvgSpeed, ImageView imgPoint,
			NetWorkDetector detector, String netType) {
		mainAct = act;
		mTxtAvgSpeed = txtAvgSpeed;
		mTxtCurrSpeed = txtCurrSpeed;
		mImgPoint = imgPoint;
		this.detector = detector;
		this.netType = netType;
	}

	/**
	 * Leaves mainAct and detector null, so the other constructor is needed before performTest,
	 * which dereferences both.
	 */
	public DownloadTesterHelper() {
		super();
	}

	public TextView getmTxtCurrSpeed() {
		return mTxtCurrSpeed;
	}

	public void setmTxtCurrSpeed(TextView mTxtCurrSpeed) {
		this.mTxtCurrSpeed = mTxtCurrSpeed;
	}

	/**
	 * 执行网络下载速度检测
	 */
	public boolean performTest() {
		// 是否开始检测
		if (!mainAct.isActive()) {
			// Reset every per-run value that the timer and read loop accumulate, so nothing
			// carries over from the previous test.
			runFlag = false;
			sec_total_read = 0;
			total_read = 0;
			totalSize = 0;
			max_read = 0;
			min_read = 5120 * 1000;
			running = true;

			spide = 0;
			oldDegree = 0;

			// The detector runs on its own thread; the number of points it collects in mPoints
			// decides when the timer ends the test.
			detector.mLoop = true; // 开启循环取数据线程
			new Thread(detector).start();
			try {
				// Stored URL first. Any exception keeps the URL already held in the field.
				DataHandler db = new DataHandler(mainAct);
				url = db.getAppData("speedurl");
				db.close();
			} catch (Exception e) {
				// 读取失败时保留原地址
			}
			if (url == null || url.length() == 0) {
				url = NetspeedApplication.getApplication(mainAct).readString(
						"l");
			}

			// 拆分出主机、端口和路径
			Pattern pattern = Pattern
					.compile(
							"^(http://)?([\\w\\.\\_\\-]+)(:(\\d*))?(/?.*?)$",
							Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);

			if (matcher.find()) {
				port = 80;
				host = matcher.group(2);
				String tmp = matcher.group(4);
				if (tmp != null && tmp.length() > 0) {
					port = Integer.parseInt(tmp);
				}

				tmp = matcher.group(5);
				// An empty path becomes "/" so that a request line built from it is still valid.
				if (tmp == null || tmp.equals("")) {
					uri = "/";
				} else {
					uri = tmp;
				}
			}
			// Blocks until the download stops. It returns true when stopped by runFlag or repeated
			// end of stream, and false after a connect error or when the finish dialog was
			// triggered by the active flag.
			return downLoadHttpURL();
		}
		return false;
	}

	/**
	 * Raw socket variant that sends a minimal HTTP/1.0 GET built from host, port and uri. It reads
	 * before checking runFlag, so the response headers are counted as downloaded bytes too.
	 */
	private boolean downLoad() {
		// 定义变量
		Socket sock = new Socket();
		InputStream is = null;

		boolean loop = false;
		byte[] buf;
		int cnum = 0;

		try {
			try {
				System.out.println("url:" + url);
				// Connecting has a 5 second limit; a failure lands in the catch, which shows the
				// connect error.
				sock.connect(new InetSocketAddress(host, port), 5000);
				sock.getOutputStream().write(
						("GET " + uri + " HTTP/1.0\r\n" + "Host: " + host + ":"
								+ port + "\r\n\r\n").getBytes("US-ASCII"));
				// 取数据
				is = sock.getInputStream();

				runTimer = new Timer();
				// The timer starts only after the connection is up; its first tick at delay 0 is
				// discarded by DownloadTimerTask.
				runTimer.schedule(new DownloadTimerTask(), 0, 500);
				buf = new byte[10240];

				// 循环取数据

				while (true) {
					cnum = is.read(buf);
					if (runFlag) {
						loop = true;
						break;
					} else if (cnum == -1) {// 断开,重试3次
						// A closed stream keeps returning -1, so the fourth such read (spide 4)
						// marks the run failed.
						spide++;
						if (spide > 3) {
							running = false;
							mainAct.setActive(false);
							loop = true;
							break;
						}
					} else {
						// The timer sets the activity active once enough data has been measured;
						// the next chunk shows the results and clears the flag.
						if (mainAct.isActive()) {
							mainAct.runOnUiThread(new Thread() {
								@Override
								public void run() {
									mainAct.showFinishDialog(avg_read, max_read,
											min_read, oldDegree, rx, ry);
								}
							});
							if (runTimer != null) {
								runTimer.cancel();
								runTimer = null;
							}
							mainAct.setActive(false);
							loop = true;
						}
						total_read += cnum;
						sec_total_read += cnum;
						totalSize += cnum;
					}
				}
			} catch (Exception e) {
				// Any I/O error shows the connect error dialog, stops sampling and resets the
				// active flag, and the method returns false.
				Log.debug(Util.printException(e));
				mainAct.runOnUiThread(new Thread() {
					@Override
					public void run() {
						mainAct.showConnectErrorDialog();
					}
				});
				if (runTimer != null) {
					runTimer.cancel();
					runTimer = null;
				}
				mainAct.setActive(false);
				loop = false;
			}
		} catch (Throwable t) {
			// 其他错误忽略
		} finally {

			// 关闭流
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException is2) {
					is2.printStackTrace();
				}

			}
		}
		return loop;
	}

	/**
	 * Variant used by performTest. It opens url directly with HttpURLConnection and counts only
	 * the response body.
	 */
	private boolean downLoadHttpURL() {

		URL httpUrl = null;
		HttpURLConnection uRLConnection = null;
		InputStream is = null;

		boolean loop = false;
		byte[] buf;
		int cnum = 0;
		try {
			try {
				httpUrl = new URL(url);
				uRLConnection = (HttpURLConnection) httpUrl.openConnection();// 返回一个
																				// URLConnection
																				// 对象，它表示到URL所引用的远程对象的连接
				// 取数据

				is = uRLConnection.getInputStream();

				runTimer = new Timer();
				runTimer.schedule(new DownloadTimerTask(), 0, 500);
				buf = new byte[10240];
				// 循环取数据

				while (true) {

					// Runs once per helper instance, on the first loop pass, before any data is
					// read.
					if (runFrist) {
						mainAct.startBtTextFlag = false;
						runFrist = false;
					}
					// runFlag is checked before every read, so the timer can stop the loop between
					// chunks.
					if (runFlag) {
						loop = true;
						break;
					} else {
						cnum = is.read(buf);
						if (cnum == -1) {// 断开,重试3次
							spide++;
							if (spide > 3) {
								running = false;
								mainAct.setActive(false);
								loop = true;
								break;
							}
						} else {
							// A chunk that arrives while the activity is active ends the test with
							// loop still false; that chunk is not counted.
							if (mainAct.isActive()) {
								mainAct.runOnUiThread(new Thread() {
									@Override
									public void run() {
										mainAct.showFinishDialog(avg_read, max_read,
												min_read, oldDegree, rx, ry);
									}
								});
								if (runTimer != null) {
									runTimer.cancel();
									runTimer = null;
								}
								mainAct.setActive(false);
								break;
							}

							total_read += cnum;
							sec_total_read += cnum;
							totalSize += cnum;
						}
					}
				}
			} catch (Exception e) {
				Log.debug(Util.printException(e));
				mainAct.runOnUiThread(new Thread() {
					@Override
					public void run() {
						mainAct.showConnectErrorDialog();
					}
				});
				if (runTimer != null) {
					runTimer.cancel();
					runTimer = null;
				}
				mainAct.setActive(false);
				loop = false;
			}
		} catch (Throwable t) {
			// 其他错误忽略
		} finally {

			// 关闭流
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (uRLConnection != null) {
				try {
					uRLConnection.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return loop;
	}

	/**
	 * Variant that uses the Apache HttpClient and routes through a fixed proxy on port 80 whenever
	 * a default proxy host exists.
	 */
	private boolean downLoadHttpClient() {

		HttpClient httpClient = new DefaultHttpClient();
		InputStream is = null;
		boolean loop = false;
		byte[] buf;
		int cnum = 0;
		try {
			try {
				if (isWap()) {
					HttpHost proxy = new HttpHost("10.0.0.172", 80);
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
				HttpGet httpGet = new HttpGet(url);

				// 30 second connect and read timeouts; hitting one throws into the catch below and
				// shows the connect error.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 30000);

				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();

				is = entity.getContent();

				runTimer = new Timer();
				runTimer.schedule(new DownloadTimerTask(), 0, 500);
				buf = new byte[10240];
				// 循环取数据

				while (true) {
					if (runFlag) {
						loop = true;
						break;
					} else {
						cnum = is.read(buf);
						if (cnum == -1) {// 断开,重试3次
							spide++;
							if (spide > 3) {
								running = false;
								mainAct.setActive(false);
								loop = true;
								break;
							}
						} else {
							if (mainAct.isActive()) {
								mainAct.runOnUiThread(new Thread() {
									@Override
									public void run() {
										mainAct.showFinishDialog(avg_read, max_read,
												min_read, oldDegree, rx, ry);
									}
								});
								if (runTimer != null) {
									runTimer.cancel();
									runTimer = null;
								}
								mainAct.setActive(false);
								break;
							}

							total_read += cnum;
							sec_total_read += cnum;
							totalSize += cnum;
						}
					}
				}
			} catch (Exception e) {
				Log.debug(Util.printException(e));
				mainAct.runOnUiThread(new Thread() {
					@Override
					public void run() {
						mainAct.showConnectErrorDialog();
					}
				});
				if (runTimer != null) {
					runTimer.cancel();
					runTimer = null;
				}
				mainAct.setActive(false);
				loop = false;
			}
		} catch (Throwable t) {
			// 其他错误忽略
		} finally {

			// 关闭流
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (httpClient != null) {
				try {
					// Shutting down the connection manager releases the pooled connection after
					// the stream is closed.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
		return loop;
	}

	/**
	 * 存在默认代理时视为 WAP 接入
	 */
	private boolean isWap() {
		boolean results = false;

		// Any non-null default proxy host counts as WAP, whatever the network type.
		String proxy_host = android.net.Proxy.getDefaultHost();
		if (proxy_host != null) {
			results = true;
		}
		return results;
	}

	/**
	 * 计时类
	 */
	private class DownloadTimerTask extends TimerTask {

		/**
		 * Starts at -1 so the first tick makes it 0 and is discarded; from then on count equals
		 * the number of measured ticks.
		 */
		public int count = -1;
		// 仪表盘线的开始角度
		float[] degrees = { 0, 30, 60, 90, 120, 150, 180 };
		// 各刻度对应的速度(KB/s)
		int[] ss = { 0, 128, 256, 512, 1024, 2048, 5120 };

		@Override
		public void run() {
			count++;
			// The first window may hold bytes buffered before the timer started, so it is dropped
			// and the averages restart.
			if (count <= 0) {// 第一次读取数据丢弃
				sec_total_read = 0;
				avg_read = 0;
				avg_speed = 0;
			} else {
				// 当前速度(KB/s)
				final float currSpeed = sec_total_read / 1024.0f * 2;
				// One 500 ms window times two gives KB/s, e.g. 51200 bytes gives 50 KB and 100
				// KB/s. avg_speed holds the running sum and AvgSpeed divides it by count.
				avg_speed += currSpeed;
				final float AvgSpeed = avg_speed / count;

				// 最小速度
				if (currSpeed >= 0 && min_read > currSpeed) {
					min_read = currSpeed;
				}
				// 最大速度
				if (currSpeed > max_read) {
					max_read = currSpeed;
				}
				// Integer math, e.g. width 350 with no padding gives rx = 350*67/152 = 154; a
				// height of 200 gives ry = 100 - 350/35 = 90.
				rx = mImgPoint.getPaddingLeft()
						+ (mImgPoint.getWidth() - mImgPoint.getPaddingLeft())
						* 67 / 152;
				ry = mImgPoint.getPaddingTop()
						+ (mImgPoint.getHeight() - mImgPoint.getPaddingTop())
						/ 2 - mImgPoint.getWidth() / 35;
				// 仪表盘
				mainAct.runOnUiThread(new Thread() {
					@Override
					public void run() {
						int newDegree = getDegree(currSpeed);

						RotateAnimation drawableRotate = new RotateAnimation(
								oldDegree, newDegree, rx, ry);

						// Keep updating while the detector has fewer than 10 points and the stream
						// is alive; otherwise stop the loop and report.
						if (detector.mPoints.size() < 10 && running) {
							// 有新数值进来后更新显示
							// 以下代码是 平均速度
							mTxtAvgSpeed.setText(mainAct.getString(
									R.string.dl_avg_speed, AvgSpeed));
							// 以下代码是 实时速度
							mTxtCurrSpeed.setText(mainAct.getString(
									R.string.dl_speed, currSpeed));
							drawableRotate.setDuration(980);
							mImgPoint.startAnimation(drawableRotate);
							detector.setNetWorkSpeed(currSpeed);
							// Cleared here on the UI thread after the value was shown, so bytes
							// that arrive before this runs are dropped from the next window.
							sec_total_read = 0;
							oldDegree = newDegree;
						} else {
							runFlag = true;
							avg_read = AvgSpeed;
							// A download that ended early is not a result: the timer thread
							// shows its error and stops the timer.
							if (running) {
								mainAct.showFinishDialog(avg_read, max_read,
										min_read, oldDegree, rx, ry);
								if (runTimer != null) {
									runTimer.cancel();
									runTimer = null;
								}
							}
							mainAct.setActive(false);
						}
					}
				});
				try { // 尽量读取多的数据，也就相当于是尽量消耗流量，即便消耗流量，也不能超过流量上线
					// On WIFI the byte cap is disabled by resetting the running total every tick.
					if ("WIFI".equals(netType)) {
						totalSize = 0;
					}
					if (detector.mPoints.size() >= 10 || !running
							|| maxSize <= totalSize) {
						avg_read = AvgSpeed;
						// Setting the activity active is the stop signal the read loop checks on
						// its next chunk.
						mainAct.setActive(true);
					}

					Thread.sleep(100);
				} catch (InterruptedException e) {
					if (Util.isDebugMode(mainAct)) {
						e.printStackTrace();
					}
				}
				// A stream that ended early shows the download error and stops sampling instead of
				// showing results.
				if (!running) {
					mainAct.runOnUiThread(new Thread() {
						@Override
						public void run() {
							mainAct.showDownloadErrorDialog();
						}
					});
					if (runTimer != null) {
						runTimer.cancel();
						runTimer = null;
					}
					mainAct.setActive(false);
				}
			}
		}

		/**
		 * Maps KB/s onto a 0–180 degree dial with 30 degrees per band, linear inside each band.
		 * For example, 384 falls in [256, 512) and gives 60 + 128*30/256 = 75.
		 */
		private int getDegree(float value) {
			int tmp_degree = 0;

			if (value < ss[1]) {
				tmp_degree = (int) ((degrees[0] + (value - ss[0]) * 30
						/ (ss[1] - ss[0])));
			} else if ((value >= ss[1]) && (value < ss[2])) {
				tmp_degree = (int) ((degrees[1] + (value - ss[1]) * 30
						/ (ss[2] - ss[1])));
			} else if ((value >= ss[2]) && (value < ss[3])) {
				tmp_degree = (int) ((degrees[2] + (value - ss[2]) * 30
						/ (ss[3] - ss[2])));
			} else if ((value >= ss[3]) && (value < ss[4])) {
				tmp_degree = (int) ((degrees[3] + (value - ss[3]) * 30
						/ (ss[4] - ss[3])));
			} else if ((value >= ss[4]) && (value < ss[5])) {
				tmp_degree = (int) ((degrees[4] + (value - ss[4]) * 30
						/ (ss[5] - ss[4])));
			} else if ((value >= ss[5]) && (value < ss[6])) {
				tmp_degree = (int) ((degrees[5] + (value - ss[5]) * 30
						/ (ss[6] - ss[5])));
			} else {
				// 5120 KB/s or more pins the needle at 180 degrees.
				tmp_degree = (int) (degrees[6]);
			}

			return tmp_degree;
		}

	}

}
