/*
 * Defines the calls through which NetWorkSpeedActivity sets up, runs and cleans up a speed test,
 * and tracks whether it is active.
 */
package com.lansalio.app.netspeed.net.iter;

import com.lansalio.app.netspeed.NetWorkSpeedActivity;

/**
 * A speed test that NetWorkSpeedActivity drives.
 */
public interface Tester {

	void setupViews(NetWorkSpeedActivity mainActivity);

	void prepareTest();

	boolean performTest();

	void cleanupTest();

	boolean isActive();

	void setActive(boolean value);

	void setNetType(String netType);
}
