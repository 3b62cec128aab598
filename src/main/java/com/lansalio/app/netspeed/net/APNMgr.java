/*
 * Classifies the current connection into an integer code. An emulator is always ethernet, and a
 * missing manager or a missing or unconnected active network gives APN_NOT_EXIST. Wi-Fi, WiMAX and
 * ethernet map directly, while mobile types are refined by the network's extra info and by the
 * preferred-APN carrier rows. Proxy host and port constants for the two WAP gateways are declared
 * alongside the codes, and isNetworkConnected simply tests the code against APN_NOT_EXIST.
 */
package com.lansalio.app.netspeed.net;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lansalio.app.netspeed.util.Util;

public class APNMgr {
	// 不存在網路
	public static final int APN_NOT_EXIST = -1;
	// WIFI
	public static final int APN_WIFI = 0;
	/**
	 * Mobile data where no WAP APN was detected.
	 */
	public static final int APN_NET = 1;
	// 中國電信
	public static final int APN_CTWAP = 2;
	// 中國聯通
	public static final int APN_CMWAP = 3;
	public static final int APN_ETH = 4;
	public static final int APN_WIMAX = 5; 


	public static final String CTWAP_PROXY = "10.0.0.200";
	public static final int CTWAP_PORT = 80; // 代理埠號
	// 中國聯通
	public static final String CMWAP_PROXY = "10.0.0.172";
	public static final int CMWAP_PORT = 80; // 代理埠號
	public static final String CMWAP_HOST = "X-Online-Host";

	public static boolean isNetworkConnected(Context context) {
		return getApnType(context) != APN_NOT_EXIST;
	}

	public static int getApnType(Context context) {
		// Checked before connectivity, so an emulator reports APN_ETH even with no network.
		if(Util.isEmulator(context)){			
			return APN_ETH;
		}
		
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return APN_NOT_EXIST;
		}
		if (connMgr.getActiveNetworkInfo() == null) {
			return APN_NOT_EXIST;
		}
		// An active network that exists but is not connected falls through to APN_NOT_EXIST.
		if (connMgr.getActiveNetworkInfo().isConnected()) {
			NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
			int type = activeNetInfo.getType();

			switch (type) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:				
				String extraInfo = activeNetInfo.getExtraInfo();
				// Null extra info skips the WAP checks and yields APN_NET.
				if (extraInfo != null) {
					// Case-insensitive substring match; for example, "UNIWAP" gives APN_CMWAP.
					if (extraInfo.toLowerCase().contains("cmwap")
							|| extraInfo.toLowerCase().contains("uniwap")) {// 中國聯通
						return APN_CMWAP;
					} else {
						// 电信的用户判断是否存在ctwap
						Uri PREFERAPN_URI = Uri
								.parse("content://telephony/carriers/preferapn");
						Uri PREFERAPN_URI_2 = Uri
								.parse("content://telephony/carriers/preferapn2");
						boolean isCtwap = false;
						// Reads the "user" column of the first preferred-APN row, then tries the
						// second URI if no match was found. Any exception, such as a missing
						// provider or column, is swallowed and leaves isCtwap unchanged.
						try {
							Cursor aCursor = context
									.getContentResolver()
									.query(PREFERAPN_URI, null, null, null, null);
							if ((aCursor != null) && (aCursor.getCount() != 0)) {
								aCursor.moveToFirst();
								int columnIndex = aCursor.getColumnIndex("user");
								String userStr = aCursor.getString(columnIndex);
								if ((userStr != null)
										&& userStr.toLowerCase().contains("ctwap")) {
									isCtwap = true;
								}
							}
							if (aCursor != null) {
								aCursor.close();
							}
							if (!isCtwap) {
								aCursor = context
										.getContentResolver()
										.query(PREFERAPN_URI_2, null, null, null, null);
								if ((aCursor != null) && (aCursor.getCount() != 0)) {
									aCursor.moveToFirst();
									int columnIndex = aCursor
											.getColumnIndex("user");
									String userStr = aCursor
											.getString(columnIndex);
									if ((userStr != null)
											&& userStr.toLowerCase().contains(
													"ctwap")) {
										isCtwap = true;
									}
								}
								if (aCursor != null) {
									aCursor.close();
								}
							}
						} catch (Exception e) {
						}
						if (isCtwap) {
							// 如果存在ctwap用户，返回中国电信代码
							return APN_CTWAP;
						}
					}
				}
				// Reached for every mobile type that matched neither WAP check.
				return APN_NET;
			case ConnectivityManager.TYPE_WIFI:
				return APN_WIFI;
			case ConnectivityManager.TYPE_WIMAX:
				return APN_WIMAX; 
			case ConnectivityManager.TYPE_ETHERNET:
				return APN_ETH;
			// Other connection types end as APN_NOT_EXIST.
			default:
				break;
			}
		}
		return APN_NOT_EXIST;
	}

}
