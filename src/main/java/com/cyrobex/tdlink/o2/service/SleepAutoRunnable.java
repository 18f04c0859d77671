/*
 * A Runnable that keeps the Context given to its constructor; its run body is empty.
 */
package com.cyrobex.tdlink.o2.service;

import android.content.Context;

public class SleepAutoRunnable implements Runnable {

    private Context mContext;

    public SleepAutoRunnable(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void run() {

    }
}
