/*
 * Starts and stops this app's services only when a running-service check says it is needed. Each
 * start and stop method first calls isServiceFound, which scans ActivityManager's running services
 * for one with this app's package name and the given class's full name. The start methods differ
 * only in how they launch: a plain startService, or startForegroundService on Android O and later,
 * either at once or after a 3-second delay on a Handler. isProessRunning is a separate check on
 * running process names, and no state is shared between calls.
 */
package com.cyrobex.tdlink.o2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class ServiceUtils {

	private static final String TAG = "ServiceUtils";

	/**
	 * Start service
	 * @param context
	 */
	public static void startService(Context context,
       Class<?> service)
	{
		boolean found = false;
		// If the check already finds the service, no new start intent is sent, so a repeat call
		// only logs.
		found = isServiceFound(context, service);
		/* Start service if not running */
		if(!found){
			Log.d(TAG, "Starting Service: "+service.getSimpleName());
			context.startService(new Intent(context, service));
		} else {
			Log.i(TAG, "Service: "+ service.getSimpleName() +" already running !!!!!");
		}
	}

	public static void startFastBLEService(Context context, Class<?> service){
		boolean found = false;
		found = isServiceFound(context, service);
		/* Start service if not running */
		if(!found){
			Intent service_intent = new Intent(context, service);

			// From Android O on, a started service must itself call startForeground soon after
			// startForegroundService, or the system stops it; older versions only get a plain
			// start.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(service_intent);
			} else {
				context.startService(service_intent);
			}
			// In both branches the outcome is written through FileUtils.BLEConnectLog rather than
			// Log, so it lands in the connection log.
			FileUtils.BLEConnectLog(context, "前景 MeterConnectionService啟動");
		} else {
			FileUtils.BLEConnectLog(context, "前景 MeterConnectionService執行中");
		}
	}

	public static void startBLEService(final Context mCtx, final Class<?> mClss){
		boolean found = false;
		found = isServiceFound(mCtx, mClss);
		/* Start service if not running */
		if(!found){
			// The running check runs now, not when the delayed start fires, so two calls within
			// the 3000 ms window each schedule a start.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// A no-argument Handler binds to the calling thread's Looper, so this method must
				// be called from a thread that has one, such as the main thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mCtx, mClss);
						mCtx.startForegroundService(intent);
					}
				}, 3000);
			} else {
				mCtx.startService(new Intent(mCtx, mClss));
			}

			FileUtils.BLEConnectLog(mCtx, "啟動 MeterConnectionService");
		} else {
			FileUtils.BLEConnectLog(mCtx, "MeterConnectionService 執行中");
		}
	}

	/**
	 * Stop service
	 * @param context
	 */
	public static void stopService(Context context, Class<?> service){
		boolean found = false;
		found = isServiceFound(context, service);
		/* Stop service if running */
		if(found){
			Log.d(TAG, "Starting Service: "+service.getSimpleName());
			context.stopService(new Intent(context, service));
		} else {
			Log.i(TAG, "Service: "+service.getSimpleName()+" not running !!!!!");
		}
	}

	/**
	 *  Check for service executed
	 *
	 */
	public static boolean isServiceFound(Context context, Class<?> service)
	{
	 final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	 // Integer.MAX_VALUE asks for every running service rather than a capped count.
	 final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	 boolean is_find = false;
	 String pkgName = context.getPackageName();
	 String className = service.getName();
		for (ActivityManager.RunningServiceInfo info : services)
		{
			// Both package and full class name must match, so a class with the same simple name in
			// another package is not counted as running.
			if ( pkgName.equals(info.service.getPackageName()) && className.equals(info.service.getClassName())  )
			{
				Log.e("service.getClassName", info.service.getClassName());
				is_find = true;
				break;
			}

		}
		return is_find;
	}

	public static boolean isProessRunning(Context context, String strPkgName){
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		boolean is_run = false;
		for (ActivityManager.RunningAppProcessInfo info : procInfos)
		{
			Log.e("info.processName", info.processName);
			// Matches the exact process name; the loop does not stop at the first hit, so every
			// process is logged and the result is true if any one matches.
			if (info.processName.equals(strPkgName))
			{
				is_run = true;
			}
		}
		return is_run;
	}
 }
