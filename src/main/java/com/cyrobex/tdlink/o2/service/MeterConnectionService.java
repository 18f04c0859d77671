/*
 * Keeps a Bluetooth LE link to one of up to ten paired meters, runs a request/reply command chain
 * with it and decodes its notifications into waveform samples and SpO2, heart rate, PI and RR
 * records. A Timer task calls chkConnect every 10 s to pick a paired address, connect, and close
 * handles whose device is gone. mGattCallback enables notifications and, once the descriptor is
 * written, makes that gatt the live link and starts the chain. decodeWave cuts notifications into
 * 8-byte frames: sample frames fill BLEValueUtils buffers, update frames build records and drive
 * the sleep alarm, and other frames go to returnData, which sends the next command.
 */
package com.cyrobex.tdlink.o2.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.StrongService;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnBLEDataCallback;
import com.cyrobex.tdlink.o2.receiver.AlarmManagerReceiver;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.BluetoothUtils;
import com.cyrobex.tdlink.o2.util.ByteUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.InternetUtils;
import com.cyrobex.tdlink.o2.util.ServiceUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;
import com.cyrobex.tdlink.o2.vo.MeterCommandVO;
import com.cyrobex.tdlink.o2.vo.RRunitVO;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most state is public static, so it outlives any one service instance and is read and reset
 * directly by receivers and other classes; the main thread, the Timer thread and the Bluetooth
 * callback thread all touch it without locking.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("DefaultLocale")
public class MeterConnectionService extends Service {
    private static final String TAG = "MeterConnectionService";

    public static final int MESSAGE_START_MONITOR = 0;
    private static final int SCAN_DEVICE_ADDR = 10;
    private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;
    private static final int MESSAGE_STATE_FAIL = 3;
    private static final int RESTART_BLE = 5;

    private final IBinder mBinder = new LocalBinder();
    public static MeterConnectionService meterConnectionService;
    /**
     * Returns the static meterConnectionService, creating an instance with new when it is null;
     * nothing else in this class assigns that field.
     */
    public static MeterConnectionService getInStance() {
        if (meterConnectionService == null) {
            meterConnectionService = new MeterConnectionService();
        }
        return meterConnectionService;
    }

    /**
     * The gatt treated as the live meter link. Within this class only onDescriptorWrite sets it to
     * a gatt, after notifications are enabled; disconnect handling closes it and sets it to null,
     * and sendDataToBle writes every chain command through it.
     */
    public static BluetoothGatt mMeterConnectGatt;
    private boolean mSupportBT;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Index of the paired address chkConnect tries next; it advances on each try and wraps, so
     * with three addresses the tries go to keys _0, _1, _2, _0.
     */
    public int chkMacAddrsCount;
    /**
     * Built from two 8-digit hex chunks, the 0x28 reply first and the 0x27 reply second, and reset
     * to empty when the 0x33 reply arrives.
     */
    public static String SerialNumberStr = "";
    public static String mMeterConnectMacAddr;
    /**
     * Set when chkConnect calls connect and cleared 3 s later by connectFlagChk, or on a completed
     * descriptor write or a detected disconnect, so at most one connect request goes out per 3 s
     * window.
     */
    public static boolean isMeterConnectSendFlag;
    /**
     * True once the command chain has been started for the current link; onDescriptorWrite starts
     * the chain only while it is false. Cleared on disconnect, when returnRun gives up, and on a
     * 0x47 reply with a non-zero status byte.
     */
    public static boolean isConnectSendCmdFlag;
    public E_MeterStatus meterStatus;
    /**
     * Gatt returned by the latest connect call. chkConnect disconnects and closes it when its
     * device is not among the GATT-connected devices at the next check.
     */
    public static BluetoothGatt mReTryConnectGatt;
    /**
     * Keys BLE_PAIRED_METER_ADDR_0 upward mapped to MAC addresses; rebuilt by updatePairedList on
     * every chkConnect.
     */
    private Map<String, String> mMacAddrs = new HashMap<String, String>();
    /**
     * The three handlers bind to the main looper, since the system constructs services on the main
     * thread, so runnables posted from the Timer thread run there. mHandlerReturnChk schedules
     * command resends, mHandlerTimerChk clears isTimerRunFlag and mHandlerConnectChk clears
     * isMeterConnectSendFlag.
     */
    private Handler mHandlerReturnChk = new Handler();
    private Handler mHandlerTimerChk = new Handler();
    private Handler mHandlerConnectChk = new Handler();
    /**
     * The last command sent, checksum included, while its reply is awaited. returnRun resends it,
     * returnData steps forward only when it is non-null, and sendStartO2ToBle and
     * sendServiceStartO2ToBle start a chain only when it is null.
     */
    public static int[] sendDataCmd;
    public static boolean sendStartCmd;
    /**
     * Debounce for chkConnect: set when a check runs and cleared 2 s later by timerCheck, so a
     * timer tick and an onStartCommand check close together run only one check.
     */
    public static boolean isTimerRunFlag;
    /**
     * Sleep alarm state. isAlarmStart is true while the alarm sound loops; alarm_count counts low
     * SpO2 updates, capped at 300; alarm_clock_sec counts updates while ringing; trigger_count
     * counts alarms raised since SpO2 last rose above the threshold plus one.
     */
    public static boolean isAlarmStart;
    public static int alarm_count;
    public static int alarm_clock_sec;
    public static int trigger_count;
    /**
     * SpO2 text recorded when an alarm fires; "90" is stored instead when the reading was "--".
     */
    public static String alarm_o2 = "90";
    public static MediaPlayer alarmPlayer;
    public static Timer mTimer;
    public static TimerTask mTimerTask;
    /**
     * Value placed at index 2 of the config command; setConfigCmd picks it from the measurement
     * mode and firmware version.
     */
    public static int configCmd;
    /**
     * Value placed at index 2 of the monitor switch command sent after the config reply;
     * setConfigCmd overwrites this initial value.
     */
    public static int monitorSW = 0x2F;
    /**
     * Resends already made for sendDataCmd; each new command resets it to 0 and returnRun stops
     * after two resends.
     */
    public static int sendRetryCount;

    /**
     * Running minimum and maximum of IR AC samples in the current 200-sample window; waveReset and
     * each window roll-over put them back to 2048 and 0.
     */
    private static long localMin = 2048;
    private static long localMax;
    /**
     * Minimum and maximum from the last completed window; update records without RR data carry
     * them as rr2 and rr1.
     */
    private long pktMin = 0;
    private long pktMax = 0;
    /**
     * Samples counted in the current window; each two-sample step adds 2 and the window rolls at
     * 200.
     */
    public static long extremeCount;
    /**
     * Last four PI values, newest at index 0, and their average as computed for the PI display.
     */
    private int[] array_pi = new int[4];
    private int ave_pi;
    public static Date sleepStartDt;
    /**
     * Update frames counted during a sleep test, persisted under SLEEP_MODE_TEST_COUNT; displayed
     * as elapsed time at one count per second.
     */
    public static long sleepModeTestCount;
    /**
     * Write index into the BLEValueUtils sample arrays, copied to BLEValueUtils.SpO2_Point_Count
     * after each sample frame and stored in each record as point_index.
     */
    private static int SpO2_Point_Count;

    private String mNotificationContent;
    /**
     * IR AC samples as strings, appended only while isSavePPG is true.
     */
    public static List<String> wavePPGAry;
    public static boolean isSavePPG;

    private boolean isSWStop;
    /**
     * Counts unconnected checks made on battery during a sleep test; chkConnect uses it to choose
     * between a partial wake lock and a screen-waking one.
     */
    public static int wakeupCount;

    /**
     * Notifications received during a sleep test; reset when onStartCommand sees no sleep test or
     * gets extras, and written to the log by chkConnect.
     */
    public static long sleepBleDataCount;
    /**
     * Held statically so onCreate registers each receiver once; onDestroy unregisters and nulls
     * them.
     */
    public static BroadcastReceiver mBluetoothStateReceiver;
    public static BroadcastReceiver mScreenStateReceiver;
    /**
     * Cached copy of the SLEEP_MODE_TEST_START preference, re-read from preferences at most entry
     * points before use.
     */
    public static boolean sleepModeTestStart;
    /**
     * Set outside this class; while true, update and RR records go into sleepModeTestAry and
     * filtered RR intervals into RR_IntervalAry.
     */
    public static boolean otherModeTestStart;
    /**
     * Records of the current test; during a sleep test the list is written to the backup file
     * every 240 counts and replaced with a new list when the write succeeds.
     */
    public static List<SpO2DebugVO> sleepModeTestAry;
    /**
     * Reference RR interval carried from one RR frame to the next by the outlier filter in
     * decodeWave.
     */
    public static int prev_rrdraw;
    public static int prev_rr;
    /**
     * Gets two entries per RR frame while otherModeTestStart is true; this class never creates the
     * list, so it must exist by then.
     */
    public static List<RRunitVO> RR_IntervalAry;
    /**
     * Smoothed heart rate: each non-zero update gives (3 × old + new) / 4, so 80 then 60 gives 75;
     * a zero update resets it to 0 and the next value is then taken as is.
     */
    public static double meanBHR;
    /**
     * Update records waiting for remote upload; replaced by a new list after each upload call.
     */
    public static List<SpO2DebugVO> remoteO2Ary;
    /**
     * True after a completed descriptor write and false after a detected disconnect.
     */
    public static boolean saveRecordFlag;

    public static int projectNo;
    private Context myContext;

    public void setContext(Context _Context) {
        this.myContext = _Context;
    }

    /**
     * BluetoothUtils.bleDataCallBack is a single static slot, so each call replaces the callback
     * left by the previous caller.
     */
    public void setCallback(OnBLEDataCallback _callback) {
        BluetoothUtils.bleDataCallBack = _callback;
    }

    /**
     * On memory pressure, logs the level and calls keepService2, which restarts the service only
     * if no instance is found and a sleep test is on.
     */
    @Override
    public void onTrimMemory(int level) {
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: onTrimMemory..." + level);
        keepService2();
    }

