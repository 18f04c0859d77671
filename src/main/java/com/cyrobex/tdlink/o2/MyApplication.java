package com.cyrobex.tdlink.o2;

import android.app.Application;

import com.squareup.leakcanary.RefWatcher;

public class MyApplication extends Application {

    private static RefWatcher sRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static accessor for the RefWatcher held in sRefWatcher.
     */
    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

}
