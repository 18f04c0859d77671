package com.cyrobex.tdlink.o2.util;

import android.content.Context;

/**
 * The Class UncaughtExceptionHandler.
 *
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mHandler;

	/**
	 * Instantiates a new uncaught exception handler.
	 *
	 * @param base the context
	 */
	public UncaughtExceptionHandler(Context base) {
		// This captures whatever default handler exists now. Build this object before installing
		// it as the default, or it would delegate to itself.
		mHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		mHandler.uncaughtException(thread, ex);
	}
}
