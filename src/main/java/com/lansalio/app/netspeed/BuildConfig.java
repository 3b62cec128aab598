package com.lansalio.app.netspeed;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
