/*
 * Handles two alarm broadcasts that keep the app working during a sleep recording.
 * "com.alarm.sleep" reminds the user that the recording is still running. It shows a notification
 * when the stored background flag is set; otherwise it shows a dialog on MainActivity.mAct and
 * falls back to a notification if that throws. "com.alarm.action" is a 30-second heartbeat that
 * re-arms itself first and runs the auto-upload check. During a sleep test with no meter GATT
 * connection it also posts a notification, briefly wakes the device and starts
 * MeterConnectionService if it is not running. Shared state is read from the SharedPreferences
 * keys "SLEEP_MODE_TEST_START" and "ISBecameBackground" and from the static
 * MeterConnectionService.mMeterConnectGatt.
 */
package com.cyrobex.tdlink.o2.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.ServiceUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;

public class AlarmManagerReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two action strings are handled; any other action falls through both branches
        // and does nothing.
        if (intent.getAction().equals("com.alarm.sleep")) {
            FileUtils.BLEConnectLog(context,TAG  + " : 進入定時提醒關閉睡眠");
            // The preference lookup defaults to false, so a missing key is treated as no sleep
            // test running.
            Boolean isSleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
            if(isSleepModeTestStart) {
                FileUtils.BLEConnectLog(context,TAG  + " : 睡眠紀錄未關閉，提醒關閉睡眠");
                Boolean isAppOnBack = (Boolean)SharePreferencesUtils.getValueFromSharedPreferences(context, "ISBecameBackground", false);
                // A true background flag goes straight to a notification, because a dialog needs a
                // visible activity.
                if(isAppOnBack){
                    showNotify(context);
                }else {
                    try {
                        // The dialog is attached to the static MainActivity.mAct; any exception
                        // from showing it is caught and the reminder is posted as a notification
                        // instead.
                        AlertDialogUtils.showOK(MainActivity.mAct, context.getString(R.string.String_Register_AlertInfo), context.getString(R.string.String_Home_AskForSave));
                    } catch (Exception e) {
                        showNotify(context);
                    }
                }
            }
        }else if (intent.getAction().equals("com.alarm.action")) {
            try {
                // The next alarm is armed before any other work, so later failures in this branch
                // still leave the next tick scheduled.
                alarmRepeatTask(context);

                // The upload time check runs on every tick, whether or not a sleep test is active.
                UploadUtil.chkAutoUpTime(context);
                Boolean isSleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                if(isSleepModeTestStart){
                    // A null GATT handle counts as a disconnected meter; when it is set, the tick
                    // only logs.
                    if(MeterConnectionService.mMeterConnectGatt == null){
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "com.cyrobex.tdlink.o2");
                        mBuilder.setSmallIcon(R.drawable.app_icon);
                        mBuilder.setContentTitle(context.getString(R.string.string_sleep_ing));
                        mBuilder.setContentText("");
                        long tempTime = System.currentTimeMillis();
                        mBuilder.setWhen(tempTime);
                        mBuilder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
                        // A zero vibration pattern and a null sound, set twice, keep this repeated
                        // notification silent.
                        mBuilder.setVibrate(new long[]{0});
                        mBuilder.setSound(null);
                        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        mBuilder.setSound(null);
                        NotificationManager mNotificationManager = null;
                        try{
                            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = mBuilder.build();
                            // The fixed ID 0 makes each tick replace the previous disconnected
                            // notification instead of stacking a new one; showNotify uses ID 2, so
                            // the two never overwrite each other.
                            mNotificationManager.notify(0 /* ID of notification */, notification);
                            // Briefly wake the device so the CPU keeps running while disconnected
                            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "iFORA O2:MyWakelockTag");
                            // With reference counting off, the single release call drops the lock
                            // no matter how often it was acquired, so the acquire/release pair
                            // only triggers the wake-up.
                            wakeLock.setReferenceCounted(false);
                            wakeLock.acquire();
                            wakeLock.release();
                            FileUtils.BLEConnectLog(context,TAG  + " : 未連線狀態，未連線狀態，開啟推播發送讓CPU持續運作");
                        }catch (Exception exception){
                            // A failure here is only logged, and the service check below still
                            // runs.
                            FileUtils.BLEConnectLog(context,TAG  + " : 未連線狀態，未連線狀態，PowerManager Exception");
                        }


                        // The service is started only when the lookup reports it absent, so a
                        // running instance is not started again.
                        if (!ServiceUtils.isServiceFound(context,
                                MeterConnectionService.class)) {
                            FileUtils.BLEConnectLog(context,TAG  + " 睡眠紀錄中未連線狀態 MeterConnectionService 不存在重啟");
                            Intent intent2 = new Intent();
                            intent2.setClass(context, MeterConnectionService.class);
                            // From API 26 a background start must go through
                            // startForegroundService, which obliges the service to call
                            // startForeground soon after.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                context.startForegroundService(intent2);
                            }else{
                                context.startService(intent2);
                            }

                        }else{
                            FileUtils.BLEConnectLog(context,TAG  + " 睡眠紀錄中未連線狀態 MeterConnectionService 已存在");
                        }
                    }else{
                        FileUtils.BLEConnectLog(context,TAG  + " 睡眠紀錄中已連線狀態");
                    }


                }

            } catch (Exception ex) {
                // Any exception in the heartbeat starts the service without checking whether it
                // already runs. If alarmRepeatTask itself threw, no next alarm has been set.
                FileUtils.BLEConnectLog(context,TAG  + " Exception MeterConnectionService");
                Intent intent2 = new Intent();
                intent2.setClass(context, MeterConnectionService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(intent2);
                }else{
                    context.startService(intent2);
                }
            }
        }
    }

    /**
     * Posts the "save sleep record" reminder. On API 26+ it first registers the low-importance
     * "channel_sleep" channel, which leaves an existing channel in place. Older versions use the
     * compat builder and mark the notification ongoing. The fixed ID 2 makes repeated reminders
     * replace one another.
     */
    private void showNotify(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_sleep", "sleep stop",
                    NotificationManager.IMPORTANCE_LOW);
            Log.i(TAG, channel.toString());
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, "channel_sleep");
            builder.setContentTitle(context.getString(R.string.String_Register_AlertInfo))
                    .setContentText(context.getString(R.string.String_Home_AskForSave))
                    .setSmallIcon(R.mipmap.ic_launcher);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.String_Register_AlertInfo))
                    .setContentText(context.getString(R.string.String_Home_AskForSave))
                    .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
            notification = builder.build();
        }
        manager.notify(2, notification);
    }

    /**
     * Re-arms the heartbeat. The request code and intent are the same each time, so the same
     * PendingIntent is reused and a new alarm replaces any pending one. The trigger is elapsed
     * time plus 30000 ms, for example 1,000,000 becomes 1,030,000, and ELAPSED_REALTIME_WAKEUP
     * ignores wall-clock changes and wakes the device. API 23+ can fire in Doze, API 19–22 fires
     * exactly, and below API 19 no alarm is set, so the heartbeat stops.
     */
    private void alarmRepeatTask(Context context) {
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        intent.setAction("com.alarm.action");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        long firstime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP ,firstime + 30000, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime + 30000, sender);
        }
    }

}
