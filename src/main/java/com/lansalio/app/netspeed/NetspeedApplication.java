/*
 * Holds process-wide static state: a singleton, the latest context passed in, the app's version
 * name and a JSON config read from the assets. getApplication must run before readInt or
 * readString, because it loads the config they look up. Each call reloads that config, and the
 * first call also fills Build.
 */
package com.lansalio.app.netspeed;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetspeedApplication extends Application {

    public static final String TAG = "LANSALIO";

    private static NetspeedApplication instance = null;
    private static Context mContext = null;

    public static String Build = null;

    private static JSONObject mConfigs = null;

    private static void initialize(Context context) {
        instance = new NetspeedApplication();
        instance.onCreate();
        mContext = context;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            Build = packageInfo.versionName;
        } catch (Exception e) {
            // Any failure to look up the package leaves this fixed text in place of a version
            // name.
            Build = "Android Version not initialized";
        }
    }

    /**
     * The singleton is created on the first call only, but the context is replaced on every call
     * and used for later asset reads.
     */
    public static NetspeedApplication getApplication(Context context) {
        if (instance == null) {
            instance = new NetspeedApplication();
            initialize(context);
        }
        mContext = context;
        // Runs on every call, so the config is reread each time and replaces any earlier copy.
        mConfigs = initFromFile("lansalio.prv");
        return instance;
    }

    public static int readInt(String name) {
        try {
            // mConfigs is null until getApplication has run. A key that is present but does not
            // hold an int also falls through to -1.
            if(mConfigs.has(name))
                return mConfigs.getInt(name);
        } catch(JSONException ex) {}
        return -1;
    }

    public static String readString(String name) {
        try {
            if(mConfigs.has(name))
                return mConfigs.getString(name);
        } catch(JSONException ex) {}
        return "";
    }

    // Reads the JSON config from the app's assets; returns an empty object on any failure.
    private static JSONObject initFromFile(String filename) {

        JSONObject obj = new JSONObject();
        AssetManager assets = mContext.getAssets();
        try {
            InputStream is = assets.open(filename);
            // Reads until the end of the file, however long it is and however many reads it takes.
            ByteArrayOutputStream ini = new ByteArrayOutputStream();
            byte[] data = new byte[2048];
            int byteRead;
            while ((byteRead = is.read(data)) != -1) {
                ini.write(data, 0, byteRead);
            }
            is.close();
            // An empty asset skips parsing and keeps the empty object. Malformed JSON ends the
            // same way through the catch.
            if (ini.size() > 0) {
                obj = new JSONObject(ini.toString());
            }
        } catch(Exception e) {
        }

        return obj;
    }
}
