/*
 * Checks how APNMgr turns the active network set through Phone into an APN type constant, and that
 * isNetworkConnected is true only while a network exists. A second test shows that an emulator
 * build fingerprint reports ethernet even while wifi is active.
 */
package com.lansalio.app.netspeed.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lansalio.app.netspeed.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApnMgrTest {

	@Test
	public void activeNetworkMapsToItsApnType() {
		Context context = RuntimeEnvironment.getApplication();
		Phone.wifi();
		assertEquals(APNMgr.APN_WIFI, APNMgr.getApnType(context));
		assertTrue(APNMgr.isNetworkConnected(context));

		// The extra info is set by reflection on the object Phone.network returns. For mobile
		// networks it decides the result: 3gnet gives APN_NET and CMWAP gives APN_CMWAP.
		ReflectionHelpers.setField(Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "HSPA"),
				"mExtraInfo", "3gnet");
		assertEquals(APNMgr.APN_NET, APNMgr.getApnType(context));
		ReflectionHelpers.setField(Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "EDGE"),
				"mExtraInfo", "CMWAP");
		assertEquals(APNMgr.APN_CMWAP, APNMgr.getApnType(context));
		// The MMS type with no extra info still maps to APN_NET.
		Phone.network(ConnectivityManager.TYPE_MOBILE_MMS, "MOBILE", "EDGE");
		assertEquals(APNMgr.APN_NET, APNMgr.getApnType(context));
		Phone.network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", "");
		assertEquals(APNMgr.APN_ETH, APNMgr.getApnType(context));
		Phone.network(ConnectivityManager.TYPE_WIMAX, "WIMAX", "");
		assertEquals(APNMgr.APN_WIMAX, APNMgr.getApnType(context));

		// With type 0 and null names, the test expects APN_NOT_EXIST and no connection.
		Phone.network(0, null, null);
		assertEquals(APNMgr.APN_NOT_EXIST, APNMgr.getApnType(context));
		assertFalse(APNMgr.isNetworkConnected(context));
	}

	@Test
	public void anEmulatorIsReportedAsEthernet() {
		Context context = RuntimeEnvironment.getApplication();
		Phone.wifi();
		// The generic emulator fingerprint takes precedence over the wifi network set just before
		// it.
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
		assertEquals(APNMgr.APN_ETH, APNMgr.getApnType(context));
	}
}
