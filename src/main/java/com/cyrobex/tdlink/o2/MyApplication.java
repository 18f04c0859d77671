package com.cyrobex.tdlink.o2;

import android.app.Application;

import com.cyrobex.tdlink.o2.util.UncaughtExceptionHandler;
import com.squareup.leakcanary.RefWatcher;

public class MyApplication extends Application {

    private static RefWatcher sRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        // Only the watcher part of LeakCanary is in this build (no heap dumper for Android), so
        // the watcher is the disabled one.
        sRefWatcher = RefWatcher.DISABLED;
    }

    /**
     * Static accessor for the RefWatcher held in sRefWatcher.
     */
    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

}