    /**
     * Sets up Bluetooth, the state and screen receivers, an immediate wakeup alarm and the 10 s
     * connection-check timer, then on Android O and later enters the foreground. Any exception in
     * the setup block marks Bluetooth unsupported; the foreground step still runs after it.
     */
    @Override
    public void onCreate() {
        try {
            keepService2();
            // Fills mBluetoothManager and mBluetoothAdapter, which getConnectedDevices and connect
            // depend on.
            initialize();
            HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mSupportBT = true;
            isSWStop = true;

            // The receiver fields are static, so they stay set across instances until onDestroy
            // clears them; a second onCreate before that registers nothing new.
            if (mBluetoothStateReceiver == null) {
                mBluetoothStateReceiver = new BluetoothStateReceiver();
                IntentFilter filter = new IntentFilter();
                //監控藍芽設備與APP連接的廣播
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                registerReceiver(mBluetoothStateReceiver, filter);
            }

            if (mScreenStateReceiver == null) {
                mScreenStateReceiver = new ScreenStateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(mScreenStateReceiver, filter);
                Log.e(TAG, "registerReceiver mScreenStateReceiver");
            }

            // Fires the com.alarm.action broadcast to AlarmManagerReceiver right away, as a wakeup
            // alarm at the current elapsed time. setExactAndAllowWhileIdle on Android M and later
            // lets it fire in Doze, setExact on KitKat and later avoids batching, and older
            // versions get a 30 s repeating alarm.
            Intent intentUP = new Intent(getBaseContext(), AlarmManagerReceiver.class);
            intentUP.setAction("com.alarm.action");
            PendingIntent pendingUP = PendingIntent.getBroadcast(getBaseContext(), 0, intentUP, 0);
            long timeIntervalUP = SystemClock.elapsedRealtime();
            AlarmManager alarmManagerUP = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManagerUP.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingUP);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManagerUP.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingUP);
            } else {
                alarmManagerUP.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30000L, pendingUP);
            }

            Log.e(TAG, "- ON CREATE-");
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: ON CREATE ");

            // mTimer and mTimerTask are static and set together, so a timer left by an earlier
            // instance is cancelled and purged here before a new one starts.
            if (mTimer != null) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Timer Cancel ");
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;

                mTimerTask.cancel();
                mTimerTask = null;
            }

            if (mTimer == null) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 確認連線Timer開啟 ");
                // Restarts the paired-address rotation at key _0.
                chkMacAddrsCount = 0;
                mTimer = new Timer();
                startCheckConnectTime();
            }
        } catch (Exception e) {
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 確認連線Timer開啟 ");
            mSupportBT = false;
            writeLog("not support bt");
        }

        // On Android O and later a service started with startForegroundService must call
        // startForeground soon after, so a silent high-importance channel and a persistent
        // notification with id 101 are created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG, "-- > VERSION_CODES.O--");
            NotificationChannel channel = new NotificationChannel("com.cyrobex.tdlink.o2", "Channel Connect", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "com.cyrobex.tdlink.o2")
                    .setContentTitle(this.getApplicationContext().getString(R.string.string_service_runmsg))
                    .setContentText("")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon))
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0L})
                    .setSound(null)
                    .build();
            startForeground(101, notification);
        }
    }

    /**
     * Binder stub returned from onBind, letting bound clients stop the service, start it again, or
     * redo initialize. Its startService uses startForegroundService on Android O and later,
     * matching the startForeground call in onCreate.
     */
    private StrongService startS2 = new StrongService.Stub() {


        @Override
        public void stopService() throws RemoteException {
            Intent i = new Intent(getBaseContext(), MeterConnectionService.class);
            getBaseContext().stopService(i);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: startS2 stopService");
        }

        @Override
        public void startService() throws RemoteException {
            Intent i = new Intent(getBaseContext(), MeterConnectionService.class);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: startS2 startService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getBaseContext().startForegroundService(i);
            } else {
                getBaseContext().startService(i);
            }
        }

        @Override
        public void initAndroidBluetoothConnection() throws RemoteException {
            initialize();
        }
    };

    /**
     * Restarts the service through the stub's startService when ServiceUtils reports no running
     * instance and the sleep test preference is on; otherwise does nothing. Called from onCreate,
     * onTrimMemory, onDestroy and on screen-on.
     */
    private void keepService2() {
        boolean isWork = ServiceUtils.isServiceFound(this, MeterConnectionService.class);

        if (!isWork) {
            try {
                boolean start = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_START", false);
                if (start) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service:睡眠啟動中 keepService2 ");
                    startS2.startService();
                }
            } catch (RemoteException e) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: keepService2 RemoteException ");
                e.printStackTrace();
            }
        }
    }

    /**
     * The index only picks the log text: 0 after a connection, 1 on a detected disconnect,
     * anything else during a periodic check. The RSSI arrives asynchronously in onReadRemoteRssi,
     * which logs it; exceptions here are caught and logged.
     */
    public void readRssi(int index) {
        try {
            switch (index) {
                case 0:
                    FileUtils.BLEConnectLog(getApplicationContext(), "連線成功讀取RSSI");
                    break;
                case 1:
                    FileUtils.BLEConnectLog(getApplicationContext(), "偵測到斷線讀取RSSI");
                    break;
                default:
                    FileUtils.BLEConnectLog(getApplicationContext(), "連線中讀取RSSI");
                    break;
            }

            if (mMeterConnectGatt != null) {
                mMeterConnectGatt.readRemoteRssi();
            } else {
                FileUtils.BLEConnectLog(getApplicationContext(), "讀取RSSI mMeterConnectGatt null");
            }
        } catch (Exception e) {
            FileUtils.BLEConnectLog(getApplicationContext(), "讀取RSSI Exception");
        }
    }


    /**
     * Restarts sample writing at index 0 and opens a new min/max window. pktMin, pktMax and
     * BLEValueUtils.SpO2_Point_Count keep their values until the next completed window or sample
     * frame.
     */
    public static void waveReset() {
        SpO2_Point_Count = 0;
        extremeCount = 0;
        localMin = 2048;
        localMax = 0;
    }

    /**
     * With a sleep test running, tries to keep the process alive: posts notification 0, wakes the
     * screen, calls keepService2 and re-arms the wakeup alarm, leaving the timer running.
     * Otherwise saves the count, leaves the foreground and cancels the timer. Both paths
     * unregister the receivers.
     */
    @Override
    public void onDestroy() {
        sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_START", false);
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: on Destroy sleepModeTestStart = " + sleepModeTestStart);

        if (sleepModeTestStart) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "com.cyrobex.tdlink.o2");
            builder.setSmallIcon(R.drawable.app_icon);
            builder.setContentTitle(this.getApplicationContext().getString(R.string.string_sleep_ing));
            builder.setContentText("");
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
            builder.setVibrate(new long[]{0L});
            builder.setSound(null);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSound(null);

            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, builder.build());

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; the
                // lock is not reference counted, so the single release right after drops it.
                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "iFORA O2:MyWakelockTag");
                wl.setReferenceCounted(false);
                wl.acquire();
                wl.release();
                sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_COUNT", 0L);
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : on Destroy，開啟推播發送讓CPU持續運作 sleepModeTestCount = " + sleepModeTestCount);

                keepService2();

                // Uses the same target, action and request code 0 as onCreate, so this
                // PendingIntent matches that one and the new alarm replaces any pending one for
                // it.
                Intent intentUP = new Intent(getBaseContext(), AlarmManagerReceiver.class);
                intentUP.setAction("com.alarm.action");
                PendingIntent pendingUP = PendingIntent.getBroadcast(getBaseContext(), 0, intentUP, 0);
                long timeIntervalUP = SystemClock.elapsedRealtime();
                AlarmManager alarmManagerUP = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);


                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManagerUP.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 10000, pendingUP);
                } else {
                    alarmManagerUP.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 10000, pendingUP);
                }
            } catch (Exception e) {
                sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_COUNT", 0L);
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : on Destroy，PowerManager Exception sleepModeTestCount = " + sleepModeTestCount);
            }
        } else {
            // Persists the count before stopping; onStartCommand zeroes it whenever no sleep test
            // is on.
            SharePreferencesUtils.setValueToSharedPreferences(this, "SLEEP_MODE_TEST_COUNT", sleepModeTestCount);

            stopForeground(true);
            if (mTimer != null) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Timer Cancel ");
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;

                mTimerTask.cancel();
                mTimerTask = null;
            }
        }

        writeLog("service done");

        // unregisterReceiver throws when the receiver is not registered with this context; the
        // exception is ignored and the field then stays set.
        if (mBluetoothStateReceiver != null) {
            try {
                unregisterReceiver(mBluetoothStateReceiver);
                mBluetoothStateReceiver = null;
            } catch (Exception e) {
            }
        }

        if (mScreenStateReceiver != null) {
            Log.e(TAG, "mScreenStateReceiver in");
            try {
                unregisterReceiver(mScreenStateReceiver);
                mScreenStateReceiver = null;
                Log.e(TAG, "unregisterReceiver");
            } catch (Exception e) {
            }
        }

        Log.e(TAG, "- ON DESTROY -");
    }

    /**
     * Refreshes the sleep-test state, runs one connection check after a fresh pairing, and when
     * the intent carries SendStartCMD restarts the command chain from its first command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeLog("service starting");
        Log.e(TAG, "-- ON START COMMAND--");
        try {
            sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_START", false);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: ON START COMMAND sleepModeTestStart = " + sleepModeTestStart);

            // During a sleep test the mode is forced to SLEEP_MODE; below Android O the foreground
            // notification is posted here with startId as its id, since onCreate only does so on O
            // and later.
            if (sleepModeTestStart) {
                sleepModeTestStart = true;
                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setSmallIcon(R.drawable.app_icon);
                    builder.setContentTitle(this.getApplicationContext().getString(R.string.string_sleep_ing));
                    builder.setContentText("");
                    builder.setWhen(System.currentTimeMillis());
                    builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
                    builder.setVibrate(new long[]{0L});
                    builder.setSound(null);
                    builder.setOnlyAlertOnce(true);
                    startForeground(startId, builder.build());
                }
            } else {
                // Without a sleep test the counters are cleared and, below Android O, the
                // foreground state is dropped.
                sleepBleDataCount = 0;
                sleepModeTestCount = 0;
                sleepModeTestStart = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Log.e(TAG, "-- Not VERSION_CODES.O--");
                    stopForeground(true);
                }
            }

            // isPairDeviceComplete is reset after one check, so each pairing triggers a single
            // immediate check instead of waiting for the next 10 s tick.
            if (TDLinkConst.isPairDeviceComplete) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 配對完做一次確認連線");
                if (!isTimerRunFlag) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: TimerTask 發送chkConnect isTimerRunFlag=" + isTimerRunFlag);
                    chkConnect();
                    isTimerRunFlag = true;
                } else {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: TimerTask同秒執行，拒絕chkConnect isTimerRunFlag=" + isTimerRunFlag);
                }

                // Cancels a pending command resend and schedules the 2 s clear of the debounce
                // flag, as the timer task does.
                mHandlerReturnChk.removeCallbacks(returnRun);
                mHandlerTimerChk.postDelayed(timerCheck, 2000);
                TDLinkConst.isPairDeviceComplete = false;
            }
        } catch (Exception e) {
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: StartCommand  Exception ");
        }

        try {
            // The intent is null when the system restarts the service after killing it; the
            // resulting NullPointerException is caught below and only logged.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                sendStartCmd = extras.getBoolean("SendStartCMD");
                sleepBleDataCount = 0;
                if (sendStartCmd) {
                    // sendStartO2ToBle sends only when sendDataCmd is null, so any command still
                    // awaiting a reply is dropped first; every mode branch then makes the same
                    // call.
                    sendDataCmd = null;
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SendStartCMD ");
                    switch (TDLinkConst.selectMode) {
                        case DEBUG_MODE:
                        case ENGINEER_MODE:
                            sendStartO2ToBle();
                            break;
                        case WAVE_MODE:
                            sendStartO2ToBle();
                            break;
                        case SLEEP_MODE:
                            sendStartO2ToBle();
                            break;
                        case HRV_MODE:
                        case BHRV_MODE:
                            sendStartO2ToBle();
                            break;
                        default:
                            sendStartO2ToBle();
                            break;
                    }
                }
            }
        } catch (Exception e) {
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: StartCommand Bundle Exception ");
        }

        // The base implementation returns START_STICKY unless start compatibility is on, which is
        // what leads to the null-intent restarts handled above.
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * Schedules the connection check on the Timer thread, first after 500 ms and then every 10 s
     * with fixed delay. Each run decides whether to check, calls chkConnect under the debounce
     * flag, cancels a pending command resend and clears the flag 2 s later through the main-thread
     * handler.
     */
    public void startCheckConnectTime() {
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                int member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "MEMBER_TYPE", 0);
                Calendar calendar = Calendar.getInstance();
                int hhhh = calendar.get(Calendar.HOUR_OF_DAY);
                int mmmm = calendar.get(Calendar.MINUTE);
                // Integer division yields the whole hour: at 22:45, (79200 + 2700) / 3600 = 22, so
                // hr > 21 covers 22:00 to 23:59 and hr < 3 covers 00:00 to 02:59.
                double hr = ((hhhh * 60 * 60) + (mmmm * 60)) / 3600;

                // Member type 1 at night always goes on to the check; otherwise the check is
                // skipped when the app has gone to the background and no test is running.
                if (member_type == 1 && (hr > 21 || hr < 3)) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 執行chkConnect member_type= " + member_type + " hr =" + hr);
                } else {
                    boolean isBecameBackground = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "ISBecameBackground", false);

                    if (isBecameBackground && !sleepModeTestStart && !otherModeTestStart) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 不執行chkConnect isBecameBackground = " + isBecameBackground + " sleepModeTestStart =" + sleepModeTestStart + " otherModeTestStart =" + otherModeTestStart);
                        return;
                    } else {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 執行chkConnect isBecameBackground = " + isBecameBackground + " sleepModeTestStart =" + sleepModeTestStart + " otherModeTestStart =" + otherModeTestStart);
                    }
                }

                if (!isTimerRunFlag) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: TimerTask 發送chkConnect isTimerRunFlag=" + isTimerRunFlag);
                    chkConnect();
                    isTimerRunFlag = true;
                } else {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: TimerTask同秒執行，拒絕chkConnect isTimerRunFlag=" + isTimerRunFlag);
                }

                // Removing returnRun here drops any resend that is still waiting at that moment.
                mHandlerReturnChk.removeCallbacks(returnRun);
                mHandlerTimerChk.postDelayed(timerCheck, 2000);
            }
        };

        mTimer.schedule(mTimerTask, 500, 10000);
    }

    /**
     * Clears the debounce flag 2 s after a check is allowed.
     */
    public Runnable timerCheck = new Runnable() {
        @Override
        public void run() {
            isTimerRunFlag = false;
        }
    };

    /**
     * Ends the 3 s window that blocks repeated connect calls.
     */
    public Runnable connectFlagChk = new Runnable() {
        @Override
        public void run() {
            isMeterConnectSendFlag = false;
            FileUtils.BLEConnectLog(getApplicationContext(), "發送連線等待三秒，isMeterConnectSendFlag =" + isMeterConnectSendFlag);
        }
    };


    /**
     * Resends sendDataCmd every 3 s, at most twice: sent with count 0, the first run resends and
     * sets 1, the second resends and sets 2, the third finds 2 and gives up. Giving up clears
     * isConnectSendCmdFlag so the next descriptor write can restart the chain; sendDataCmd keeps
     * the unanswered command.
     */
    public Runnable returnRun = new Runnable() {
        @Override
        public void run() {
            if (sendDataCmd != null && sendRetryCount < 2) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 重新發送指令sendDataCmd = " + sendDataCmd);
                sendDataToBle(sendDataCmd);
                mHandlerReturnChk.postDelayed(returnRun, 3000);
                sendRetryCount++;
            } else {
                isConnectSendCmdFlag = false;
            }
        }
    };

    /**
     * Runs one connection check: makes sure Bluetooth is on, refreshes the paired list, closes
     * everything when it is empty, closes a connect attempt that has not produced a connection,
     * then either connects to the next paired address or verifies that the live link's device is
     * still connected. Also asks UploadUtil to check its automatic upload time.
     */
    public void chkConnect() {
        UploadUtil.chkAutoUpTime(MeterConnectionService.this);

        //先確認藍芽是否已開啟
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // When the adapter is off, turning it on and returning leaves the connect to a later tick;
        // a null adapter skips this test.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                FileUtils.BLEConnectLog(MeterConnectionService.this, "BLE Service: 藍芽尚未開啟，直接開啟藍芽");
                BLEValueUtils.turnOnBluetooth();
                return;
            }
        }

        //更新配對設備表
        mMacAddrs = updatePairedList();

        // updatePairedList stops at the first missing or empty key, so keys _0 to _(size - 1) are
        // all present in the map.
        int mMacAddrsSize = mMacAddrs.size();
        boolean isChkMeterConnect = false;
        // With no paired meters, both the pending attempt and the live link are disconnected and
        // closed.
        if (mMacAddrsSize == 0) {
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 藍芽配對列表無資料");
            if (mReTryConnectGatt != null) {
                try {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 斷線 mReTryConnectGatt");
                    mReTryConnectGatt.disconnect();
                    mReTryConnectGatt.close();
                    mReTryConnectGatt = null;
                    isMeterConnectSendFlag = false;
                } catch (Exception e) {
                }
            }

            if (mMeterConnectGatt != null) {
                try {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 斷線 mMeterConnectGatt");
                    mMeterConnectGatt.disconnect();
                    mMeterConnectGatt.close();
                    mMeterConnectGatt = null;
                } catch (Exception e) {
                }
            }

            return;
        } else {
            // A pending attempt is judged by whether its device is among the GATT-connected
            // devices; getConnectedDevices needs mBluetoothManager, set by initialize.
            if (mReTryConnectGatt != null) {
                List<BluetoothDevice> devices = getConnectedDevices();
                String connectedMACAddr = "";
                boolean isMeterConnected = false;

                for (BluetoothDevice device : devices) {
                    connectedMACAddr = device.getAddress();
                    if (TextUtils.equals(connectedMACAddr, mReTryConnectGatt.getDevice().getAddress())) {
                        isMeterConnected = true;
                    }
                }

                //檢查充電狀況
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // registerReceiver with a null receiver returns the last sticky
                // ACTION_BATTERY_CHANGED intent without registering anything; a charging or full
                // status counts as charging.
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean usbCharger = false;
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                usbCharger = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

                // The attempt has not connected by this tick: during a sleep test the first outage
                // time is stored, the CPU is kept awake and a stop-sleep reminder may be
                // scheduled; in every case the attempt is then closed.
                if (!isMeterConnected) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，嘗試未成功連線：" + mReTryConnectGatt.getDevice().getAddress());
                    sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                    if (sleepModeTestStart) {
                        // SLEEP_START_DISCONNECT_TIME is written only while it is 0, so it keeps
                        // the first time of the outage; a descriptor write or ACL connect sets it
                        // back to 0.
                        long sleept = (long) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_START_DISCONNECT_TIME", (long) 0);
                        if (sleept == 0) {
                            SharePreferencesUtils.setValueToSharedPreferences(this, "SLEEP_START_DISCONNECT_TIME", new Date().getTime());
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 嘗試未成功連線, 加入斷線時間");
                        }
                        // While charging a short partial wake lock is taken; on battery
                        // wakeupCount decides when to use the screen-waking lock with a
                        // notification.
                        if (isCharging) {
                            try {
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "iFORA O2:MyWakelockTag");
                                wl.setReferenceCounted(false);
                                wl.acquire();
                                wl.release();
                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB連線，發送讓CPU持續運作");
                            } catch (Exception e) {
                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB連線，PowerManager Exception");
                            }
                        } else {
                            // From 0 the checks go partial, partial, partial, then at 3 the full
                            // lock with notification 0; the reset to 0 followed by the increment
                            // below makes every third check after that a full one.
                            if (wakeupCount == 3) {
                                wakeupCount = 0;
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "com.cyrobex.tdlink.o2");
                                builder.setSmallIcon(R.drawable.app_icon);
                                builder.setContentTitle(this.getApplicationContext().getString(R.string.string_sleep_ing));
                                builder.setContentText("");
                                builder.setWhen(System.currentTimeMillis());
                                builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
                                builder.setVibrate(new long[]{0L});
                                builder.setSound(null);
                                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                                builder.setSound(null);
                                NotificationManager notificationManager;
                                try {
                                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.notify(0, builder.build());

                                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "iFORA O2:MyWakelockTag");
                                    wl.setReferenceCounted(false);
                                    wl.acquire();
                                    wl.release();
                                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB未連線，開啟推播發送讓CPU持續運作 wakeupCount=" + wakeupCount);
                                } catch (Exception e) {
                                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB未連線，PowerManager Exception wakeupCount=" + wakeupCount);
                                }
                            } else {
                                try {
                                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "iFORA O2:MyWakelockTag");
                                    wl.setReferenceCounted(false);
                                    wl.acquire();
                                    wl.release();
                                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB未連線，發送讓CPU持續運作 wakeupCount=" + wakeupCount);
                                } catch (Exception e) {
                                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 未連線狀態，處於USB未連線，PowerManager Exception wakeupCount=" + wakeupCount);
                                }
                            }
                            wakeupCount++;
                        }
                    }
                    sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                    long sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_COUNT", 0L);
                    Boolean notifySet = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_Notify_SET", false);
                    // Once the sleep test has passed 600 counts and no reminder is set, schedules
                    // one com.alarm.sleep broadcast. hr is the whole hour: 1 to 8 gives 08:00
                    // today, 9 to 20 gives five minutes from now, and 0 or 21 to 23 gives 08:00
                    // the next day, so both 23:10 and 00:30 lead to 08:00 tomorrow.
                    if (sleepModeTestStart && sleepModeTestCount > 600 && !notifySet) {
                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        double hr = ((hour * 60 * 60) + (minute * 60)) / 3600;
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 定時提醒關閉睡眠");

                        Calendar mCalendar = Calendar.getInstance();
                        if (hr > 0 && hr <= 8) {
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 定時8:00提醒關閉睡眠");
                            mCalendar.set(Calendar.HOUR_OF_DAY, 8);
                            mCalendar.set(Calendar.MINUTE, 0);
                            mCalendar.set(Calendar.SECOND, 0);
                        } else if (hr > 8 && hr <= 20) {
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 定時五分鐘後提醒關閉睡眠");
                            mCalendar.add(Calendar.MINUTE, 5);
                            Log.e(TAG, "五分鐘後執行");
                        } else {
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 定時隔天8:00後提醒關閉睡眠");
                            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            mCalendar.set(Calendar.HOUR_OF_DAY, 8);
                            mCalendar.set(Calendar.MINUTE, 0);
                            mCalendar.set(Calendar.SECOND, 0);
                        }
                        // The flag is stored before scheduling, so only one reminder is set until
                        // something clears SLEEP_MODE_Notify_SET.
                        SharePreferencesUtils.setValueToSharedPreferences(this, "SLEEP_MODE_Notify_SET", true);
                        Intent alarmIntent = new Intent(getBaseContext(), AlarmManagerReceiver.class);
                        alarmIntent.setAction("com.alarm.sleep");
                        // Request code 1 and the com.alarm.sleep action keep this PendingIntent
                        // apart from the com.alarm.action wakeup alarm; FLAG_ONE_SHOT lets it be
                        // sent once.
                        PendingIntent sender = PendingIntent.getBroadcast(this, 1, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), sender);
                    }
                    // Closing the attempt clears the way for a new connect below; if the field is
                    // already null, the NullPointerException is caught and the state is reset the
                    // same way.
                    try {
                        mReTryConnectGatt.disconnect();
                        mReTryConnectGatt.close();
                        mReTryConnectGatt = null;
                        isMeterConnectSendFlag = false;
                    } catch (NullPointerException e) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : mReTryConnectGatt NullPointerException");
                        mReTryConnectGatt = null;
                        isMeterConnectSendFlag = false;
                    }
                }
            }

            // Without a live link, tries the next paired address: with two entries and
            // chkMacAddrsCount 0 it uses key _0 and moves to 1, the next check uses _1 and wraps
            // to 0.
            if (mMeterConnectGatt == null) {
                List<BluetoothDevice> devices = getConnectedDevices();

                String connectedMACAddr = "";

                String savedMACAddr = "";

                savedMACAddr = mMacAddrs.get("BLE_PAIRED_METER_ADDR_" + String.valueOf(chkMacAddrsCount));
                if ((chkMacAddrsCount + 1) < mMacAddrs.size()) {
                    chkMacAddrsCount++;
                } else {
                    chkMacAddrsCount = 0;
                }
                for (BluetoothDevice device : devices) {
                    connectedMACAddr = device.getAddress();
                    if (TextUtils.equals(connectedMACAddr, savedMACAddr)) {
                        isChkMeterConnect = true;
                        break;
                    }
                }

                // A connect goes out only when that address is not already GATT-connected and no
                // connect went out in the last 3 s; connect keeps its gatt in mReTryConnectGatt
                // for the next check to inspect.
                if (!isChkMeterConnect) {
                    if (!isMeterConnectSendFlag) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送連線 " + savedMACAddr);
                        connect(savedMACAddr);
                        isMeterConnectSendFlag = true;
                        if (mHandlerConnectChk != null) {
                            mHandlerConnectChk.removeCallbacks(connectFlagChk);
                            mHandlerConnectChk.postDelayed(connectFlagChk, 3000);
                        }
                    } else {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 3秒內已發送連線，暫不發送 " + savedMACAddr);
                    }
                }
            } else {
                // With a live link, logs the charging state and checks that the link's device is
                // still GATT-connected.
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                if (isCharging) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 手機處於USB連線");
                } else {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : 手機處於USB未連線");
                }
                List<BluetoothDevice> devices = getConnectedDevices();
                String connectedMACAddr = "";
                boolean isMeterConnected = false;
                for (BluetoothDevice device : devices) {
                    connectedMACAddr = device.getAddress();
                    if (TextUtils.equals(connectedMACAddr, mMeterConnectGatt.getDevice().getAddress())) {
                        isMeterConnected = true;
                    }
                }

                // Still connected: logs mode details, including the record list size (-1 when the
                // list is null) and the backup file size in KB, then requests the RSSI.
                if (isMeterConnected) {
                    int dataCount = -1;
                    if (sleepModeTestAry != null) {
                        dataCount = sleepModeTestAry.size();
                    }
                    File file = new File(getExternalFilesDir(null).getPath() + "/Spo2File/spo2_backup.txt");
                    int backupFile_size = -1;
                    if (file.exists()) {
                        // Whole kilobytes by integer division: a 5000-byte file logs as 4.
                        backupFile_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                    }
                    if (TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.SLEEP_MODE) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備處於連線狀態 SLEEP_MODE：" + mMeterConnectGatt.getDevice().getAddress() + ",sleepMode記錄陣列size=" + dataCount + ",睡眠記錄備份檔size=" + backupFile_size);
                        try {
                            FileUtils.BLEConnectLog(getApplicationContext(), "藍芽接收計數=" + sleepBleDataCount + ",sleepModeStartFlag=" + sleepModeTestStart);
                        } catch (Exception e) {
                            FileUtils.BLEConnectLog(getApplicationContext(), "Exception 藍芽接收計數= ,sleepModeStartFlag= ");
                        }
                    } else if (TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.DEBUG_MODE) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備處於連線狀態 DEBUG_MODE：" + mMeterConnectGatt.getDevice().getAddress() + ",sleepModeStartFlag=" + sleepModeTestStart);
                    } else {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備處於連線狀態 Other MODE：" + mMeterConnectGatt.getDevice().getAddress() + ",sleepModeStartFlag=" + sleepModeTestStart);
                    }
                    readRssi(2);

                } else {
                    // The live link's device is gone: broadcasts MeterDisconnectAction, stores the
                    // current time as the disconnect time during a sleep test, clears the connect
                    // flags and closes the gatt so a later check connects again.
                    Intent intentReceiver = new Intent();
                    intentReceiver.setAction("MeterDisconnectAction");
                    sendBroadcast(intentReceiver);
                    saveRecordFlag = false;
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: MeterDisconnectAction 單點紀錄 saveRecordFlag：" + saveRecordFlag);

                    sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);

                    if (sleepModeTestStart) {
                        Date nowDate = new Date();
                        SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "SLEEP_START_DISCONNECT_TIME", nowDate.getTime());
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備已斷線, 加入斷線時間");
                    }
                    // Clearing both flags lets the next check send a connect at once and the next
                    // descriptor write restart the command chain.
                    if (isConnectSendCmdFlag) {
                        isConnectSendCmdFlag = false;
                        isMeterConnectSendFlag = false;
                    }

                    try {
                        // mMeterConnectGatt is static and the ACL receiver clears it on the main
                        // thread while this check can run on the Timer thread, so it is tested
                        // again before use.
                        if (mMeterConnectGatt == null) {
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備已斷線");
                            return;
                        } else {
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，設備已斷線：" + mMeterConnectGatt.getDevice().getAddress());
                        }
                    } catch (Exception e) {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : mMeterConnectGatt Exception");
                        mMeterConnectGatt = null;
                        return;
                    }
                    try {
                        mMeterConnectGatt.disconnect();
                        mMeterConnectGatt.close();
                        mMeterConnectGatt = null;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Converts each int to a byte, keeping its low 8 bits, and writes the result without response
     * to UUID_S_EXTRA_C on the live link. Nothing is written when the link, service or
     * characteristic is missing, and no result is returned, so delivery is covered only by
     * returnRun's resends.
     */
    public void sendDataToBle(int[] _cmd) {

        int sendCmdLen = _cmd.length;
        byte[] sendCMDbyte = new byte[sendCmdLen];

        for (int index = 0; index < _cmd.length; index++) {
            sendCMDbyte[index] = (byte) _cmd[index];
        }
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送指令" + ByteUtils.byteArrayToHexString(sendCMDbyte) + "↓↓↓");
        if (mMeterConnectGatt != null) {
            BluetoothGattService bluetoothGattService = mMeterConnectGatt.getService(BluetoothUtils.UUID_S_EXTRA);
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(BluetoothUtils.UUID_S_EXTRA_C);
                if (bluetoothGattCharacteristic != null) {
                    bluetoothGattCharacteristic.setValue(sendCMDbyte);
                    Log.e("BluetoothUtils", ByteUtils.byteArrayToHexString(sendCMDbyte));

                    bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    Log.e("writeCharacteristic", "" + mMeterConnectGatt.writeCharacteristic(bluetoothGattCharacteristic));
                } else {
                    Log.e("BluetoothUtils", "目標通道為NULL");
                }
            }
        }
    }


    /**
     * Like sendDataToBle but on the given gatt, which must be non-null, and it first stores cb as
     * the shared data callback.
     */
    public void sendCmdToBle(String macAddress, BluetoothGatt mBluetoothGatt, int[] _cmd, OnBLEDataCallback cb) {
        Log.e("BluetoothUtils", "進入");
        setCallback(cb);
        byte[] value = new byte[_cmd.length];
        for (int i = 0; i < _cmd.length; i++)
            value[i] = (byte) _cmd[i];

        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(BluetoothUtils.UUID_S_EXTRA);
        if (bluetoothGattService != null) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(BluetoothUtils.UUID_S_EXTRA_C);
            if (bluetoothGattCharacteristic != null) {
                bluetoothGattCharacteristic.setValue(value);
                Log.e("BluetoothUtils", ByteUtils.byteArrayToHexString(value));

                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                Log.e("writeCharacteristic", "" + mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic));
            } else {
                Log.e("BluetoothUtils", "目標通道為NULL");
            }
        }
    }

    /**
     * Writes to any service and characteristic through the gatt stored under macAddress in
     * mBluetoothGatts; returns writeCharacteristic's result, or false when the gatt, service or
     * characteristic is missing.
     */
    public boolean sendValueToBle(
            String macAddress,
            UUID serviceUUID,
            UUID characteristicUuid,
            byte[] value) {
        BluetoothGattService bluetoothGattService = getService(macAddress, serviceUUID);
        if (bluetoothGattService != null) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUuid);
            if (bluetoothGattCharacteristic != null) {
                bluetoothGattCharacteristic.setValue(value);
                Log.e("BluetoothUtils", ByteUtils.byteArrayToHexString(value));

                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean result = writeCharacteristic(macAddress, bluetoothGattCharacteristic);
                Log.e("writeCharacteristic", "" + result);
                return result;

            } else {
                Log.e("BluetoothUtils", "目標通道為NULL");
            }
        }
        return false;
    }

    /**
     * Gives in-process callers the service instance; onBind hands out the AIDL stub instead.
     */
    public class LocalBinder extends Binder {
        MeterConnectionService getService() {
            return MeterConnectionService.this;
        }
    }

    /**
     * AIDL stubs extend Binder, so the cast holds; every bind receives the same stub.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        Log.e(TAG, "-- ON BIND --");
        return (IBinder) startS2;
    }

    /**
     * Keeps an existing manager but fetches the adapter on every call; returns false when either
     * is unavailable.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Gatts by device address, added on connection and again on descriptor write. The
     * address-based helpers below look them up here and do nothing or return null or false when an
     * address has no entry.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts = new HashMap<String, BluetoothGatt>();

    public BluetoothGatt getGatt(String address) {
        return mBluetoothGatts.get(address);
    }

    /**
     * Closes every stored gatt but keeps the entries, so getGatt can still return closed handles
     * until clear runs.
     */
    public void close() {
        for (BluetoothGatt mBluetoothGatt : mBluetoothGatts.values()) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
        }
    }

    /**
     * Drops all entries without closing them, and only when the adapter has been initialized.
     */
    public void clear() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        mBluetoothGatts.clear();
    }

    /**
     * Returns true without a new connection when the address is already GATT-connected. Otherwise
     * starts a direct connection (autoConnect false) whose events go to mGattCallback and keeps
     * the gatt in mReTryConnectGatt, replacing the previous value. Returns false for a null
     * address or adapter.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        List<BluetoothDevice> devices = getConnectedDevices();
        String connectedMACAddr = "";

        for (BluetoothDevice device : devices) {
            connectedMACAddr = device.getAddress();
            if (TextUtils.equals(connectedMACAddr, address)) {
                Log.e(TAG, "該設備已經連線：" + address);
                return true;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，此設備有誤找不到=" + address);
            return false;
        }
        mReTryConnectGatt = device.connectGatt(this, false, mGattCallback);
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 定時檢測，嘗試藍芽連線，MAC=" + address);

        return true;
    }

    /**
     * Disconnects, closes and forgets the gatt for the address; unknown addresses are ignored.
     */
    public void disconnect(String address) {
        if (mBluetoothAdapter == null || mBluetoothGatts.get(address) == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGatt ga = mBluetoothGatts.get(address);
        ga.disconnect();
        ga.close();
        mBluetoothGatts.remove(address);
    }

    /**
     * Returns the services cached by the stored gatt, which are filled only after service
     * discovery; null for an unknown address.
     */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        if (mBluetoothGatts.get(address) == null) {
            return null;
        }

        return mBluetoothGatts.get(address).getServices();
    }

    public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatts.get(address) == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatts.get(address).readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatts.get(address) == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatts.get(address).writeCharacteristic(characteristic);
    }

    /**
     * Only toggles local delivery of notifications; the remote side also needs its configuration
     * descriptor written, as dealServicesDiscoverd does.
     */
    public void setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatts.get(address) == null) {
            Log.e(TAG, "BluetoothAdapter未初始化");
            return;
        }
        mBluetoothGatts.get(address).setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Lists devices connected over GATT as reported by BluetoothManager, or null before initialize
     * has set the manager; chkConnect and connect loop over the result.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        if (mBluetoothManager == null) {
            return null;
        }
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }

    public BluetoothGattService getService(String address, UUID serviceUUID) {
        if (mBluetoothGatts.get(address) == null) {
            Log.e(TAG, "BluetoothGatt未初始化" + address);
            return null;
        }
        return mBluetoothGatts.get(address).getService(serviceUUID);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // when unbinding from a BLE service.
        close();
        // The base onUnbind returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    /**
     * Runs on a Bluetooth binder thread. A connection leads to service discovery, discovery to
     * enabling notifications in dealServicesDiscoverd, the descriptor write to promoting the gatt
     * and starting the command chain, and each notification to dealWithData.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dealWithData(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dealWithData(gatt, characteristic);
            } else {
                Log.e(TAG, "讀取通道訊息失敗：" + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.e(TAG, "onConnectionStateChange");
            // The gatt is stored as soon as it connects so the address-based helpers work before
            // discovery ends; a disconnect is only logged here, and cleanup happens in the ACL
            // receiver and chkConnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "BluetoothGatt連上,MAC:" + gatt.getDevice().getAddress());
                gatt.discoverServices();
                mBluetoothGatts.put(gatt.getDevice().getAddress(), gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(TAG, "BluetoothGatt斷開,MAC:" + gatt.getDevice().getAddress());
            }
        }

        // 写数据回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            String mac = gatt.getDevice().getAddress();
            String uuid = characteristic.getUuid().toString();
            Log.e(TAG, "onCharacteristicWrite-->" +
                    "\nmac:" + mac +
                    "\nuuid:" + uuid +
                    "\n發送的值:" + ByteUtils.byteArrayToHexString(characteristic.getValue()) +
                    "\nstatus:" + status
            );
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w(TAG, "onServicesDiscovered received: " + status);

            // Only a successful discovery goes on to enable notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dealServicesDiscoverd(gatt);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Completing the notification setup makes the link usable: stores and promotes the gatt,
        // broadcasts MeterConnectAction, sets saveRecordFlag, clears the disconnect time and the
        // connect flag, and starts the command chain once per link.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            mBluetoothGatts.put(gatt.getDevice().getAddress(), gatt);

            Intent intentReceiver = new Intent();
            intentReceiver.setAction("MeterConnectAction");
            sendBroadcast(intentReceiver);

            saveRecordFlag = true;
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: onDescriptorWrite 單點紀錄 saveRecordFlag：" + saveRecordFlag);

            SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "SLEEP_START_DISCONNECT_TIME", (long) 0);
            mMeterConnectMacAddr = gatt.getDevice().getAddress();
            mMeterConnectGatt = gatt;
            isMeterConnectSendFlag = false;

            // A sleep test goes straight to the config command with sendServiceStartO2ToBle; other
            // modes begin with the stop command through sendStartO2ToBle. sendDataCmd is cleared
            // first because both send only when it is null.
            if (!isConnectSendCmdFlag) {
                FileUtils.BLEConnectLog(getApplicationContext(), "連線成功，啟動Spo2：" + mMeterConnectGatt.getDevice().getAddress());
                readRssi(0);
                sendDataCmd = null;

                sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                if (sleepModeTestStart) {
                    TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
                    sendServiceStartO2ToBle();
                } else {
                    sendStartO2ToBle();
                }
                isConnectSendCmdFlag = true;
            } else {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 已連線不啟動Spo2");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SELF BLE RSSI：" + rssi);
            } else {
                Log.w(TAG, "onReadRemoteRssi received: " + status);
            }
        }
    };

    /**
     * Enables notifications on UUID_S_EXTRA_C, locally with setCharacteristicNotification and then
     * remotely by writing ENABLE_NOTIFICATION_VALUE into the characteristic's first descriptor,
     * whose completion arrives in onDescriptorWrite. The service and characteristic must exist on
     * the device.
     */
    private void dealServicesDiscoverd(BluetoothGatt gatt) {

        String macAddress = gatt.getDevice().getAddress();
        if (gatt != null) {
            final BluetoothGattService gattService = gatt.getService(BluetoothUtils.UUID_S_EXTRA);
            final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BluetoothUtils.UUID_S_EXTRA_C);
            boolean enabled = true;
            gatt.setCharacteristicNotification(characteristic, enabled);

            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            BluetoothGattDescriptor dp = descriptors.get(0);

            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(dp);

            Log.e(TAG, "startRead: 監聽收數據");
        }
    }


    private void dealDeviceDisconnected(BluetoothGatt gatt) {
        Context context = getApplicationContext();
        Log.i(TAG, "断开连接 响铃:" + gatt.getDevice().getAddress());
    }

    /**
     * Logs every service and characteristic of a device and, for UUID_S_EXTRA_C, keeps it in
     * mNotifyCharacteristic and enables local notification through the stored gatt for that
     * address.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, String macAddress) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            final List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            Log.i(TAG, "服務 uuid0=" + gattService.getUuid().toString());

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                gattCharacteristic.getUuid();
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                    Log.e(TAG, "gattCharacteristic的UUID為:" + gattCharacteristic.getUuid());
                    Log.e(TAG, "gattCharacteristic的屬性為: 可讀");

                }
                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                    Log.e(TAG, "gattCharacteristic的UUID為:" + gattCharacteristic.getUuid());
                    Log.e(TAG, "gattCharacteristic的屬性為: 可寫");

                }
                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    Log.e(TAG, "gattCharacteristic的UUID為:" + gattCharacteristic.getUuid() + gattCharacteristic);
                    Log.e(TAG, "gattCharacteristic的屬性為: 具備通知屬性");
                    if (BluetoothUtils.UUID_S_EXTRA_C.equals(gattCharacteristic.getUuid())) {
                        mNotifyCharacteristic = gattCharacteristic;
                        setCharacteristicNotification(macAddress, gattCharacteristic, true);
                    }
                }

            }
        }
    }

    BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Counts notifications during a sleep test and passes every payload to decodeWave, as both
     * branches of the type test make the same call. Reading data[1] needs at least two bytes.
     */
    private void dealWithData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        final UUID uuid = characteristic.getUuid();
        String macAddress = gatt.getDevice().getAddress();
        final byte[] data = characteristic.getValue();
        String str = new String(data);

        if (sleepModeTestStart) {
            sleepBleDataCount++;
        }

        if (data[1] == 0x60 || data[1] == 0x61 || data[1] == 0x62 || data[1] == 0x64) {
            decodeWave(data);
        } else {
            decodeWave(data);
        }
    }

    private void writeLog(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Runs on the main thread. Adapter state changes are only logged, an ACL connect clears the
     * stored disconnect time, and an ACL disconnect tears down the live link.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                String stateString = "";
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stateString = "Turning Bluetooth off...";
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        stateString = "Turning Bluetooth on...";
                        break;

                    case BluetoothAdapter.STATE_ON:
                        stateString = "Bluetooth on";
                        sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                        boolean isBecameBackground = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "ISBecameBackground", false);
                        break;
                }
                writeLog(stateString);
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.e("BleReceiver", "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 偵測到藍芽已連線");
                SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "SLEEP_START_DISCONNECT_TIME", (long) 0);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.e("BleReceiver", "Done searching");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.e("BleReceiver", "Device is about to disconnect");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                // The intent's device extra is not read, so an ACL disconnect of any device runs
                // this teardown and broadcasts MeterDisconnectAction.
                Intent intentReceiver = new Intent();
                intentReceiver.setAction("MeterDisconnectAction");
                sendBroadcast(intentReceiver);

                saveRecordFlag = false;
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: BluetoothDevice.ACTION_ACL_DISCONNECTED 單點紀錄 saveRecordFlag：" + saveRecordFlag);

                sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_START", false);

                if (sleepModeTestStart) {
                    Date nowDate = new Date();
                    SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "SLEEP_START_DISCONNECT_TIME", nowDate.getTime());
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 偵測到斷線, 加入斷線時間");
                }
                // Flags are cleared before closing so the next timer check connects and the next
                // descriptor write restarts the chain.
                if (mMeterConnectGatt != null) {
                    isConnectSendCmdFlag = false;
                    isMeterConnectSendFlag = false;
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 偵測到斷線：" + mMeterConnectGatt.getDevice().getAddress());
                    // The RSSI request goes out on the still-open handle, just before it is
                    // closed.
                    readRssi(1);
                    try {
                        mMeterConnectGatt.disconnect();
                        mMeterConnectGatt.close();
                        mMeterConnectGatt = null;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Steps the command chain on a reply whose type is data[1]; each handler cancels the pending
     * resend, acts only while a command is awaited, and sends the next command with its own 3 s
     * retry. With no project code known yet the order is stop, date/time, serial 1, serial 2,
     * project code, firmware, stop, config, switch; in sleep mode it is stop, battery, config,
     * switch. A switch reply with non-zero status ends it.
     */
    public void returnData(byte[] data) {

        int sendCMD = ByteUtils.getIntFromByte(data[1]);

        if (sendCMD == 0x46) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Battery回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                // Little-endian 16-bit value from bytes 4 and 5: bytes 0x2C and 0x01 give 0x012C =
                // 300.
                TDLinkConst.Battery_Level = (ByteUtils.getIntFromByte(data[5]) << 8) + ByteUtils.getIntFromByte(data[4]);
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Battery_Level＝" + TDLinkConst.Battery_Level);

                setConfigCmd();
                // The template array is written in place at index 2, so
                // MeterCommandVO.cmdSetMonitorConfig keeps the last config byte for every later
                // user.
                int[] sendCMDConfigByte = MeterCommandVO.cmdSetMonitorConfig;
                sendCMDConfigByte[2] = configCmd;

                // The checksum is appended twice to the same input: one result is kept for resends
                // and the other is written.
                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送Config 3A指令");
                sendRetryCount = 0;
                mHandlerReturnChk.postDelayed(returnRun, 3000);

                // After the config is sent, a level below TDLinkConst.BAT_SLEEP_TH also broadcasts
                // BatteryAlert.
                if (TDLinkConst.Battery_Level < TDLinkConst.BAT_SLEEP_TH) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Battery 提示電量不足");
                    Intent intentBROADCAST_ALERT = new Intent();
                    intentBROADCAST_ALERT.setAction("BatteryAlert");
                    sendBroadcast(intentBROADCAST_ALERT);
                }
            }
        } else if (sendCMD == 0x33) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: DataTime回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                // The serial string restarts empty before part one is requested.
                SerialNumberStr = "";
                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestSerialNumber1);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestSerialNumber1));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送SerialNumber1指令");
                sendRetryCount = 0;
                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (sendCMD == 0x28) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SerialNumber1回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                // Bytes 5 down to 2 as two hex digits each; Formatter prints a negative byte as
                // its unsigned value, so bytes 0x78, 0x56, 0x34, 0x12 at indexes 2 to 5 append
                // "12345678".
                SerialNumberStr = SerialNumberStr + String.format("%02x%02x%02x%02x", data[5], data[4], data[3], data[2]);
                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestSerialNumber2);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestSerialNumber2));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送SerialNumber2指令");
                sendRetryCount = 0;
                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (sendCMD == 0x27) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SerialNumber2回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                SerialNumberStr = SerialNumberStr + String.format("%02x%02x%02x%02x", data[5], data[4], data[3], data[2]);
                Log.e("SerialNumberStr", "SerialNumberStr = " + SerialNumberStr);
                // The two parts give 16 characters, so the length test passes once both have
                // arrived; the serial is saved and, when USER_ID is set, checked in a background
                // HTTP task.
                if (SerialNumberStr.length() > 9) {
                    SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "Serial_Number", SerialNumberStr);
                    String USER_ID = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "USER_ID", "").toString();
                    String mailAccount = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "MailAccount", "").toString();
                    if (!USER_ID.equalsIgnoreCase("")) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
                        params.add(new BasicNameValuePair("user_id", USER_ID));
                        params.add(new BasicNameValuePair("user_email", mailAccount));
                        params.add(new BasicNameValuePair("sn", SerialNumberStr));
                        params.add(new BasicNameValuePair("action", "0"));
                        HttpAsyncTask AsyncTasks = new HttpAsyncTask(params, getApplicationContext(), "SNAccountCheckAES0");
                        AsyncTasks.execute("SNAccountCheckAES");
                    }
                }
                Log.e(TAG, "SerialNumberStr-->" + SerialNumberStr);
                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestProjectCode);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestProjectCode));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送ProjectCode指令");
                sendRetryCount = 0;
                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (sendCMD == 0x24) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: ProjectCode回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                // Bytes 3 and 2 as four hex digits: 0x32 at index 3 and 0x61 at index 2 give
                // "3261". A non-null TDLinkConst.projectNo later lets the chain skip the
                // identification steps.
                TDLinkConst.projectNo = String.format("%02x%02x", data[3], data[2]);
                // subModel is byte 4 as a character and userNumber byte 5 as a signed value; both
                // are only logged.
                String subModel = String.format("%c", data[4]);
                int userNumber = data[5];
                Log.e(TAG, "projectNo-->" + TDLinkConst.projectNo + ", subModel-->" + subModel + ", userNumber-->" + userNumber);

                if (TDLinkConst.projectNo.equalsIgnoreCase("3261") || TDLinkConst.projectNo.equalsIgnoreCase("3280")) {

                } else if (TDLinkConst.projectNo.equalsIgnoreCase("3128")) {

                }

                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdgetRequestFirmwareVersionCMD);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdgetRequestFirmwareVersionCMD));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送FirmwareVersion指令");
                sendRetryCount = 0;

                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (sendCMD == 0x29) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: FirmwareVersion回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                // Firmware version is byte 5 unsigned; setConfigCmd compares it with 9 to pick
                // config values. Both branches send the stop command.
                TDLinkConst.firmwareVersion = ByteUtils.getIntFromByte(data[5]);
                int flags = ByteUtils.getIntFromByte(data[4]);
                Log.e(TAG, "firmwareVersion-->" + TDLinkConst.firmwareVersion);

                if (TDLinkConst.firmwareVersion > 6) {
                    sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop);
                    sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop));
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: firmwareVersion回傳 發送SWStop指令");
                } else {
                    sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop);
                    sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop));
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: firmwareVersion回傳 發送SWStop指令");
                }
                sendRetryCount = 0;

                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (sendCMD == 0x39) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: BLE Status回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: BLE Status回傳 發送SWStop指令");
                sendRetryCount = 0;

                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        } else if (ByteUtils.getIntFromByte(data[1]) == 0x47) {
            //0x00 = STOP, 0x01 = START
            int starTemp = ByteUtils.getIntFromByte(data[2]);
            // A stop reply either continues the chain or, when no command is awaited, is only
            // logged; in sleep mode sendSleepModeToBle makes that check itself.
            if (starTemp == 0) {
                mHandlerReturnChk.removeCallbacks(returnRun);
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SWStop回傳指令 " + ByteUtils.byteArrayToHexString(data) + " sendDataCmd =" + sendDataCmd);
                if (TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.SLEEP_MODE) {
                    sendSleepModeToBle();
                } else {
                    if (sendDataCmd != null) {
                        sendDataCmd = null;

                        // A known project code means identification already ran in this process,
                        // so the chain skips to config; otherwise it starts with date/time.
                        if (TDLinkConst.projectNo != null) {
                            setConfigCmd();
                            int[] sendCMDConfigByte = MeterCommandVO.cmdSetMonitorConfig;
                            sendCMDConfigByte[2] = configCmd;

                            sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte);
                            sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte));
                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送Config 3A指令");
                            sendRetryCount = 0;
                            mHandlerReturnChk.postDelayed(returnRun, 3000);
                        } else {
                            sendInitCmdToBle();
                        }
                    } else {
                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SWStop回傳指令 sendDataCmd =" + sendDataCmd);
                    }
                }
            } else {
                // A non-zero status answers the final switch command: nothing more is awaited, and
                // isConnectSendCmdFlag goes false so the next descriptor write starts a chain
                // again.
                sendDataCmd = null;
                mHandlerReturnChk.removeCallbacks(returnRun);
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: SW 47回傳指令" + ByteUtils.byteArrayToHexString(data));
                isConnectSendCmdFlag = false;
            }
        } else if (sendCMD == 0x3A) {
            mHandlerReturnChk.removeCallbacks(returnRun);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: Config 3A回傳指令" + ByteUtils.byteArrayToHexString(data));
            if (sendDataCmd != null) {
                sendDataCmd = null;

                setConfigCmd();
                int[] sendCMDByte = MeterCommandVO.cmdSetMonitorSW;
                sendCMDByte[2] = monitorSW;

                sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(sendCMDByte);
                sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(sendCMDByte));
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送SW 47指令");
                sendRetryCount = 0;
                mHandlerReturnChk.postDelayed(returnRun, 3000);
            }
        }
    }

    /**
     * Continues a sleep chain with the battery request, but only while a command is awaited, as
     * after a stop command this service sent.
     */
    public void sendSleepModeToBle() {

        if (sendDataCmd != null) {
            sendDataCmd = null;
            sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestBatStatus);
            sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestBatStatus));
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送Battery指令，開啟睡眠模式");
            sendRetryCount = 0;

            mHandlerReturnChk.postDelayed(returnRun, 3000);
        }
    }

    /**
     * Starts the chain with the stop command, only when nothing is awaited; the reply handler in
     * returnData picks each next step.
     */
    public void sendStartO2ToBle() {

        if (sendDataCmd == null) {
            sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop));
            sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop);
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: sendStartO2ToBle 發送SWStop指令 sendDataCmd = " + sendDataCmd);
            sendRetryCount = 0;

            mHandlerReturnChk.postDelayed(returnRun, 3000);
        }
    }

    /**
     * Starts a shorter chain straight at the config command, without the stop, battery or
     * identification steps; used when a sleep-test link connects.
     */
    public void sendServiceStartO2ToBle() {

        if (sendDataCmd == null) {
            setConfigCmd();
            int[] sendCMDConfigByte = MeterCommandVO.cmdSetMonitorConfig;
            sendCMDConfigByte[2] = configCmd;

            sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte);
            sendDataToBle(MeterCmdService.appendOneByteCheckSumToCmd(sendCMDConfigByte));
            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送Config 3A指令");
            sendRetryCount = 0;
            mHandlerReturnChk.postDelayed(returnRun, 3000);
        }
    }

    /**
     * Sends the current local date and time. Byte 2 holds month × 32 + day and the byte cast in
     * sendDataToBle keeps its low 8 bits, so months 8 to 12 lose bit 3, which goes to bit 0 of
     * byte 3 beside (year − 2000) × 2. For 2024-09-15 14:05: byte 2 is 303, sent as 47; byte 3 is
     * 49; byte 4 is 5; byte 5 is 14.
     */
    public void sendInitCmdToBle() {
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送Init Cmd");
        Calendar mCalendar = Calendar.getInstance();
        int yy = mCalendar.get(Calendar.YEAR);
        int mm = mCalendar.get(Calendar.MONTH) + 1;
        int dd = mCalendar.get(Calendar.DATE);
        int hh = mCalendar.get(Calendar.HOUR_OF_DAY);
        int mi = mCalendar.get(Calendar.MINUTE);

        // Writes into the MeterCommandVO template array in place.
        int[] sendCMDByte = MeterCommandVO.cmdSetDateTime;
        sendCMDByte[2] = mm * 32 + dd;
        if (mm > 7) {
            sendCMDByte[3] = (yy - 2000) * 2 + 1;
        } else {
            sendCMDByte[3] = (yy - 2000) * 2;
        }
        sendCMDByte[4] = mi;
        sendCMDByte[5] = hh;

        sendDataCmd = MeterCmdService.appendOneByteCheckSumToCmd(sendCMDByte);
        sendDataToBle(sendDataCmd);
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 發送DataTime指令");
        sendRetryCount = 0;

        mHandlerReturnChk.postDelayed(returnRun, 3000);
    }

    /**
     * Chooses configCmd and monitorSW for the current mode and stores configCmd in
     * BLEValueUtils.monitorConfig, whose low three bits select the sample layout in decodeWave at
     * once, before the meter acknowledges. SLEEP_MODE with firmware 9 or above gives 2 (layout 2);
     * HRV below 9 gives 0x14 (layout 4); HRV from 9 gives 0x12 (layout 2).
     */
    public void setConfigCmd() {
        switch (TDLinkConst.selectMode) {
            case WAVE_MODE:
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 設定Config WAVE_MODE");

                monitorSW = 143 /*0x8F*/;
                configCmd = 0x04;
                break;
            case DEBUG_MODE:
            case ENGINEER_MODE:
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 設定Config DEBUG_MODE");

                monitorSW = 47 /*0x2F*/;
                if (TDLinkConst.firmwareVersion < 9) {
                    configCmd = 0x02;
                } else {
                    configCmd = 0x02;
                }
                break;
            case SLEEP_MODE:
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 設定Config SLEEP_MODE");

                monitorSW = 143 /*0x8F*/;
                if (TDLinkConst.firmwareVersion < 9) {
                    configCmd = 0x04;
                } else {
                    configCmd = 2;
                }
                break;
            case HRV_MODE:
            case BHRV_MODE:
                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 設定Config HRV_MODE＆BHRV_MODE");
                monitorSW = 143;
                if (TDLinkConst.firmwareVersion < 9) {
                    configCmd = 0x14;
                } else {
                    configCmd = 0x12;
                }
                break;
            default:
                monitorSW = 143 /*0x8F*/;
                configCmd = 0x04;
                break;
        }

        BLEValueUtils.monitorConfig = (byte) configCmd;
    }

    /**
     * Decodes one notification: finds the first valid frame, then reads consecutive 8-byte frames
     * from there. Bytes before that frame and a tail shorter than 8 bytes are dropped, and a later
     * frame failing the 0x51 and checksum test is skipped without re-aligning.
     */
    private void decodeWave(byte[] data) {

        int point, length = data.length;
        boolean end = false;
        byte[] buffer = new byte[8];

        // Find the first 8-byte frame starting with 0x51 and carrying a valid checksum
        for (point = 0; !end && point < length - 7; point++) {
            buffer = Arrays.copyOfRange(data, point, point + 8);
            if ((buffer[0] == 0x51) && (buffer[7] == BLEValueUtils.calculateCheckSum(buffer, 7))) {
                end = true;
            }
        }
        if (end) {
            // Marks, within this notification only, whether a 0x60 frame has left a sample pair
            // waiting for its 0x64 partner (1) or a 0x64 has been handled (2); a pair split across
            // two notifications does not advance the index.
            byte Rx100Hz = 0;
            // The scan loop increments point once more after finding the frame, so point - 1 is
            // its start. For a 20-byte notification with a frame at offset 2, frames at 2 and 10
            // are read and the 2 bytes at 18 are left.
            for (point = point - 1; point <= length - 8; point =
                    point + 8) {

                buffer = Arrays.copyOfRange(data, point, point + 8);

                if (buffer[0] == 0x51 && buffer[7] == BLEValueUtils.calculateCheckSum(buffer, 7)) {

                    switch (buffer[1]) {
                        case (byte) 0x60://T_REALTIME_SPO2
                            // Lower three bits of the monitor config select the sample layout
                            switch (BLEValueUtils.monitorConfig & 0x07) {
                                // Layout 0: two IR samples per frame, 12 bits each from bytes 5:4
                                // and 3:2, sharing a DC value built from the high nibbles of bytes
                                // 3 and 5. With byte 5 = 0xA3, byte 4 = 0x21, byte 3 = 0x5C: AC =
                                // 0x321 = 801 and DC = (0x0A + 0x50) << 4 = 0x5A0. The index waits
                                // for the matching 0x64 frame.
                                case 0:
                                    if (Rx100Hz == 1) {
                                        Log.i("100Hz Rx error1 at ", "" + SpO2_Point_Count);
                                    }
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count] = (((((buffer[5] & 0xF0) >> 4)) + (buffer[3] & 0xF0)) << 4);
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1] = ((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count + 1] = (((((buffer[5] & 0xF0) >> 4)) + (buffer[3] & 0xF0)) << 4);
                                    Rx100Hz = 1;
                                    break;
                                // Layout 1: one IR and one R sample per frame, each the low 12
                                // bits of a 16-bit word; the top 4 bits of bytes 3:2 go to
                                // mode_realtime and those of bytes 5:4 to acgain_realtime. The
                                // index moves by one below.
                                case 1:
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) & 0xFFFL;
                                    BLEValueUtils.mode_realtime[SpO2_Point_Count] = (byte) (((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) >> 12);
                                    BLEValueUtils.SpO2_R_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) & 0xFFFL;
                                    BLEValueUtils.acgain_realtime[SpO2_Point_Count] = (byte) (((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) >> 12);
                                    break;
                                // Layouts 2 and 5: two IR samples per frame, with DC from byte 3's
                                // high nibble and WaveIndex from byte 5's high nibble; the frame
                                // also feeds the min/max window and advances the index by two
                                // itself.
                                case 2:
                                case 5:
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count] = (buffer[3] & 0xF0) << 4;
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count] = (buffer[5] & 0xF0) >> 4;
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1] = ((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count + 1] = (buffer[3] & 0xF0) << 4;
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count + 1] = (buffer[5] & 0xF0) >> 4;
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) {
                                        localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    }
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]) {
                                        localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];
                                    }
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) {
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    }
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]) {
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];
                                    }
                                    // wavePPGAry must already exist here when isSavePPG is true;
                                    // only the layout 4 branch creates it.
                                    if (isSavePPG) {
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]));
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]));
                                    }
                                    if (buffer[1] == 0x05) {
                                        if (Rx100Hz == 1) {
                                            Log.i("100Hz Rx error1 at %u", "" + SpO2_Point_Count);
                                        }
                                        Rx100Hz = 1;
                                    } else {
                                        // Each pair adds 2, so a window spans 100 frames; at 200
                                        // the min and max are published to pktMax and pktMin and
                                        // restarted.
                                        extremeCount = extremeCount + 2;
                                        if (extremeCount >= 200) {
                                            extremeCount = 0;
                                            pktMax = localMax;
                                            pktMin = localMin;
                                            localMax = 0;
                                            localMin = 2048;
                                        }
                                        // Keeps the pair inside the buffer: with a bufferSize of
                                        // 500, index 496 moves to 498 and 498 wraps to 0.
                                        if (SpO2_Point_Count < BLEValueUtils.bufferSize - 2) {
                                            SpO2_Point_Count = SpO2_Point_Count + 2;
                                        } else
                                            SpO2_Point_Count = 0;
                                    }
                                    break;
                                // Layout 3 writes nothing, but the index still advances by one
                                // below.
                                case 3:
                                    break;
                                // Layout 4: same fields as layout 0 plus the min/max window and
                                // PPG list; the index advances when the 0x64 frame arrives.
                                case 4:
                                    if (Rx100Hz == 1) {
                                        Log.i("100Hz Rx error1 at ", "" + SpO2_Point_Count);
                                    }
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count] = (((((buffer[5] & 0xF0) >> 4)) + (buffer[3] & 0xF0)) << 4);
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1] = ((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) & 0xFFFL;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count + 1] = (((((buffer[5] & 0xF0) >> 4)) + (buffer[3] & 0xF0)) << 4);
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) {
                                        localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    }
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]) {
                                        localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];
                                    }
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) {
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    }
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]) {
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];
                                    }
                                    if (wavePPGAry == null) {
                                        wavePPGAry = new ArrayList<String>();
                                    }
                                    if (isSavePPG) {
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]));
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]));
                                    }
                                    Rx100Hz = 1;
                                    break;
                                default:
                                    break;
                            }

                            // Only layouts with one sample per frame here (1, 3, 6, 7) advance in
                            // this step, by one, wrapping at bufferSize - 1.
                            if (((BLEValueUtils.monitorConfig & 0x07) != 4) &
                                    ((BLEValueUtils.monitorConfig & 0x07) != 5) &
                                    ((BLEValueUtils.monitorConfig & 0x07) != 2) &
                                    ((BLEValueUtils.monitorConfig & 0x07) != 0)) {
                                if (SpO2_Point_Count == BLEValueUtils.bufferSize - 1)
                                    SpO2_Point_Count = 0;
                                else
                                    SpO2_Point_Count++;
                            }
                            // Publishes the index for readers of the BLEValueUtils arrays.
                            BLEValueUtils.SpO2_Point_Count = SpO2_Point_Count;
                            break;
                        case (byte) 0x61://T_SPO2_UPDATE
                            // Update frame: bit 7 of byte 5 separates a reading (SpO2, heart rate,
                            // PI) from a pair of RR intervals; both kinds become SpO2DebugVO
                            // records and may be queued for remote upload below.
                            meterStatus = MeterConnectionService.E_MeterStatus.E_Meter_Idle;

                            int member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "MEMBER_TYPE", 0);
                            Boolean measureTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "MEASURE_TEST_START", false);
                            SpO2DebugVO debugO2Vo;
                            // Reading layout: byte 2 SpO2, byte 4 heart rate, byte 3 PI whose high
                            // nibble is also stored as probe state, byte 5 low nibble AC gain and
                            // bits 4 to 6 gain adjust mode.
                            if ((buffer[5] & 0x80) == 0) {                // No RR Interval data
                                debugO2Vo = new SpO2DebugVO();
                                byte spo2_update = buffer[2];
                                byte hr_update = buffer[4];
                                int probe_state = (BLEValueUtils.unsignedInt(buffer[3]) >> 4);
                                byte acgain = (byte) (buffer[5] & 0x000F);
                                byte gainadjust_mode = (byte)((BLEValueUtils.unsignedInt(buffer[5]) >> 4) & 0x000F);
                                debugO2Vo.setSpo2(BLEValueUtils.unsignedInt(spo2_update));
                                debugO2Vo.setHr(BLEValueUtils.unsignedInt(hr_update));
                                debugO2Vo.setProbe_state(probe_state);
                                debugO2Vo.setPi(BLEValueUtils.unsignedInt(buffer[3]));
                                debugO2Vo.setAcgain(BLEValueUtils.unsignedInt(acgain));
                                debugO2Vo.setGain_adjust_mode(BLEValueUtils.unsignedInt(gainadjust_mode));
                                long chkTime = Calendar.getInstance().getTime().getTime();
                                debugO2Vo.setTime(chkTime);
                                debugO2Vo.setPoint_index(SpO2_Point_Count);
                                debugO2Vo.setIsrr(0);
                                debugO2Vo.setRr1((int) pktMax);
                                debugO2Vo.setRr2((int) pktMin);

                                int spo2_update1 = BLEValueUtils.unsignedInt(buffer[2]);

                                int hr_update1 = BLEValueUtils.unsignedInt(buffer[4]);
                                if (meanBHR == 0.0) {
                                    meanBHR = hr_update1;
                                } else {
                                    if (hr_update1 > 0)
                                        meanBHR = (3.0 * meanBHR + hr_update1) / 4.0;
                                    else
                                        meanBHR = 0.0;
                                }

                                String piString;
                                String spo2 = "";
                                String heart = "";
                                int Pi = BLEValueUtils.unsignedInt(buffer[3]);
                                // A zero heart rate clears the PI history, so the average restarts
                                // from the current value.
                                if (hr_update1 == 0) {
                                    ave_pi = 0;
                                    array_pi[3] = 0;
                                    array_pi[2] = 0;
                                    array_pi[1] = 0;
                                    array_pi[0] = 0;
                                }
                                array_pi[3] = array_pi[2];
                                array_pi[2] = array_pi[1];
                                array_pi[1] = array_pi[0];
                                array_pi[0] = Pi;

                                // Averages the newest values up to the first zero: [30, 20, 0, 0]
                                // gives (30 + 20) >> 1 = 25, and [30, 20, 10, 40] gives (100 + 2)
                                // >> 2 = 25, the +2 rounding to nearest.
                                if (array_pi[1] == 0)
                                    ave_pi = array_pi[0];
                                else if (array_pi[2] == 0)
                                    ave_pi = (array_pi[0] + array_pi[1]) >> 1;
                                else if (array_pi[3] == 0)
                                    ave_pi = (array_pi[0] + array_pi[1] + array_pi[2]) / 3;
                                else
                                    ave_pi = (array_pi[3] + array_pi[2] + array_pi[1] + array_pi[0] + 2) >> 2;

                                // PI is shown in tenths, so an average of 25 displays "2.5"; a
                                // current PI of 0 or 0xFF shows "--" whatever the average.
                                if (Pi == 0xFF || Pi == 0) {
                                    piString = "--";
                                } else {
                                    piString = String.format("%.1f", ave_pi / 10.0);
                                }

                                if (spo2_update1 == 0) {
                                    spo2 = "--";
                                } else
                                    spo2 = String.format("%d", spo2_update1);

                                if (hr_update1 == 0) {
                                    heart = "--";
                                } else
                                    heart = String.format("%d", hr_update1);

                                String sleepMinTempStr = "";
                                // Sleep tests only: the persisted count rises by one per reading
                                // and is shown as hh:mm:ss, so 3725 gives 01:02:05.
                                if (sleepModeTestStart) {
                                    sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_COUNT", 0L);
                                    sleepModeTestCount = sleepModeTestCount + 1;

                                    SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "SLEEP_MODE_TEST_COUNT", sleepModeTestCount);
                                    int intTempHH = (int) Math.floor(sleepModeTestCount / 3600);
                                    int intTempMM = (int) Math.floor((sleepModeTestCount % 3600) / 60);
                                    int intTempSS = (int) sleepModeTestCount % 60;
                                    sleepMinTempStr = String.format("%02d:%02d:%02d", intTempHH, intTempMM, intTempSS);

                                    // Alarm settings, with defaults when unset: trigger limit 0
                                    // (no limit), threshold 90, delay 10 updates, alarm off;
                                    // alarms run only for member types above 0.
                                    int alarm_trigger = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "alarmTrigger", 0);
                                    int alarm_spo2 = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "alarmSpo2Value", 90);
                                    int alarm_delay = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "alarmSpo2Duration", 10);
                                    boolean alarm_enable = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "alarmEnable", false);

                                    if (sleepModeTestStart && member_type > 0 && alarm_enable) {
                                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service alarm start  : " + sdf.format(new Date()) + " 觸發警報 alarm_count=" + alarm_count + ", trigger_count=" + trigger_count);

                                        // A reading below the threshold and above 0 adds one,
                                        // capped at 300. Above 95 with a threshold under 95 resets
                                        // the count to 0, first hiding the alarm and clearing
                                        // trigger_count when the count was past the delay. Above
                                        // threshold + 1 clears trigger_count and steps the count
                                        // down, or clamps it to the delay and hides the alarm when
                                        // it was past it. Other readings, 0 included, leave the
                                        // count unchanged.
                                        if ((spo2_update1 < alarm_spo2) && (spo2_update1 > 0)) {
                                            alarm_count = alarm_count + 1;
                                            if (alarm_count > 300)
                                                alarm_count = 300;
                                        } else if (spo2_update1 > 95 && alarm_spo2 < 95) {
                                            if (alarm_count > alarm_delay) {
                                                trigger_count = 0;
                                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service hideAlarm (SpO2_update > 95 && alarmSpo2Value < 95) : " + sdf.format(new Date()) + " alarm_count=" + alarm_count + ", trigger_count=" + trigger_count);
                                                hideAlarm();
                                            }
                                            alarm_count = 0;
                                        } else if (spo2_update1 > (alarm_spo2 + 1)) {
                                            trigger_count = 0;
                                            if (alarm_count > alarm_delay) {
                                                alarm_count = alarm_delay;
                                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service hideAlarm (SpO2_update > alarmSpo2Value + 1) : " + sdf.format(new Date()) + " alarm_count=" + alarm_count + ", trigger_count=" + trigger_count);
                                                hideAlarm();
                                            } else if (alarm_count > 0)
                                                alarm_count = alarm_count - 1;
                                        }

                                        // With threshold 90 and delay 10, the eleventh low reading
                                        // from a count of 0 makes it 11 and raises the alarm,
                                        // unless it is already ringing or trigger_count has
                                        // reached a non-zero limit; listeners get a MEASURING
                                        // broadcast with MEASUREMENT_SLEEP_ALARM 1 and the reading
                                        // is uploaded when online.
                                        if (alarm_count > alarm_delay && !isAlarmStart && ((trigger_count < alarm_trigger) || (alarm_trigger == 0))) {
                                            trigger_count++;
                                            showAlarm();
                                            alarm_o2 = spo2;
                                            if (spo2.equalsIgnoreCase("--")) {
                                                alarm_o2 = "90";
                                            }
                                            Intent intentBROADCAST_MSG = new Intent();
                                            intentBROADCAST_MSG.setAction("com.taidoc.tdlink.po.MEASURING");
                                            intentBROADCAST_MSG.putExtra("MEASUREMENT_SPO2", spo2);
                                            intentBROADCAST_MSG.putExtra("MEASUREMENT_HR", heart);
                                            intentBROADCAST_MSG.putExtra("MEASUREMENT_PI", piString);
                                            intentBROADCAST_MSG.putExtra("MEASUREMENT_SLEEP_TIME", sleepMinTempStr);
                                            intentBROADCAST_MSG.putExtra("MEASUREMENT_SLEEP_ALARM", 1);
                                            sendBroadcast(intentBROADCAST_MSG);

                                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service showAlarm :  " + sdf.format(new Date()) + "觸發警報 alarm_count=" + alarm_count + ", trigger_count=" + trigger_count + ", alarm_clock_sec=" + alarm_clock_sec + ", isAlarmStart=" + isAlarmStart + ", member_type=" + member_type + ", alarm_trigger=" + alarm_trigger + ", alarmSpo2Value=" + alarm_spo2 + ", alarmSpo2Duration=" + alarm_delay + ", alarmEnable=" + alarm_enable + ", alarm_o2=" + alarm_o2);

                                            if (InternetUtils.isOnLine(MeterConnectionService.this)) {
                                                HttpUtils.uploadAlarmO2(MeterConnectionService.this, spo2, heart);
                                            }
                                        }

                                        // While ringing, each update adds one, the raising update
                                        // included; once it passes 60 the alarm stops and
                                        // MEASUREMENT_SLEEP_ALARM 2 is broadcast. The count stays
                                        // past the delay, so if SpO2 is still low the next update
                                        // raises it again, counted against the trigger limit.
                                        if (isAlarmStart) {
                                            alarm_clock_sec = alarm_clock_sec + 1;
                                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service alarm_clock_sec : " + sdf.format(new Date()) + " 觸發警報 alarm_count=" + alarm_count + ", alarm_clock_sec=" + alarm_clock_sec + ", trigger_count=" + trigger_count);
                                            if (alarm_clock_sec > 60) {
                                                hideAlarm();
                                                Intent intentBROADCAST_MSG_H = new Intent();
                                                intentBROADCAST_MSG_H.setAction("com.taidoc.tdlink.po.MEASURING");
                                                intentBROADCAST_MSG_H.putExtra("MEASUREMENT_SPO2", spo2);
                                                intentBROADCAST_MSG_H.putExtra("MEASUREMENT_HR", heart);
                                                intentBROADCAST_MSG_H.putExtra("MEASUREMENT_PI", piString);
                                                intentBROADCAST_MSG_H.putExtra("MEASUREMENT_SLEEP_TIME", sleepMinTempStr);
                                                intentBROADCAST_MSG_H.putExtra("MEASUREMENT_SLEEP_ALARM", 2);
                                                sendBroadcast(intentBROADCAST_MSG_H);
                                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service hideAlarm :" + sdf.format(new Date()) + " 關閉警報 alarm_count=" + alarm_count + ", trigger_count=" + trigger_count + ", alarm_clock_sec=" + alarm_clock_sec + ", isAlarmStart=" + isAlarmStart + ", member_type=" + member_type + ", alarm_trigger=" + alarm_trigger + ", alarmSpo2Value=" + alarm_spo2 + ", alarmSpo2Duration=" + alarm_delay + ", alarmEnable=" + alarm_enable);
                                            }
                                        }
                                    }
                                    // Records accumulate; at every count that is a non-zero
                                    // multiple of 240 the list is written to the backup file,
                                    // replaced after a successful write and otherwise kept for the
                                    // next attempt.
                                    if (sleepModeTestAry == null) {
                                        sleepModeTestAry = new ArrayList<SpO2DebugVO>();
                                    }
                                    sleepModeTestAry.add(debugO2Vo);
                                    if (sleepModeTestCount != 0 && sleepModeTestCount % 240 == 0) {
                                        try {
                                            if (FileUtils.saveSpO2_Backup(MeterConnectionService.this, sleepModeTestAry)) {
                                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 睡眠備份記錄檔寫檔完成");
                                                sleepModeTestAry = null;
                                                sleepModeTestAry = new ArrayList<SpO2DebugVO>();
                                            } else {
                                                FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 睡眠備份記錄檔寫檔失敗");
                                            }
                                        } catch (Exception e) {
                                            FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service: 睡眠備份記錄檔寫檔 Exception");
                                            Log.e("ERROR", Log.getStackTraceString(e));
                                        }
                                    }
                                }

                                // Every reading is broadcast as MEASURING; the sleep time extra is
                                // empty outside a sleep test.
                                Intent intentBROADCAST_MSG = new Intent();
                                intentBROADCAST_MSG.setAction("com.taidoc.tdlink.po.MEASURING");
                                intentBROADCAST_MSG.putExtra("MEASUREMENT_SPO2", spo2);
                                intentBROADCAST_MSG.putExtra("MEASUREMENT_HR", heart);
                                intentBROADCAST_MSG.putExtra("MEASUREMENT_PI", piString);
                                intentBROADCAST_MSG.putExtra("MEASUREMENT_SLEEP_TIME", sleepMinTempStr);
                                sendBroadcast(intentBROADCAST_MSG);

                                // Outside a sleep test this list must already exist, as this path
                                // does not create it.
                                if (otherModeTestStart) {
                                    sleepModeTestAry.add(debugO2Vo);
                                }

                                // While any test runs, the frame time is stored as
                                // START_Record_TIME.
                                if (sleepModeTestStart || otherModeTestStart) {
                                    SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "START_Record_TIME", chkTime);
                                }
                            } else {                      // RR Interval data
                                // RR layout: bytes 2 and 3 are two intervals, byte 4 a confidence
                                // value and the low 7 bits of byte 5 a weight.
                                debugO2Vo = new SpO2DebugVO();
                                debugO2Vo.setIsrr(1);
                                debugO2Vo.setRr1(BLEValueUtils.unsignedInt(buffer[2]));
                                debugO2Vo.setRr2(BLEValueUtils.unsignedInt(buffer[3]));
                                debugO2Vo.setConfidence(BLEValueUtils.unsignedInt(buffer[4]));
                                debugO2Vo.setWeighthr(buffer[5] & 0x7f);
                                long chkTime = Calendar.getInstance().getTime().getTime();
                                debugO2Vo.setTime(chkTime);
                                debugO2Vo.setPoint_index(SpO2_Point_Count);
                                // Relies on sleepModeTestAry existing; the reading path of a sleep
                                // test creates it.
                                if (sleepModeTestStart) {
                                    sleepModeTestAry.add(debugO2Vo);
                                }

                                if (otherModeTestStart) {
                                    sleepModeTestAry.add(debugO2Vo);
                                    int rr1 = BLEValueUtils.unsignedInt(buffer[2]);
                                    int rr2 = BLEValueUtils.unsignedInt(buffer[3]);
                                    int confi = BLEValueUtils.unsignedInt(buffer[4]);
                                    int wei = buffer[5] & 0x7f;
                                    int prev_rrdraw = MeterConnectionService.prev_rrdraw;

                                    // Filters outliers against the reference interval read from
                                    // prev_rrdraw, and keeps the new reference there for the
                                    // next frame. If both new intervals exceed 1.7 times a
                                    // reference above 60, rr2 takes the reference and the
                                    // reference stays. Otherwise rr1 becomes the reference.
                                    // Example: reference 80 with intervals 150 and 160 yields 80,
                                    // 80.
                                    if ((rr1 > 1.7 * prev_rrdraw && rr2 > 1.7 * prev_rrdraw && prev_rrdraw > 60))
                                        rr2 = prev_rrdraw;
                                    else
                                        prev_rrdraw = rr1;
                                    // If the reference is far above rr2 (more than 1.8 times,
                                    // above 120, with rr2 above 60), or the reference is below 25
                                    // while rr2 is above 25, rr2 becomes the reference: reference
                                    // 150 with rr2 70 gives 70.
                                    if ((prev_rrdraw > 1.8 * rr2 && prev_rrdraw > 120 && rr2 > 60) || (prev_rrdraw < 25 && rr2 > 25)) {
                                        prev_rrdraw = rr2;
                                    }
                                    // The mirror test replaces an outlying rr2 with the reference:
                                    // reference 70 with rr2 140 gives 70, and rr2 20 with
                                    // reference 70 also gives 70.
                                    if ((rr2 > 1.8 * prev_rrdraw && rr2 > 120 && prev_rrdraw > 60) || (rr2 < 25 && prev_rrdraw > 25))
                                        rr2 = prev_rrdraw;
                                    // Writes the local reference back to the static field, queues
                                    // both filtered intervals and announces them with the getRR
                                    // broadcast.
                                    MeterConnectionService.prev_rrdraw = prev_rrdraw;
                                    RRunitVO rrUnit1 = new RRunitVO();
                                    rrUnit1.setRR(prev_rrdraw);
                                    rrUnit1.setConfidence(confi);
                                    rrUnit1.setWeighthr(wei);
                                    RR_IntervalAry.add(rrUnit1);
                                    RRunitVO rrUnit2 = new RRunitVO();
                                    rrUnit2.setRR(rr2);
                                    rrUnit2.setConfidence(confi);
                                    rrUnit2.setWeighthr(wei);
                                    RR_IntervalAry.add(rrUnit2);
                                    Intent intentRR = new Intent();
                                    intentRR.setAction("com.taidoc.tdlink.po.getRR");
                                    sendBroadcast(intentRR);
                                }
                                if (sleepModeTestStart || otherModeTestStart) {
                                    SharePreferencesUtils.setValueToSharedPreferences(MeterConnectionService.this, "START_Record_TIME", chkTime);
                                }
                            }

                            if (measureTestStart) {
                                // Remote upload gate: needs MEASURE_TEST_START, then sleep mode or
                                // Instant_HRV 1, then remote mode with Remote_En 1 or Instant_HRV
                                // 1, plus a member type above 0 and a network connection.
                                boolean remote_Mode = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "Remote_Mode", false);
                                int remote_En = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "Remote_En", 0);
                                int instantHrv = (int) SharePreferencesUtils.getValueFromSharedPreferences(MeterConnectionService.this, "Instant_HRV", 0);

                                //是否需要上傳睡眠資料給人員
                                if (!((TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.SLEEP_MODE) || (instantHrv == 1))) {
                                    //非睡眠，略過
                                } else if (!(((remote_Mode && remote_En == 1) || (instantHrv == 1)) && (member_type > 0) && InternetUtils.isOnLine(MeterConnectionService.this))) {
                                    //不是測量模式，非遠端模式略過
                                } else {
                                    if (remoteO2Ary == null) {
                                        remoteO2Ary = new ArrayList<>();
                                    }
                                    // The first queued record starts the upload clock.
                                    if (TDLinkConst.remote_lastUpDt == null) {
                                        TDLinkConst.remote_lastUpDt = new Date();
                                    }
                                    remoteO2Ary.add(debugO2Vo);

                                    long diffTime = new Date().getTime() - TDLinkConst.remote_lastUpDt.getTime();

                                    // Gaps of 881 to 1000 ms count as 1 s before whole seconds are
                                    // taken: 950 ms becomes 1 s, 870 ms becomes 0 s.
                                    if (diffTime > 880 && diffTime <= 1000) {
                                        diffTime = 1000;
                                    }

                                    diffTime = diffTime / 1000; //millisecond(毫秒) 轉為 second(秒數)

                                    // && binds tighter than ||, so this reads (upload interval
                                    // reached and sleep mode) or (HRV interval reached and
                                    // Instant_HRV 1). The queue and clock are replaced right after
                                    // the upload call.
                                    if ((diffTime >= TDLinkConst.REMOTE_UPLOAD_TIME) && (TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.SLEEP_MODE) || ((diffTime >= TDLinkConst.REMOTE_UPLOAD_TIME_HRV) && (instantHrv == 1))) {
                                        HttpUtils.uploadO2Data(MeterConnectionService.this, remoteO2Ary);
                                        remoteO2Ary = new ArrayList<>();
                                        TDLinkConst.remote_lastUpDt = new Date();
                                    }
                                }
                            }
                            break;
                        case (byte) 0x62: //REQUEST_RR_INTERVAL_STATUS
                            break;
                        // R-sample partner of 0x60, ignored in layout 2. Layout 5 stores R AC, R
                        // DC from byte 3 and adds byte 5's high nibble to WaveIndex; other layouts
                        // build R DC from both high nibbles as for IR.
                        case (byte) 0x64: //T_REALTIME_SPO2_3BYTE
                            if ((BLEValueUtils.unsignedInt(BLEValueUtils.monitorConfig) & 0x07) == 2) {

                            } else {
                                BLEValueUtils.SpO2_R_AC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[5]) << 8) + BLEValueUtils.unsignedInt(buffer[4])) & 0xFFFL;
                                if ((BLEValueUtils.monitorConfig & 0x07) == 5) {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count] = (BLEValueUtils.unsignedInt(buffer[3]) & 0xF0) << 4;
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count] += BLEValueUtils.unsignedInt(buffer[5]) & 0xF0;
                                } else {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count] = ((BLEValueUtils.unsignedInt(buffer[3]) & 0xF0) + ((BLEValueUtils.unsignedInt(buffer[5]) & 0xF0) >> 4)) << 4;
                                }
                                BLEValueUtils.SpO2_R_AC[SpO2_Point_Count + 1] = ((BLEValueUtils.unsignedInt(buffer[3]) << 8) + BLEValueUtils.unsignedInt(buffer[2])) & 0xFFFL;

                                if ((BLEValueUtils.monitorConfig & 0x07) == 5) {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count + 1] = (BLEValueUtils.unsignedInt(buffer[3]) & 0xF0) << 4;
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count + 1] += BLEValueUtils.unsignedInt(buffer[5]) & 0xF0;
                                } else
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count + 1] = ((BLEValueUtils.unsignedInt(buffer[3]) & 0xF0) + ((BLEValueUtils.unsignedInt(buffer[5]) & 0xF0) >> 4)) << 4;
                                // Only a preceding 0x60 in this notification moves the index on by
                                // two; Rx100Hz then becomes 2, so a second 0x64 in the same
                                // notification does not move it again.
                                if (Rx100Hz == 1) {


                                    extremeCount = extremeCount + 2;
                                    if (extremeCount >= 200) {
                                        extremeCount = 0;
                                        pktMax = localMax;
                                        pktMin = localMin;
                                        localMax = 0;
                                        localMin = 2048;
                                    }

                                    if (SpO2_Point_Count < BLEValueUtils.bufferSize - 2) {
                                        SpO2_Point_Count = SpO2_Point_Count + 2;
                                    } else {
                                        SpO2_Point_Count = 0;
                                    }
                                }
                                BLEValueUtils.SpO2_Point_Count = SpO2_Point_Count;
                                Rx100Hz = 2;
                            }
                            break;
                        // Any other frame type is a command reply; returnData receives the 8-byte
                        // frame, so its byte offsets count from the frame start.
                        default:
                            returnData(buffer);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Of these values, this class assigns only E_Meter_Idle, on each update frame.
     */
    public enum E_MeterStatus {
        E_Meter_None,
        E_Meter_GetProjectCode,
        E_Meter_GetRecordNumber,
        E_Meter_GetSerialNumber1,
        E_Meter_GetSerialNumber2,
        E_Meter_GetRecord1,
        E_Meter_GetRecord2,
        E_Meter_PowerOff,
        E_Meter_SetDateTime,
        E_Meter_Idle,
        E_GetFirmwareVersion,
        E_Meter_GetRealTimeSpo2,
        E_Meter_SetMonitorSW,
        E_Meter_SetMonitorConfig,
        E_Meter_GetBatStatus
    }

    /**
     * 闹钟提示操作
     */
    public void showAlarm() {
        // Releases any previous player before creating a looping one, so only one plays;
        // alarm_clock_sec restarts for the auto stop after 60 updates.
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service showAlarm : 觸發警報");
        if (alarmPlayer != null) alarmPlayer.release();
        alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
        alarmPlayer.setLooping(true);
        alarmPlayer.start();
        isAlarmStart = true;
        alarm_clock_sec = 0;
    }

    /**
     * Stops playback without releasing; showAlarm releases the stopped player before making the
     * next. alarmPlayer must be non-null here.
     */
    public void hideAlarm() {
        FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service hideAlarm : 關閉警報");
        alarm_clock_sec = 0;
        isAlarmStart = false;
        alarmPlayer.stop();
    }

    public void doResponse(byte[] response) {
        if (response[6] == 0xA5) {
            byte command = response[7];
            BLEValueUtils.calculateCheckSum(response, 7);
        }
    }

    /**
     * Reads keys BLE_PAIRED_METER_ADDR_0 to _9 in order and stops at the first missing or empty
     * one, so the map has at most ten entries with contiguous keys: with _0, _1 and _3 set but _2
     * missing, only _0 and _1 are returned.
     */
    public Map<String, String> updatePairedList() {
        String BLE_MACAddr = "";
        Map<String, String> mMacAddrsTemp = new HashMap<String, String>();
        for (int macAddrsCount = 0; macAddrsCount < 10; macAddrsCount++) {
            String foraCrareKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(macAddrsCount);
            if (SharePreferencesUtils.checkSharedPreferencesKey(this, foraCrareKey)) {
                BLE_MACAddr = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), foraCrareKey, "").toString();
                if (TextUtils.isEmpty(BLE_MACAddr) || BLE_MACAddr == null) {
                    break;
                } else {
                    mMacAddrsTemp.put(foraCrareKey, BLE_MACAddr);
                }
            } else {
                break;
            }
        }
        return mMacAddrsTemp;
    }

    /**
     * Screen off takes a 15 s partial wake lock that releases itself on timeout; screen on calls
     * keepService2 when the app is in the background or a test runs.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean screenOn = false;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "iFORA O2:MyWakelockTag");
                    wl.acquire(15 * 1000L);
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : SCREEN_OFF 未連線狀態，發送讓CPU持續運作");
                } catch (Exception e) {
                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : SCREEN_OFF 未連線狀態，PowerManager Exception");
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                sleepModeTestStart = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                boolean isBecameBackground = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "ISBecameBackground", false);
                if (isBecameBackground || sleepModeTestStart || otherModeTestStart) {

                    FileUtils.BLEConnectLog(getApplicationContext(), "BLE Service : SCREEN_ON keepService2");
                    keepService2();
                }
                Log.e(TAG, "監測到螢幕亮");
                screenOn = true;
            }

            if (screenOn) {
                writeLog("screen on");
            } else {
                writeLog("screen off");
            }
        }
    }

}
