/*
 * Runs the main speed-test screen. It lays out a dial with a needle and a NetWorkDetector view,
 * polls the active connection type once a second through a Timer, and has its worker and timer
 * threads report back through one main-thread Handler keyed by the MSG_ constants. A start click
 * locks the button and begins a 200 ms button-text animation. The first tick of that animation
 * schedules a background fetch of a JSON config, and on success the Tester runs on its own thread.
 * Public methods such as showFinishDialog and the two error handlers end a run, and a separate
 * background request can raise a new-version dialog.
 */
package com.lansalio.app.netspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lansalio.app.netspeed.db.DataHandler;
import com.lansalio.app.netspeed.line.NetWorkDetector;
import com.lansalio.app.netspeed.net.DownloadTester;
import com.lansalio.app.netspeed.net.iter.Tester;
import com.lansalio.app.netspeed.util.Tools;
import com.lansalio.app.netspeed.util.Util;
import com.umeng.update.UmengUpdateAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NetWorkSpeedActivity extends Activity implements
		View.OnClickListener {
	/**
	 * One minute in milliseconds (60 * 1000 = 60000); it is public and not final, so any class can
	 * change it.
	 */
	public static long TIME_UNIT = 60 * 1000;

	public static final String TAG = "NetSpeed";

	private Tester tester;
	private NetWorkDetector detector;

	/**
	 * Handler message codes that handleMessage switches on; startBtCh and doublePressExit remove
	 * pending MSG_WARNING_CHECK messages to stop the button animation.
	 */
	private final int MSG_NETWORK_CHANGED = 0;
	private final int MSG_NEW_VERSION_FOUND = 1;
	private final int MSG_WARNING_NO_NET = 2;
	private final int MSG_WARNING_CHECK = 3;
	private final int MSG_WARNING_SPEED = 4;

	public Button btnStart;
	private TextView mTxtConnType;
	/**
	 * Last connection label the handler received; it is compared with nonet to refuse a start and
	 * to make the background requests wait while there is no network.
	 */
	String mStrConnType = "";

	String ProvidersName = null;
	private int netWorktype = -1;// -1表示尚未获取网络类型
	private String netWorkName;

	private TextView mTxtCurrSpeed;
	private TextView mTxtAvgSpeed;
	private ImageView mImgPoint;
	private TextView mIp;
	private TextView mAddread;

	private String type;
	private String nonet;
	private String ip;

	/**
	 * speeding is true while a run is under way and gates the button-text animation; runFinsh lets
	 * showFinishDialog act once per run and is set again by each start click.
	 */
	private boolean speeding = true;
	private boolean runFinsh = true;
	private ImageView iv;

	/** 屏幕的宽度 */
	private int width;
	/** 屏幕的高度 */
	private int height;
	public boolean startBtTextFlag;// 开始按钮的文本标示，检测是true ，检测中是false;
	/**
	 * Once the animation runs this holds a string resource id; the initial 1 matches none of the
	 * ids in startText, so the first tick takes the default branch.
	 */
	private int startBtText = 1;// 开始按钮文本的内容，目前分别有四个动态文本
	/** 表盘背景图片 */
	public Bitmap frameBack;
	String resolution;
	/**
	 * oldDegree, rx and ry are saved by showFinishDialog; rx and ry are the pivot that onResume
	 * uses to bring the needle back to zero.
	 */
	private int oldDegree;
	private int rx;
	private int ry;
	boolean mLastBackQuit;
	String imsi;
	String latitude;
	String longitude;
	String net_data_conn;
	String net_mode;
	String net_type;
	/**
	 * Created as a field on the main thread, so messages sent from the timer and worker threads
	 * are handled on the UI thread, where views may be touched.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_CHANGED:
				mStrConnType = (String) msg.obj;
				if (mTxtConnType != null) {
					mTxtConnType.setText(getString(R.string.network_type,
							msg.obj));
					// Cellular details are read only when the label is not WIFI. The value -1
					// means not yet read, so the first message always reads it. After that a 4G
					// reading is kept, while 3G or any other value is read again on every message.
					// For example, a move from 3G to 4G is picked up, but 4G stays until onResume
					// resets the value to -1.
					if (!"WIFI".equals(type)) {
						if (netWorktype == -1) {
							netWorktype = Tools.getNetWorkType(NetWorkSpeedActivity.this);
							netWorkName = Tools.getNetName(NetWorkSpeedActivity.this);
						} else {
							if (Tools.getNetType(netWorktype).equals("3G")
									|| Tools.getNetType(netWorktype).equals("4G")) {
								if (Tools.getNetType(netWorktype).equals("3G")) {
									netWorktype = Tools.getNetWorkType(NetWorkSpeedActivity.this);
									netWorkName = Tools.getNetName(NetWorkSpeedActivity.this);
								}
							} else {
								netWorktype = Tools.getNetWorkType(NetWorkSpeedActivity.this);
								netWorkName = Tools.getNetName(NetWorkSpeedActivity.this);
							}
						}
					}
				}
				break;
			case MSG_NEW_VERSION_FOUND:
				startBtCh();
				// The message carries the version string from requestCheckUpdate, which the Yes
				// button parses as a Uri for ACTION_VIEW; a failure to start the activity is
				// caught and ignored.
				final String newVersionUrl = (String) msg.obj;
				AlertDialog dlg = new AlertDialog.Builder(
						NetWorkSpeedActivity.this)
						.setCancelable(false)
						.setTitle(getText(R.string.app_name))
						.setMessage(getString(R.string.found_new_version))
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(newVersionUrl)));
										} catch (Exception e) {
										}
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								})
						.create();

				dlg.show();
				break;
			// Sent by requestDownUrl on every failure path; it toasts the no-network error and
			// releases the button, which also stops the text animation.
			case MSG_WARNING_NO_NET:
				showMessage(R.string.typical_error_unknownhost);
				startBtCh();
				break;
			// Animation tick; once a run has finished, speeding is false and the chain of 200 ms
			// ticks stops here.
			case MSG_WARNING_CHECK:
				if (speeding) {
					startText();
				}
				break;
			// Scheduled once by the first tick of startText; the config request blocks on network
			// I/O, so it runs off the UI thread.
			case MSG_WARNING_SPEED:
				new Thread() {
					public void run() {
						requestDownUrl();
					}
				}.start();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Runs every second on the Timer's own thread; updateNetworkType only reads
	 * ConnectivityManager and posts the result to the handler.
	 */
	private class UpdateNetworkTypeTask extends TimerTask {

		public void run() {
			updateNetworkType();
		}

	}

	String CityName;
	private Timer networkTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the update agent check for updates on any connection, not only Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		// Stored as, for example, 480*800 and matched against 240*320 below.
		resolution = width + "*" + height;
		int density = dm.densityDpi;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		// Screens at 240 dpi get a different needle drawable.
		if (density == 240) {
			if (iv == null) {
				iv = (ImageView) findViewById(R.id.iv_neelde);
			}
			if (iv != null) {
				iv.setImageResource(R.drawable.needle_hl);
			}
		}
		MobclickAgent.onError(this);
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout_dashboard);
		if (layout != null) {
			// 背景表盘图片作用外框
			frameBack = ((BitmapDrawable) layout.getBackground()).getBitmap();
		}
		if (iv == null) {
			iv = (ImageView) findViewById(R.id.iv_neelde);
		}
		// Needle padding scales with the screen. For 480x800, left = 480/4 - (int)14.4 = 120 - 14
		// = 106, and bottom = (int)6.56 = 6. The two special cases below drop the bottom padding
		// for a fixed top of 31, and a 768-pixel width also adds 31 to the left.
		double f1 = 0.03;
		double f2 = 0.0082;
		int leftpadding = width / 4 - (int) (width * f1);
		int be = (int) (height * f2);
		if (iv != null) {
			iv.setPadding(leftpadding, 0, 0, be);
			if ("240*320".equalsIgnoreCase(resolution)) {
				iv.setPadding(leftpadding, 31, 0, 0);
			}
			if (width == 768) {
				iv.setPadding(leftpadding + 31, 31, 0, 0);
			}
		}
		// Built after frameBack is read, because it takes that bitmap; it is added at index 0 so
		// it is drawn beneath the dashboard's other children.
		detector = new NetWorkDetector(this, frameBack);
		if (layout != null) {
			layout.addView(detector, 0);
		}
		nonet = getString(R.string.network_unknown);
		// Must follow setContentView, since it looks up views and hands this activity to a new
		// tester.
		initialize();
		// Posting defers the update check until the main loop runs after onCreate; the request
		// itself runs on a new thread because it blocks on the network.
		handler.post(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						requestCheckUpdate();
					}
				}.start();
			}
		});
		// The first run is immediate and the task then repeats every 1000 ms until onDestroy
		// cancels the timer.
		networkTimer = new Timer();
		networkTimer.schedule(new UpdateNetworkTypeTask(), 0, 1000);

	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces the handler to read the cellular type again on its next network message.
		netWorktype = -1;
		if (btnStart != null) {
			// After a finished run, the needle is animated from 0 to 0 degrees about the saved
			// pivot, and fillAfter keeps it resting at zero; the detector's points are also
			// cleared.
			if (!speeding) {
				RotateAnimation animation = new RotateAnimation(0, 0, rx, ry);
				animation.setDuration(980);
				animation.setFillAfter(true);
				mImgPoint.startAnimation(animation);
				detector.mPoints.clear();
			}
			startBtCh();
			mTxtAvgSpeed.setText("0.00KB/s");
			mTxtCurrSpeed.setText("0.00KB/s");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first back event counts, and held-key repeats fall through to the default
		// handling; the search key is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			doublePressExit();
		} else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * A second back press within 5000 ms ends the process; otherwise a TimerTask clears
	 * mLastBackQuit once that window passes. Each first press creates a new Timer.
	 */
	private void doublePressExit() {
		if (mLastBackQuit) {
			handler.removeMessages(MSG_WARNING_CHECK);
			System.exit(0);
		} else {
			mLastBackQuit = true;
			showMessage(R.string.msg_back_quit);
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					mLastBackQuit = false;
				}
			};

			timer.schedule(timerTask, 5000);
		}
	}

	private void initialize() {
		this.btnStart = ((Button) findViewById(R.id.btnStart));
		this.mTxtConnType = ((TextView) findViewById(R.id.txt_conntype));
		mIp = (TextView) findViewById(R.id.txt_ip);
		mAddread = (TextView) findViewById(R.id.txt_addread);
		// The tester gets this activity in setupViews before prepareTest; the speed text views are
		// found last and are first used in onResume.
		updateNetworkType();
		this.tester = new DownloadTester();
		this.tester.setupViews(this);
		this.tester.prepareTest();
		this.mTxtCurrSpeed = (TextView) findViewById(R.id.txt_currspeed);
		this.mTxtAvgSpeed = (TextView) findViewById(R.id.txt_avgspeed);
		this.mImgPoint = (ImageView) findViewById(R.id.iv_neelde);
	}

	/**
	 * Ends a run after a download failure: it releases the button, clears the detector points,
	 * sets its mLoop flag to false, then shows a toast.
	 */
	public void showDownloadErrorDialog() {
		startBtCh();
		detector.mPoints.clear();
		detector.mLoop = false;
		showMessage(R.string.file_err_mg);
	}

	/**
	 * Like the download error, but shown as a dialog; mLoop is set to false only when the user
	 * presses the dialog's button.
	 */
	public void showConnectErrorDialog() {
		detector.mPoints.clear();
		startBtCh();
		new AlertDialog.Builder(this)
				.setTitle(R.string.network_err_title)
				.setMessage(R.string.network_err_mg)
				.setNegativeButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								detector.mPoints.clear();
								btnStart.setClickable(true);
								btnStart.setEnabled(true);
								detector.mLoop = false;
							}
						}).create().show();
	}

	public void showFinishDialog(float avgSpeedT, float maxSpeedT,
			float minSpeedT, int bushu, int rxt, int ryt) {
		// The runFinsh guard makes repeat calls within one run do nothing. The intent passes the
		// width, average and max speed, the network type code, its name and the label to
		// FinishActivity.
		if (runFinsh) {// 只执行一次
			speeding = false;
			this.oldDegree = bushu;
			this.rx = rxt;
			this.ry = ryt;
			Intent intent = new Intent();
			intent.setClass(this, FinishActivity.class);
			intent.putExtra("width", width);
			intent.putExtra("avgSpeed", avgSpeedT);
			intent.putExtra("maxSpeed", maxSpeedT);
			intent.putExtra("netWorktype", netWorktype);
			intent.putExtra("netWorkName", netWorkName);
			intent.putExtra("netType", mTxtConnType.getText());
			startActivity(intent);
			runFinsh = false;
			detector.mLoop = false;
		}
	}

	public void onStartMonitoringClick(View view) {
		// Refuses to start while the label reads no network. Otherwise it locks the button, resets
		// startBtText to 1 and sends the first animation tick; the test itself starts later from
		// that tick chain, not here.
		if (nonet.equals(mStrConnType)) {
			showMessage(R.string.typical_error_unknownhost);
		} else {
			this.runFinsh = true;
			speeding = true;
			this.btnStart.setClickable(false);
			this.btnStart.setEnabled(false);
			startBtText = 1;
			startBtTextFlag = true;
			Message msg = new Message();
			msg.what = MSG_WARNING_CHECK;
			handler.sendMessage(msg);
		}
	}

	/**
	 * updateNetworkType posts its result rather than applying it, and this method runs on the UI
	 * thread. The check below therefore uses the label from the last handled message. Returns true
	 * once the tester thread has started.
	 */
	private boolean launch() {
		updateNetworkType();
		if (nonet.equals(mStrConnType)) {
			showMessage(R.string.typical_error_unknownhost);
			return false;
		} else {
			this.tester.setNetType(type);
			Map<String, String> event = new HashMap<String, String>();
			event.put("netType", mStrConnType);
			MobclickAgent.onEvent(this, "EVENT_CLICK_RUN", event);
			new Thread() {
				public void run() {
					// The tester is marked inactive before performTest runs on this worker thread.
					NetWorkSpeedActivity.this.setActive(false);
					NetWorkSpeedActivity.this.tester.performTest();
				}
			}.start();
			return true;
		}
	}

	private void updateNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = manager.getActiveNetworkInfo();
		// The label is the type name, such as WIFI; for cellular it becomes type/subtype, such as
		// MOBILE/UMTS, or the type name alone when the subtype is empty.
		if (netinfo == null) {
			type = getString(R.string.network_unknown);
		} else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			type = netinfo.getSubtypeName().length() == 0 ? netinfo
					.getTypeName() : netinfo.getTypeName() + "/"
					+ netinfo.getSubtypeName();
		} else {
			type = netinfo.getTypeName();
		}
		Message msg = new Message();
		msg.what = MSG_NETWORK_CHANGED;
		msg.obj = type;
		this.handler.sendMessage(msg);
	}

	private void startSpeed() {
		// If the tester reports active, it is only set active again; otherwise it is cleared and
		// launch starts a new test. onClick works the same way but also blocks clicks when launch
		// succeeds.
		if (this.tester.isActive()) {
			this.tester.setActive(true);
		} else {
			this.tester.setActive(false);

			launch();
		}
	}

	public boolean isActive() {
		return tester.isActive();
	}

	public void setActive(boolean vlue) {
		tester.setActive(vlue);
	}

	public NetWorkDetector getDetector() {
		return detector;
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnStart:
			if (this.tester.isActive()) {
				this.tester.setActive(true);
			} else {
				this.tester.setActive(false);
				if (launch()) {
					this.btnStart.setClickable(false);
				}
			}
			break;
		default:
			break;
		}

	}

	/***
	 * 开始按钮启用
	 */
	private void startBtCh() {
		handler.removeMessages(MSG_WARNING_CHECK);
		this.btnStart.setClickable(true);
		this.btnStart.setEnabled(true);
		this.btnStart.setText(R.string.start_tests);
	}

	/**
	 * 开始检测按钮的文本刷新
	 */
	private void startText() {
		// Each tick advances the label through a four-step cycle and reschedules itself 200 ms
		// later. While startBtTextFlag is true, the check texts cycle. The first tick finds 1,
		// takes the default branch and schedules MSG_WARNING_SPEED 800 ms later, which starts
		// requestDownUrl. Once the flag is false, the in-progress texts cycle instead. startBtCh
		// ends the chain by removing pending ticks.
		if (startBtTextFlag) {
			switch (startBtText) {
			case R.string.speed_check1:
				startBtText = R.string.speed_check2;
				break;
			case R.string.speed_check2:
				startBtText = R.string.speed_check3;
				break;
			case R.string.speed_check3:
				startBtText = R.string.speed_check4;
				break;
			case R.string.speed_check4:
				startBtText = R.string.speed_check1;
				break;
			default:
				startBtText = R.string.speed_check1;
				handler.sendEmptyMessageDelayed(MSG_WARNING_SPEED, 800);
				break;
			}
		} else {
			switch (startBtText) {
			case R.string.speed_ing1:
				startBtText = R.string.speed_ing2;
				break;
			case R.string.speed_ing2:
				startBtText = R.string.speed_ing3;
				break;
			case R.string.speed_ing3:
				startBtText = R.string.speed_ing4;
				break;
			case R.string.speed_ing4:
				startBtText = R.string.speed_ing1;
				break;
			default:
				startBtText = R.string.speed_ing1;
				break;
			}
		}
		btnStart.setText(startBtText);
		handler.sendEmptyMessageDelayed(MSG_WARNING_CHECK, 200);

	}

	/**
	 * Waits in 3-second sleeps while the label reads no network, then POSTs device and version
	 * data as JSON wrapped under a data key. The scheme and host come from NetspeedApplication
	 * keys: s equal to 1 selects https, and t equal to 1 takes the host from e instead of h. A
	 * non-200 reply, a missing update object or an empty version ends quietly, and stack traces
	 * print only in debug mode.
	 */
	private void requestCheckUpdate() {
		JSONObject resp_obj;
		try {
			String nonet = getString(R.string.network_unknown);
			while (this.mStrConnType.equals(nonet)) {
				Thread.sleep(3000);
			}
			NetspeedApplication.getApplication(NetWorkSpeedActivity.this);
			String http_type = "http";
			if (NetspeedApplication.readInt("s") == 1) {
				http_type = "https";
			}
			String urlUpdate = http_type + "://" + NetspeedApplication.readString("h")
					+ "/dpi/vcheck.php";
			if (NetspeedApplication.readInt("t") == 1) {
				urlUpdate = http_type + "://" + NetspeedApplication.readString("e")
						+ "/dpi/vcheck.php";
			}

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);

			JSONObject data = new JSONObject();
			data.put("os_type", "Android");
			data.put("os_ver", Build.VERSION.RELEASE);
			data.put("model_type", Build.BRAND + "," + Build.MODEL);
			data.put("imei", imei);
			data.put("protocal_ver", NetspeedApplication.readString("p"));
			data.put("V", NetspeedApplication.readString("v"));
			data.put("v", pi.versionName);
			System.out.println("data:" + data.toString());
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("data", data);

			URL url = new URL(urlUpdate);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(20 * 1000);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.connect();
			OutputStream out = con.getOutputStream();
			out.write(jsonobj.toString().getBytes());
			out.flush();
			out.close();

			int resp_code = con.getResponseCode();
			if (resp_code != 200) {
				return;
			}

			InputStream in = con.getInputStream();
			if (in == null) {
				return;
			}

			String resp_str = readStream(in);
			System.out.println(resp_str);

			resp_obj = new JSONObject(resp_str);

			if (!resp_obj.has("update")) {
				return;
			}

			// The update object carries into the second block, whose exceptions are swallowed
			// without logging.
			resp_obj = resp_obj.getJSONObject("update");
		} catch (Exception e) {
			if (Util.isDebugMode(this)) {
				e.printStackTrace();
			}
			return;
		}

		try {
			if (!resp_obj.has("version")) {
				return;
			}

			String new_version = resp_obj.getString("version");
			if (new_version.length() <= 0) {
				return;
			}

			// Sent from this worker thread so that the dialog is built on the UI thread.
			Message msg = new Message();
			msg.what = MSG_NEW_VERSION_FOUND;
			msg.obj = new_version;
			this.handler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * GETs the address stored under key r and expects JSON with url and ip fields. The url is
	 * saved as speedurl through DataHandler, then startSpeed is posted to the UI thread. Every
	 * failure, including a missing field, sends MSG_WARNING_NO_NET so that the button is released.
	 */
	private void requestDownUrl() {
		JSONObject resp_obj;
		try {
			String nonet = getString(R.string.network_unknown);
			while (this.mStrConnType.equals(nonet)) {
				Thread.sleep(3000);
			}
			NetspeedApplication.getApplication(NetWorkSpeedActivity.this);
			String urlUpdate = NetspeedApplication.readString("r");

			URL url = new URL(urlUpdate);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(20 * 1000);
			con.setReadTimeout(20 * 1000);
			con.setDoOutput(false);
			con.setUseCaches(false);
			con.connect();

			int resp_code = con.getResponseCode();
			if (resp_code != 200) {
				handler.sendEmptyMessage(MSG_WARNING_NO_NET);
				return;
			}

			InputStream in = con.getInputStream();
			if (in == null) {
				handler.sendEmptyMessage(MSG_WARNING_NO_NET);
				return;
			}

			String resp_str = readStream(in);
			System.out.println(resp_str);

			resp_obj = new JSONObject(resp_str);
		} catch (Exception e) {
			if (Util.isDebugMode(this)) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(MSG_WARNING_NO_NET);
			return;
		}

		try {
			DataHandler db = new DataHandler(this);

			db.saveAppData("speedurl", resp_obj.getString("url"));
			ip = resp_obj.getString("ip");
			db.close();

			handler.post(new Runnable() {
				public void run() {
					startSpeed();
				}
			});
		} catch (Exception e) {
			handler.sendEmptyMessage(MSG_WARNING_NO_NET);
		}
	}

	private void showMessage(int resId) {
		Toast.makeText(NetWorkSpeedActivity.this, resId, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
	 * the whole body as UTF-8; I/O errors propagate to the caller's catch.
	 */
	private String readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return new String(outStream.toByteArray(), "UTF-8");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the once-a-second network polling, which would otherwise keep
		// posting to this activity's handler.
		networkTimer.cancel();
	}

}
