/*
 * Adapts download testing to the Tester interface. setupViews looks up the speed labels, the dial
 * needle and the graph from the activity, and prepareTest resets both labels to 0.0. performTest
 * passes these views and the net type to a new DownloadTesterHelper and returns its result.
 * isActive and setActive read and write the volatile wantStop flag, and cleanupTest sets it to
 * false.
 */
package com.lansalio.app.netspeed.net;

import android.widget.ImageView;
import android.widget.TextView;

import com.lansalio.app.netspeed.NetWorkSpeedActivity;
import com.lansalio.app.netspeed.R;
import com.lansalio.app.netspeed.line.NetWorkDetector;
import com.lansalio.app.netspeed.net.iter.Tester;

// 下载测速实现类
public class DownloadTester implements Tester {

	// 刻度盘刻度
	private ImageView mImgPoint;

	// 实时速度实例
	public TextView mTxtCurrSpeed;

	// 平均速度实例
	public TextView mTxtAvgSpeed;

	// Actity引用
	private NetWorkSpeedActivity mainAct;

	private NetWorkDetector detector;

	/**
	 * Volatile, so a value written on one thread is visible to another.
	 */
	private volatile boolean wantStop = false;

	private String netType = "";

	@Override
	public void setupViews(NetWorkSpeedActivity mainActivity) {
		mainAct = mainActivity;
		mTxtCurrSpeed = (TextView) mainActivity.findViewById(R.id.txt_currspeed);
		mTxtAvgSpeed = (TextView) mainActivity.findViewById(R.id.txt_avgspeed);
		mImgPoint = (ImageView) mainActivity.findViewById(R.id.iv_neelde);
		// performTest uses these fields, so setupViews must run first.
		detector = mainActivity.getDetector();
	}

	@Override
	public void prepareTest() {
		if (mTxtCurrSpeed != null) {

			mTxtCurrSpeed.setText(mainAct.getString(R.string.dl_speed, 0.0f));
		}

		if (mTxtAvgSpeed != null) {
			mTxtAvgSpeed.setText(mainAct.getString(R.string.dl_avg_speed, 0.0f));
		}
	}

	@Override
	public boolean performTest() {
		// 開始執行下載測速
		DownloadTesterHelper dlTester = new DownloadTesterHelper(mainAct, mTxtCurrSpeed,
				mTxtAvgSpeed, mImgPoint, detector, netType);

		return dlTester.performTest();
	}

	@Override
	public void cleanupTest() {
		setActive(false);
	}

	@Override
	public boolean isActive() {
		// Returns the value last passed to setActive, which is false initially and after
		// cleanupTest.
		return wantStop;
	}

	@Override
	public void setActive(boolean value) {
		wantStop = value;
	}


	@Override
	public void setNetType(String netType) {
		this.netType = netType;
	}
}
