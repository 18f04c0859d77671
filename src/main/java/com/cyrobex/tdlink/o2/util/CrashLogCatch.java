/*
 * Logs every uncaught exception to the diagnostic log, then passes it to mNext, which the
 * constructor builds from the given context.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes an uncaught exception's stack trace to the BLE log file, then hands it on to the
 * handler that was in place before.
 */
public class CrashLogCatch implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mNext;

    private CrashLogCatch(Context context) {
        // The application context is kept because this handler lives for the whole process.
        mContext = context.getApplicationContext();
        mNext = new UncaughtExceptionHandler(context);
    }

    /**
     * Installs the handler once per process; later calls leave it as it is.
     */
    public static void initCrashLog(Context context) {
        // The instanceof check keeps a second call from wrapping the handler again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogCatch)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogCatch(context));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while logging is swallowed, so the exception still reaches mNext.
        try {
            FileUtils.BLEConnectLog(mContext, "crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        } catch (Throwable ignored) {
        }
        mNext.uncaughtException(thread, ex);
    }
}
