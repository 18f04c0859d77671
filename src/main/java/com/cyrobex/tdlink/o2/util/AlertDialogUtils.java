/*
 * Shows a message as a dialog or, when there is no activity, as a toast, always on the main
 * thread.
 */
package com.cyrobex.tdlink.o2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Simple message dialogs.
 */
public class AlertDialogUtils {

    /**
     * Shows title and message with one OK button. Calls from another thread are moved to the main
     * thread. A dialog needs a live Activity; any other context gets the message as a Toast.
     */
    public static void showOK(final Context ctx, final String title, final String message) {
        // Views must be created on the main thread, so a call from any other thread re-posts
        // itself there and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showOK(ctx, title, message);
                }
            });
            return;
        }
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            // A dialog cannot be shown on a finishing activity, so the message is dropped.
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (!TextUtils.isEmpty(message)) {
            // The title is not shown here, and an empty message shows nothing at all.
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }
}
