/*
 * Reads the phone's mobile network through TelephonyManager and turns it into display values: an
 * operator name from the SIM, a generation label, a theoretical downlink in KB/s, and comparisons
 * of a measured speed against those figures. The int from getNetWorkType feeds getNetType and
 * getNetWorkSpeed. getNetWorkDevelop and getNetWorkLike measure against getNetWorkSpeed's table,
 * so changing a value there also moves their results. Every method is static and keeps no state.
 */
package com.lansalio.app.netspeed.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lansalio.app.netspeed.R;

/**
 * Phone network helpers: type, operator, generation and theoretical speed in KB/s.
 */
public class Tools {

	public static int getNetWorkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkType();
	}

	/**
	 * The operator from the SIM's MCC+MNC; "" for any other.
	 */
	public static String getNetName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the exact codes matched below give a name; any other code, an empty one included,
		// falls through to the empty result.
		String operator = tm.getSimOperator();
		if (operator == null) {
			return "";
		}
		if (operator.equals("46000") || operator.equals("46002")
				|| operator.equals("46007")) {
			return context.getString(R.string.china_mobile);
		} else if (operator.equals("46001")) {
			return context.getString(R.string.china_unicom);
		} else if (operator.equals("46003")) {
			return context.getString(R.string.china_telecom);
		}
		return "";
	}

	public static String getNetType(int type) {
		// IWLAN counts as 4G together with LTE, and every type not listed here (GPRS, EDGE, CDMA,
		// 1xRTT, iDEN, GSM or an unknown code) is reported as 2G.
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3G";
		default:
			return "2G";
		}
	}

	/**
	 * Theoretical downlink of the type in KB/s (kbit/s / 8); an unknown type counts as the
	 * slowest, GSM.
	 */
	public static float getNetWorkSpeed(int type) {
		// Values are in KB/s, so 5G's entry dwarfs the others; HSDPA, HSUPA and HSPA share one
		// figure, as do EVDO_A and eHRPD.
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 12.5f;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return 21.4f;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return 59.2f;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return 19.2f;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return 48f;
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return 358.4f;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return 307.2f;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return 384f;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return 1800f;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return 1843.2f;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 2625f;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return 12800f;
		case TelephonyManager.NETWORK_TYPE_NR:
			return 2621440f;
		case TelephonyManager.NETWORK_TYPE_GSM:
		default:
			return 1.8f;
		}
	}

	/**
	 * The measured peak as a share of the theoretical speed.
	 */
	public static String getNetWorkDevelop(float max, float theory) {
		// String.format uses the default locale, so a comma locale prints a comma. Example: a 40
		// KB/s peak on GSM gives 40 * 100 / 1.8 = 2222.22%.
		return String.format("%.2f%%", max * 100 / theory);
	}

	/**
	 * The generation whose theoretical speed a measured speed reaches.
	 */
	public static String getNetWorkLike(float speed) {
		// The bounds come from the table above: up to 59.2 KB/s (EDGE) is 2G and up to 2625
		// (HSPA+) is 3G. For example, 40 gives 2G, 1000 gives 3G and 3000 gives 4G. This method
		// never answers 5G.
		if (speed <= getNetWorkSpeed(TelephonyManager.NETWORK_TYPE_EDGE)) {
			return "2G";
		} else if (speed <= getNetWorkSpeed(TelephonyManager.NETWORK_TYPE_HSPAP)) {
			return "3G";
		}
		return "4G";
	}
}
