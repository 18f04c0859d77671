/*
 * Process-wide singleton reporting network state, the Android release, the app's version name and
 * the phone model.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the phone and the installed app, for requests that report them.
 */
public class DevicesInfo {

    private static DevicesInfo sInstance;
    private final Context mContext;

    private DevicesInfo(Context context) {
        // The application context is kept because the instance is static and lives as long as the
        // process.
        mContext = context.getApplicationContext();
    }

    public static synchronized DevicesInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DevicesInfo(context);
        }
        return sInstance;
    }

    /**
     * True when the active network is connected.
     */
    public boolean isNetworkConnected(Context context) {
        // Uses the context passed in rather than the stored one; a missing connectivity service
        // counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Android release, e.g. "14".
     */
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * versionName of this app, "" when unknown.
     */
    public String getVersionName() {
        try {
            // NameNotFoundException is thrown only if the package manager does not know the
            // package. That case and a null versionName both give an empty string.
            String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Maker and model of the phone.
     */
    public String getDevicesName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
