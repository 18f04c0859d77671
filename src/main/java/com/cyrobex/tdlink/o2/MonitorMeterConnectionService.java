/*
 * Keeps a Bluetooth LE link to a paired meter and turns the meter's notifications into waveform
 * buffers and readings for the app. Service start, screen on, Bluetooth on, connect timeouts and
 * link loss lead into setupAndroidBluetoothConnection. That method builds the library connection
 * and, while nothing is connected and a meter is paired, starts a scan that mScanMeterCheck
 * restarts every few seconds. Advertisements pass through ScanHandler to DevicesInfoUpdate, which
 * connects to a stored address, and the library's ready callback starts the meter through
 * startO2MeterRetry. onCharacteristicChanged splits each payload into checksummed 8-byte frames,
 * fills the static BLEValueUtils arrays and broadcasts each reading, while the TDLinkConst flags
 * isScanAddr and isConnectWait stop a second scan or connect from starting while one is in
 * progress.
 */
package com.cyrobex.tdlink.o2;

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
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.receiver.AlarmManagerReceiver;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.CrashLogCatch;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.TraceUtils;
import com.cyrobex.tdlink.o2.vo.RRunitVO;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.util.ConnectionManager;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Its handlers run on two threads: the main thread runs the meter handler, the scan loop and the
 * disconnect countdown, and one background HandlerThread runs ServiceHandler and ScanHandler. Many
 * fields are static and are read by other classes, so they outlive one service instance.
 */
public class MonitorMeterConnectionService extends Service{
    private static final String TAG = "MonitorMeterConnectionService";
    public static final String MEASUREMENT_ERROR = "MEASUREMENT_ERROR";
    public static final String MEASUREMENT_MESSAGE = "MEASUREMENT_MESSAGE";
    public static final String MEASUREMENT_RECORDS = "MEASUREMENT_RECORDS";
    public static final String MEASUREMENT_SECOND = "MEASUREMENT_SECOND";
    public static final String START_BY_MEASUREMENT_SERVICE = "START_BY_MEASUREMENT_SERVICE";
    public static final String STATE = "STATE";
    private TraceUtils traceUtil;
    /**
     * While true, the IR AC samples decoded in waveform modes 2, 4 and 5 are appended as strings
     * to wavePPGAry, two per frame.
     */
    public static boolean isSavePPG;
    public static int projectNo;

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x51, 0x0A} gives "510A"
     * and the result is always twice the array length. A null array throws.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 yields index 15
            // twice ("FF") and never a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Lookup table indexed by a nibble value 0..15.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private final IBinder mBinder = new LocalBinder();
    /**
     * IR AC maximum and minimum of the last completed 200-point window, copied from localMax and
     * localMin when the window closes and sent with each reading as rr1 and rr2.
     */
    private long pktMax = 0, pktMin = 0;
    /**
     * Smoothed PI shown to the app, averaged over array_pi, which holds the last four PI bytes
     * with the newest at index 0.
     */
    private int ave_pi;
    private int[] array_pi = new int[4];
    /**
     * Text that MeasurementHandler sends under MEASUREMENT_MESSAGE with each state broadcast.
     */
    private String mNotificationContent;
    /**
     * Hands the service instance itself to a caller holding this binder in the same process.
     */
    public class LocalBinder extends Binder {
        MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }

    /**
     * Returns the current library connection, which setupAndroidBluetoothConnection may replace at
     * any time; it stays null while Bluetooth is unsupported or creation has thrown.
     */
    public AndroidBluetoothConnection getMeterConnection() {
        return mMeterConnection;
    }

    /**
     * Every bind gets the StrongService stub whatever the intent says, so bound clients can only
     * ask for a connection rebuild.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "-- ON BIND --");

        return mStrongServiceBinder;
    }
    /**
     * startService and stopService have empty bodies; initAndroidBluetoothConnection runs setup
     * directly on whichever thread delivers the binder call, not on the service's handlers.
     */
    private StrongService.Stub mStrongServiceBinder = new StrongService.Stub() {
        @Override
        public void startService() throws RemoteException {

        }

        @Override
        public void stopService() throws RemoteException {

        }

        @Override
        public void initAndroidBluetoothConnection() throws RemoteException {
            setupAndroidBluetoothConnection();
            switchToListenMode();
        }
    };
    /**
     * Stores the context that bringAppToForeground checks; only a MainActivity stored here makes
     * that method look up the data page.
     */
    public void setContext(Context c) {
        myContext = c;
    }


    @Override
    public void onTrimMemory(int level) {
        keepService();
    }
    private BluetoothAdapter mLocalBluetoothAdapter;
    private boolean mSupportBT;
    /**
     * Both loopers come from the same background HandlerThread, so ServiceHandler and ScanHandler
     * messages run one at a time on that single thread.
     */
    private Looper mServiceLooper;
    private Looper mScanLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Receives library connection messages on the main thread; see MeterConnectionHandler.
     */
    private MeterConnectionHandler mMeterConnectionHandler;
    private BLEService mBLEService;
    private ScanHandler mScanHandler;
    /**
     * Gatt and device of the last link reported ready; the device is reused to restore the
     * library's connected state when the meter is reconnected.
     */
    private BluetoothGatt mMeterConnectionGatt;
    private BluetoothDevice mMeterConnectionDevice;
    private boolean isSWStop;
    private Context myContext;
    private BluetoothStateReceiver mBluetoothStateReceiver;
    private BroadcastReceiver mScreenStateReceiver;

    /**
     * Runs once per service instance on the main thread: it installs the crash log, starts one
     * background HandlerThread, builds the three handlers and registers the Bluetooth and screen
     * receivers. If the adapter lookup throws NotSupportBluetoothException, mSupportBT stays
     * false, so every later setup and pause call does nothing, and the steps after the lookup are
     * not run.
     */
    @Override
    public void onCreate() {
        try {
            // Service.onCreate runs on the process's main thread, so this renames that thread.
            Thread.currentThread().setName("com.example.ABC:remote_service");
            CrashLogCatch.initCrashLog(this);
            keepService();
            // Start up the thread running the service.  Note that we create a
            // separate thread because the service normally runs in the process's
            // main thread, which we don't want to block.  We also make it
            // background priority so CPU-intensive work will not disrupt our UI.
            HandlerThread thread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper, this);

            // This is the same looper as mServiceLooper, not a second thread.
            mScanLooper = thread.getLooper();
            mScanHandler = new ScanHandler(mScanLooper, this);

            // Created without a looper, so it binds to the main thread running onCreate; it is
            // handed to the library connection as its message target.
            mMeterConnectionHandler = new MeterConnectionHandler(this);

            mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

            // Reached only when the adapter lookup above did not throw.
            mSupportBT = true;
            isSWStop = true;

            // Adapter state changes and ACL link up and down events drive reconnects, the
            // disconnect countdown and the repeating alarm in BluetoothStateReceiver.
            mBluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(mBluetoothStateReceiver, filter);

            // Screen on triggers a connection rebuild; screen off is only logged.
            mScreenStateReceiver = new ScreenStateReceiver();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenStateReceiver, screenStateFilter);

            Log.e(TAG, "- ON CREATE -");

        } catch (NotSupportBluetoothException notSupport) {
            // With mSupportBT false, setupAndroidBluetoothConnection, pauseListenMode and
            // forcePauseListenMode all skip their work.
            mSupportBT = false;
            writeLog("not support bt");
        }
    }

    /**
     * Restarts the waveform write index at slot 0 and the extreme window with the same starting
     * values the static fields get at class load; pktMax and pktMin keep the last window's values.
     */
    public static void waveReset() {
        SpO2_Point_Count = 0;
        extremeCount = 0;
        localMin = 2048;
        localMax = 0;
    }

    /**
     * Saves the sleep test count, unregisters both receivers, leaves foreground mode, stops the
     * scan loop and the scan and drops the meter link whatever its state.
     */
    @Override
    public void onDestroy() {
        // setupAndroidBluetoothConnection reads this key back, so a new instance continues the
        // count.
        SharePreferencesUtils.setValueToSharedPreferences(MonitorMeterConnectionService.this, "SLEEP_MODE_TEST_COUNT", sleepModeTestCount);
        keepService();
        writeLog("service done");
        unregisterReceiver(mBluetoothStateReceiver);
        unregisterReceiver(mScreenStateReceiver);
        stopForeground(true);
        // The scan loop, the scan and the meter link end with the service. isScanAddr is cleared
        // so that the next service's setup can scan again.
        mScanLoopHandler.removeCallbacksAndMessages(null);
        TDLinkConst.isScanAddr = false;
        if (mBLEService != null) {
            mBLEService.DeviceStopScan();
        }
        forcePauseListenMode();

        Log.e(TAG, "- ON DESTROY -");
    }
    /**
     * Mirror of the SLEEP_MODE_TEST_START preference, reread on start, setup, screen on, Bluetooth
     * events and meter start; while true the scan loop keeps running in the background and each
     * reading is counted and stored.
     */
    public static boolean sleepModeTestStart;
    /**
     * While true, readings and R-R frames are also added to sleepModeTestAry and R-R intervals to
     * RR_IntervalAry; both lists must exist before it is set, as these appends do not create them.
     */
    public static boolean otherModeTestStart;
    /**
     * Holds one SpO2DebugVO per reading or R-R frame during a test; the sleep test path creates it
     * on first use.
     */
    public static List<SpO2DebugVO> sleepModeTestAry;
    /**
     * Gets two RRunitVO per R-R frame while otherModeTestStart is true.
     */
    public static List<RRunitVO> RR_IntervalAry;
    public static List<String> wavePPGAry;
    /**
     * Smoothed HR: the first reading seeds it, each later nonzero HR counts one quarter against
     * three quarters of the old value, and HR 0 resets it to 0; 80 then 84 gives (240 + 84) / 4 =
     * 81.
     */
    public static double meanBHR;
    /**
     * Points counted in the current extreme window; it grows by two per two-point frame and closes
     * the window at 200.
     */
    public static long extremeCount;
    /**
     * Write index into the BLEValueUtils waveform arrays, kept here and copied to
     * BLEValueUtils.SpO2_Point_Count after each waveform frame.
     */
    private static int SpO2_Point_Count = 0;
    /**
     * Running IR AC maximum and minimum of the current 200-point window, reset to 0 and 2048 when
     * it closes.
     */
    private static long localMax = 0;
    private static long localMin = 2048;
    /**
     * Number of readings during a sleep test; each reading adds one and the count is shown as
     * hh:mm:ss, so one reading counts as one second.
     */
    public static long sleepModeTestCount;


    /**
     * Rebuilds the connection on every start request, then sets foreground state from the stored
     * sleep test flag. With the test on, it posts a high-importance notification and enters
     * foreground mode; otherwise it zeroes the count and leaves foreground. The base class returns
     * its sticky result, so the flags argument passed to it does not change what is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeLog("service starting");
        Log.e(TAG, "-- ON START COMMAND --");
        setupAndroidBluetoothConnection();
        try {
            // A null intent, as on a sticky restart, throws here and is caught, so start still
            // proceeds.
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                sleepModeTestStart = bundle.getBoolean("sleepModeTestStart");
            }
        } catch (Exception e) { }

        // The stored preference wins over the extra read above, since it is assigned afterwards.
        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_START", false);

        if (sleepModeTestStart) {
            sleepModeTestStart = true;
            NotificationCompat.Builder mBuilder;
            String CHANNEL_ID = "com.ailib.tdlink.po";
            String CHANNEL_NAME = "Channel Sleep";
            // Channels exist only from Android O; older versions build the same notification
            // through NotificationCompat without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                Notification.Builder builder = new Notification.Builder(this)
                        .setChannelId(CHANNEL_ID);
                builder.setSmallIcon(R.drawable.app_icon);
                // The title reads as sleep analysis in progress.
                builder.setContentTitle("睡眠分析中....");
                //Set content text
                builder.setContentText("");
                Notification notification = builder.build();
                // Foreground mode is entered on each start request while the test is on; the
                // notification id is this request's startId.
                startForeground(startId, notification);
            } else {
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setSmallIcon(R.drawable.app_icon);
                mBuilder.setContentTitle("睡眠分析中....");
                //Set content text
                mBuilder.setContentText("");
                Notification notification = mBuilder.build();
                startForeground(startId, notification);
            }
        } else {
            // Setup above already loaded the stored count, so this zero is the value onDestroy
            // will later save.
            sleepModeTestCount = 0;
            sleepModeTestStart = false;
            stopForeground(true);
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
    private AndroidBluetoothConnection mMeterConnection;
    /**
     * Static copy of the latest connection for other classes that send meter commands; set when a
     * connection is built and again when the meter starts.
     */
    public static AndroidBluetoothConnection serviceMeterConnection;
    public void switchToListenMode() {}
    /**
     * Drops the link only when the connection reports state 1; BluetoothStateReceiver calls it
     * while the adapter turns off.
     */
    public void pauseListenMode() {
        if (mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled()) {
            if (mMeterConnection.getState() == 1) {
                mMeterConnection.disconnect();

                // The LE disconnect is only attempted on devices that report the BLE feature.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    mMeterConnection.LeDisconnect();
                }
                writeLog("pause listen mode");
            }
        }
    }
    /**
     * Same as pauseListenMode but without the state check, so onDestroy drops the link whatever
     * its state; it still needs the adapter enabled.
     */
    public void forcePauseListenMode() {
        if (mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled()) {
            mMeterConnection.disconnect();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mMeterConnection.LeDisconnect();
            }
            writeLog("pause listen mode");
        }
    }

    /**
     * Builds the library connection the first time, or replaces it when the current one is not
     * connected, and publishes it in serviceMeterConnection. Then, if the link is down, no scan
     * loop or connect is in progress and at least one meter is paired, it starts an LE scan with
     * mLeScanCallback and starts the restart loop in mScanMeterCheck. Exceptions in each stage are
     * caught, so a failure only ends that stage.
     */
    public void setupAndroidBluetoothConnection() {
        Log.e("MonitorMeterConnectionService","setupAndroidBluetoothConnection()");

        // Restores the count saved by onDestroy or by each sleep test reading.
        sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(MonitorMeterConnectionService.this, "SLEEP_MODE_TEST_COUNT", Long.valueOf(0));

        if (mSupportBT) {
            if (null == mMeterConnection) {
                try {
                    mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
                    //本體藍芽V3與V4不能搜尋同一點
                    mMeterConnection.canScanV3KNV(false);
                    // mLeConnectedListener receives the timeout, disconnect, ready and data
                    // callbacks for LE links.
                    mMeterConnection.setLeConnectedListener(mLeConnectedListener);
                    Log.e("MonitorMeterConnectionService","setupAndroidBluetoothConnection() to Connection");
                    updatePairedList();
                    switchToListenMode();

                    serviceMeterConnection = mMeterConnection;
                } catch (Exception e) { }
            }
            else if (!mMeterConnection.isConnected())
            {
                // The old connection is disconnected before a new object replaces it in
                // mMeterConnection.
                mMeterConnection.disconnect();
                try {
                    mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
                    //本體藍芽V3與V4不能搜尋同一點
                    mMeterConnection.canScanV3KNV(false);
                    mMeterConnection.setLeConnectedListener(mLeConnectedListener);
                    Log.e("MonitorMeterConnectionService","setupAndroidBluetoothConnection() to Connection");
                    updatePairedList();
                    switchToListenMode();

                    serviceMeterConnection = mMeterConnection;
                } catch (Exception e) { }
            }

            try {
                String mem_id = SharePreferencesUtils.getValueFromSharedPreferences(MonitorMeterConnectionService.this, "USER_ID", "").toString();
                sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(MonitorMeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                if (sleepModeTestStart) {
                    // Tracker code 4 is sent here while the sleep test runs; the Bluetooth
                    // receiver sends 2 on link up and 3 on link down.
                    traceUtil = new TraceUtils(MonitorMeterConnectionService.this);
                    traceUtil.sendTrackerID(4, mem_id);
                }

                int countPairMeter = BLEValueUtils.getPairedMeterCount(this);
                // isScanAddr marks a running scan loop and isConnectWait a pending connect; either
                // blocks a second scan. A pair count of 0 means there is no address to look for.
                if (!mMeterConnection.isConnected() && !TDLinkConst.isScanAddr && !TDLinkConst.isConnectWait && countPairMeter != 0) {
                    mAdapter = BluetoothUtil.getBluetoothAdapter();
                    if (mAdapter != null) {
                        if (mAdapter.isEnabled()) {
                            try {
                                if (mBLEService == null) {
                                    mBLEService = new BLEService(this);
                                }
                                // A scan already running is stopped first so only one scan runs
                                // with this callback.
                                if (mBLEService.isScanning) {
                                    mBLEService.DeviceStopScan();
                                    mBLEService.DeviceScan(mLeScanCallback,0);
                                }
                                else
                                    mBLEService.DeviceScan(mLeScanCallback,0);

                                // Each fresh scan starts the restart count at 0.
                                mOpenSearchCount = 0;
                                Log.e("BLEConnectProcess","1.開啟藍芽設備搜尋");

                                mScanMeterCheck();
                            }
                            catch (Exception e)
                            {
                                Log.e("BLEConnectProcess","Exception");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BLEConnectProcess","Exception");
            }
        }
    }

    /**
     * Number of scan restarts since the last fresh scan; mScanMeterCheck only logs it, while
     * mScanMeterCheck2 stops at 60.
     */
    private int mOpenSearchCount = 0;
    /**
     * Main-thread handler for the scan loop; onDestroy removes all its posts, which ends the loop.
     */
    private final Handler mScanLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the scan alive while the main screen is resumed or a sleep test runs. Each pass waits
     * 2 s and, if no connect is pending and the link is down, stops the scan, waits 1 s, scans
     * again, adds one to mOpenSearchCount and schedules the next pass, so a pass takes about 3 s.
     * The loop ends, clearing isScanAddr, when neither condition holds at entry or the adapter is
     * off; when a connect is pending or the link is up it ends with the flag still set, and the
     * connect path clears it.
     */
    public void mScanMeterCheck() {
        if (MainActivity.sOnResume || sleepModeTestStart) {

            TDLinkConst.isScanAddr = true;
            Log.e("BLEConnectProcess","2.重新開啟藍芽搜尋次數_"+mOpenSearchCount);

            mScanLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the adapter is off, nothing is rescheduled, and this run ends the loop and
                    // clears isScanAddr so the setup call on Bluetooth on can scan again.
                    if (!TDLinkConst.isConnectWait && !mMeterConnection.isConnected()) {
                        try {
                            // A null mAdapter ends the loop with isScanAddr still set.
                            if (mAdapter != null) {
                                if (mAdapter.isEnabled()) {
                                    mBLEService.DeviceStopScan();
                                    mScanLoopHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBLEService.DeviceScan(mLeScanCallback,0);
                                            mOpenSearchCount++;
                                            mScanMeterCheck();
                                        }
                                    }, 1000);
                                } else {
                                    TDLinkConst.isScanAddr = false;
                                }
                            }
                        } catch (Exception e) {
                            // An exception while stopping the scan still schedules the next pass.
                            mOpenSearchCount++;
                            mScanMeterCheck();
                        }
                    }
                }
            }, 2000);
        }
        else
        {
            TDLinkConst.isScanAddr = false;
        }
    }

    /**
     * Set by setupAndroidBluetoothConnection just before a scan starts; the scan loops skip their
     * work while it is null.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Variant capped at 60 passes that returns at once when connected. On every third nonzero
     * count while the main screen is resumed it hands off to mScanMeterCheck, so count 3 continues
     * there as 4; otherwise it restarts the scan after 3 s plus 1 s and counts the pass only if
     * the adapter is on. It does not reschedule itself.
     */
    public void mScanMeterCheck2() {
        if (mOpenSearchCount < 60) {
            if (mMeterConnection.isConnected()) {
                return;
            }
            if (mOpenSearchCount % 3 == 0 && mOpenSearchCount != 0 && MainActivity.sOnResume) {
                try {
                    mOpenSearchCount++;
                    mScanMeterCheck();
                } catch (Exception e) {
                    mOpenSearchCount++;
                    mScanMeterCheck();
                }
            } else {
                // These posts use fresh main-thread handlers, so onDestroy's removal on
                // mScanLoopHandler does not cancel them.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.e("service_retry", "service_retry" + mOpenSearchCount);
                            if (mAdapter != null) {
                                if (mAdapter.isEnabled()) {
                                    mBLEService.DeviceStopScan();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBLEService.DeviceScan(mLeScanCallback,0);
                                        }
                                    }, 1000);
                                }
                            }
                        } catch (Exception e) { }

                        if (mAdapter != null) {
                            if (mAdapter.isEnabled()) {
                                mOpenSearchCount++;
                            }
                        }
                    }
                }, 3000);
            }
        }
    }
    public void updatePairedList() {}
    /**
     * Moves each advertisement onto the service's background thread through ScanHandler, so
     * address matching runs there rather than wherever BLEService calls onScan.
     */
    private final BLEService.ScanCallbackEx mLeScanCallback = new BLEService.ScanCallbackEx() {
        @Override
        public void onScan(BLEService.DeviecAdvInfo info) {
            if (mScanHandler != null) {
                Message msg = mScanHandler.obtainMessage(SCAN_DEVICE_ADDR, info);
                mScanHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Runs on the background HandlerThread; when the weak reference is cleared the message is
     * dropped, otherwise it calls DevicesInfoUpdate on the enclosing instance.
     */
    private final class ScanHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> mService;

        public ScanHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            if ((msg == null) || (mService == null) || (mService.get() == null)) {
                return;
            }
            switch (msg.what){
                case SCAN_DEVICE_ADDR:
                        MonitorMeterConnectionService.this.DevicesInfoUpdate((BLEService.DeviecAdvInfo)msg.obj);
                    break;
            }
        }
    }

    /**
     * Compares the advertised address, ignoring case, with the stored addresses
     * BLE_PAIRED_METER_ADDR_0 upward, stopping at the first missing or empty key, so at most ten
     * slots are checked and only up to the first gap. With slots 0 and 1 set and slot 2 missing,
     * slot 3 is never checked. On a match with the link down it connects, stops the scan and
     * starts the bring thread if none is recorded; a pending connect makes the call do nothing and
     * any exception is swallowed.
     */
    private void DevicesInfoUpdate(BLEService.DeviecAdvInfo advInfo) {
        try {
            if (TDLinkConst.isConnectWait) {
                return;
            }
            for (int i = 0; i < 10; i++) {
                if (!SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), "BLE_PAIRED_METER_ADDR_" + String.valueOf(i))) {
                    break;
                }
                String savedAddr = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                        "BLE_PAIRED_METER_ADDR_" + String.valueOf(i), "").toString();

                if (TextUtils.isEmpty(savedAddr)) {
                    break;
                }

                if (advInfo.MacAddress.equalsIgnoreCase(savedAddr)) {
                    if (null != mMeterConnection) {
                        if (!mMeterConnection.isConnected()) {
                            Log.e("BLEConnectProcess","4.搜尋到保存的藍芽地址設備"+advInfo.MacAddress+"準備連線...");
                            // Set before LeConnect so that advertisements still queued on this
                            // thread do not start a second connect; the timeout, disconnect and
                            // ready paths clear it.
                            TDLinkConst.isConnectWait = true;
                            mMeterConnection.LeConnect(this, mBLEService.GetDevice(advInfo.MacAddress));
                            mBLEService.DeviceStopScan();

                            if (null == mV4BringHandler) {
                                bringAppToForegroundV4(false);
                            }
                        }
                    }
                    // Stops at the first matching slot whether or not a connect began.
                    break;
                }
            }
        }catch (Exception e)
        {}
    }

    /**
     * The data page is looked up only when setContext has given a MainActivity.
     */
    private void bringAppToForeground(boolean forceToForeground) {
        // Resets the record import service's last state and message each time the meter handler
        // calls this.
        ImportMeterRecordService.sLastState = 0;
        ImportMeterRecordService.sLastMessage = "";
        if (myContext instanceof MainActivity) {
            ((MainActivity) myContext).getSupportFragmentManager().findFragmentByTag("DataFragment");
        }
    }

    /**
     * Message codes that MeasurementHandler maps to broadcast actions.
     */
    public static final int MESSAGE_STATE_READY_START_MEASUREMENT = 20;
    public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 21;
    public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 22;
    public static final int MESSAGE_STATE_MEASURING = 23;
    public static final int MESSAGE_STATE_MEASURING_SECOND = 24;
    public static final int MESSAGE_STATE_MEASUREMENT_SUCCESSFUL = 25;
    public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 26;
    public static final int MESSAGE_STATE_FINISH_MEASUREMENT = 27;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 28;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 29;
    public static final int MESSAGE_STATE_TURN_OFF_METER = 30;

    /**
     * Static with a weak reference so a queued message does not keep a destroyed service alive; a
     * cleared reference drops the message. Only what 1 is handled, and arg1 values other than 4, 5
     * and 6 are ignored.
     */
    private static class MeterConnectionHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> mService;

        public MeterConnectionHandler(MonitorMeterConnectionService service) {
            super();
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = mService.get();

            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 1: // connection state change
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 4: // connected by listen mode
                            service.writeLog("get connection by listen mode");
                            service.bringAppToForeground(false);
                            break;
                        case 5: // bluetooth stack null exception
                            service.writeLog("get bluetooth stack null exception");
                            service.bringAppToForeground(true);
                            break;
                        case 6: // BLE connection
                            service.bringAppToForegroundV4(false);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The only code ServiceHandler acts on; it rebuilds the connection only while the main screen
     * is resumed.
     */
    public static final int MESSAGE_START_MONITOR = 0;

    private static final class ServiceHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> mService;

        public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_START_MONITOR:
                        if (MainActivity.sOnResume) {
                            service.setupAndroidBluetoothConnection();
                            service.switchToListenMode();
                        }
                        break;
                }
            }
        }
    }

    /**
     * For each state message it calls showNotification, then broadcasts an intent whose action
     * depends on msg.what and whose MEASUREMENT_MESSAGE extra is the service's current
     * notification text.
     */
    private static class MeasurementHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> mService;

        public MeasurementHandler(MonitorMeterConnectionService service) {
            super();
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if ((msg == null) || (mService == null) || (mService.get() == null)) {
                return;
            }
            MonitorMeterConnectionService mmcService = mService.get();

            if (null != mmcService) {
                showNotification(msg, mmcService);
                sendBroadcast(msg, mmcService);
            }
        }

        /**
         * Only codes 20, 21, 22 and 23 set an action; any other code falls to default and the
         * intent goes out with no action. It is sent through the application context.
         */
        private void sendBroadcast(Message msg, MonitorMeterConnectionService mmcService) {
            Intent intent = new Intent();
            String strMessage = mmcService.mNotificationContent;

            switch (msg.what) {
                case MESSAGE_STATE_READY_START_MEASUREMENT:
                    intent.setAction("com.taidoc.tdlink.po.READY_START_MEASUREMENT");
                    break;
                case MESSAGE_STATE_MEASURING:
                    intent.setAction("com.taidoc.tdlink.po.MEASURING");
                    break;
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                    intent.setAction("com.taidoc.tdlink.po.EXCEED_RETRY_TIMES");
                    break;
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                    intent.setAction("com.taidoc.tdlink.po.UNKNOWN_EXCEPTION");
                    break;
                default:
                    break;
            }
            intent.putExtra(MEASUREMENT_MESSAGE, strMessage);
            mmcService.getApplicationContext().sendBroadcast(intent);
        }

        private void showNotification(Message msg, MonitorMeterConnectionService mmcService) {}
    }

    /**
     * Status text goes only to logcat at info level under TAG.
     */
    private void writeLog(String message) {
        Log.i(TAG, message);
    }


    /**
     * Created while the service object is built on the main thread, so the disconnect countdown
     * runs there.
     */
    private Handler mHandlerTime = new Handler();
    /**
     * Ticks counted by timerRun since the last ACL connect; the first valid frame of each payload
     * sets it back to 0.
     */
    private int sync_byte_count = 0;
    /**
     * Becomes true once timerRun passes 10 ticks without a reset, that is after about 11 s with no
     * valid frame; only then does an LE disconnect callback run meterDisconnect. It stays true
     * until the next ACL connect.
     */
    private Boolean sync_byte_disconnect = false;
    private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {
        // A connect that never completes drops the LE link, fails any recorded bring, clears both
        // flags and rebuilds, which starts a new scan if a meter is paired.
        @Override
        public void onConnectionTimeout() {
            mMeterConnection.LeDisconnect();
            if (null != mV4BringHandler) {
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }
            Log.e("onConnectionTimeout", "連線Timeout");
            TDLinkConst.isScanAddr = false;
            TDLinkConst.isConnectWait = false;
            setupAndroidBluetoothConnection();
            switchToListenMode();
        }
        @Override
       public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState)
        {
            Log.e("BLEConnectProcess","偵測到藍芽已斷線1");
            if (sync_byte_disconnect) {
                Log.e("BLEConnectProcess","偵測到藍芽已斷線2");
                meterDisconnect();
            }
        }
        // Runs the same recovery as a timeout, but only when the connection reports not connected,
        // and then broadcasts MeterDisconnectAction to the app.
        public void meterDisconnect() {
            if (!mMeterConnection.isConnected()) {
                mMeterConnection.LeDisconnect();
                if (null != mV4BringHandler) {
                    mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
                }
                Log.e("BLEConnectProcess","準備開啟藍芽搜尋..");
                TDLinkConst.isScanAddr = false;
                TDLinkConst.isConnectWait = false;
                setupAndroidBluetoothConnection();
                switchToListenMode();
                Intent meterDiscnnIntent = new Intent();
                meterDiscnnIntent.setAction("MeterDisconnectAction");
                sendBroadcast(meterDiscnnIntent);
            }
        }
        @Override
        @SuppressLint("NewApi")
        public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if ((gatt == null)||(gatt.getDevice() == null) || ((gatt.getDevice().getName() == null))) {
                return;
            }

            Log.e("BLEConnectProcess","6.BLE Library通知藍芽藍線成功"+gatt.getDevice());
            mMeterConnection.LeConnected(gatt.getDevice());
            mMeterConnectionGatt = gatt;
            mMeterConnectionDevice = gatt.getDevice();
            TDLinkConst.connDeviceAddress = gatt.getDevice().getAddress();
            TDLinkConst.isConnectWait = false;
            TDLinkConst.isScanAddr = false;
            Intent meterIntent = new Intent();
            meterIntent.setAction("MeterConnectAction");
            sendBroadcast(meterIntent);

            Log.e("BLEConnectProcess","7.準備啟動SPO2設備..");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    startO2MeterRetry();
                                                                }
                                                            }, 500
            );
        }

        // --------------- V4 Service callback -------------------
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] Byte_Data = characteristic.getValue();
            int cycles = Byte_Data.length;
            Boolean receiving = false;
            int index;
            // Local to one payload: 1 after a 0x60 frame in modes 0 and 4, 2 after a 0x64 frame;
            // it lets 0x64 advance the index only when it follows a 0x60 in the same notification.
            int  Count_100Hz = 0;
            byte[] tempdata;

            // find the first 8-byte packet that starts with 0x51 and has a valid checksum
            for(index = 0;(receiving == false)&&(index< cycles -7);index++)
            {
                tempdata = Arrays.copyOfRange(Byte_Data, index, index+8);
                if(tempdata[0] == 0x51 && tempdata[7] == BLEValueUtils.calculateCheckSum(tempdata,7)){
                    receiving=true;
                    // Only the first valid frame of a payload resets the disconnect countdown.
                    sync_byte_count=0;
                }
            }
            if(receiving){
                // index is one past the frame start because the search loop's increment ran after
                // the match, so frames are read from index-1. A frame found at 3 in a 20-byte
                // payload gives index 4, reading bytes 3..10 and 11..18, and stopping at 19 since
                // 19 > 12.
                for (;(index-1)<=(cycles-8); index=index+8)
                {
                    tempdata = Arrays.copyOfRange(Byte_Data, index-1, index+7);

                    if((tempdata[0]!=0x51)||(tempdata[7]!=BLEValueUtils.calculateCheckSum(tempdata,7))){
                        continue;
                    }
                    switch(tempdata[1]){
                        case 0x60:
                            // The low three bits of monitorConfig choose the frame layout; in
                            // two-point modes slot N gets bytes 4..5 and slot N+1 bytes 2..3.
                            switch(BLEValueUtils.monitorConfig&7){
                                case 0:
                                    // Count_100Hz is 1 here only when an earlier 0x60 in this
                                    // payload was not yet followed by a 0x64, so this logs two IR
                                    // frames in a row.
                                    if(Count_100Hz==1)	{Log.i("100Hz Rx error1 at ",""+SpO2_Point_Count+""); }
                                    // + binds tighter than &, so the mask applies to the whole
                                    // little-endian 16-bit value: bytes 4 = 0x34 and 5 = 0xA2 give
                                    // 0xA234 & 0xFFF = 0x234 (564).
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]=(BLEValueUtils.unsignedInt(tempdata[5])<<8)+BLEValueUtils.unsignedInt(tempdata[4])&0x0fff;
                                    // DC joins the high nibble of byte 3 with the high nibble of
                                    // byte 5 and shifts left by 4; byte 3 = 0x70 and byte 5 = 0xA2
                                    // give (0x70 + 0x0A) << 4 = 0x7A0. Both slots get the same DC.
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)+((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4))<<4;
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count+1]=(BLEValueUtils.unsignedInt(tempdata[3])<<8)+BLEValueUtils.unsignedInt(tempdata[2])&0x0fff;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count+1]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)+((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4))<<4;
                                    Count_100Hz=1;
                                    break;
                                case 1: //Realtime mode
                                    // One point per frame: bytes 2..3 give the IR AC and bytes
                                    // 4..5 the R AC, each split into a low 12-bit value and a top
                                    // 4-bit field; bytes 2 = 0x10 and 3 = 0x53 give 0x5310, so IR
                                    // AC 0x310 (784) and mode field 5.
                                    long temp;

                                    temp =  (BLEValueUtils.unsignedInt(tempdata[3])<<8)+BLEValueUtils.unsignedInt(tempdata[2]);
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count] = (int)(temp &0xfffL);
                                    BLEValueUtils.mode_realtime[SpO2_Point_Count] = (byte) (temp>>12);

                                    temp =  (BLEValueUtils.unsignedInt(tempdata[5])<<8)+BLEValueUtils.unsignedInt(tempdata[4]);
                                    BLEValueUtils.SpO2_R_AC[SpO2_Point_Count] = (int)(temp &0xfffL) ;
                                    BLEValueUtils.acgain_realtime[SpO2_Point_Count] = (byte) (temp>>12);
                                    break;
                                case 2:
                                case 5:
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]=(BLEValueUtils.unsignedInt(tempdata[5])<<8)+BLEValueUtils.unsignedInt(tempdata[4])&0x0fff;
                                    // Here DC comes from the high nibble of byte 3 alone, so byte
                                    // 3 = 0x70 gives 0x700.
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)<<4);
                                    // WaveIndex keeps byte 5's high nibble in the low bits, so
                                    // 0xA2 gives 10.
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count]=((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4);

                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count+1]=(BLEValueUtils.unsignedInt(tempdata[3])<<8)+BLEValueUtils.unsignedInt(tempdata[2])&0x0fff;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count+1]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)<<4);
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count+1]=((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4);

                                    // localMax and localMin are static, so they track the IR AC
                                    // extremes across payloads until extremeCount closes the
                                    // window.
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1])localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];

                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count])
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1])
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];

                                    if (isSavePPG) {
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]));
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count+1]));
                                    }
                                    if(tempdata[1] == (byte)0x05){
                                        if(Count_100Hz==1)	{Log.i("100Hz Rx error1 at %u",""+SpO2_Point_Count+""); }
                                        Count_100Hz=1;
                                    }else{
                                        // Each frame adds its two points, so after 100 frames the
                                        // count reaches 200, the window's extremes move to pktMax
                                        // and pktMin and a new window starts.
                                        extremeCount += 2;
                                        if (extremeCount >= 200) {
                                            extremeCount = 0;
                                            pktMax = localMax;
                                            pktMin = localMin;
                                            localMax = 0;
                                            localMin = 2048;
                                        }

                                        // With an even bufferSize and an even index, the last pair
                                        // written is bufferSize-2 and bufferSize-1 before the
                                        // index returns to 0; two-point writes need the index to
                                        // stay even so slot N+1 stays below bufferSize.
                                        if(SpO2_Point_Count >= (BLEValueUtils.bufferSize-2))
                                            SpO2_Point_Count=0;
                                        else SpO2_Point_Count=SpO2_Point_Count+2;
                                    }
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    if(Count_100Hz==1)	{Log.i("100Hz Rx error1 at ",""+SpO2_Point_Count+""); }
                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]=(BLEValueUtils.unsignedInt(tempdata[5])<<8)+BLEValueUtils.unsignedInt(tempdata[4])&0x0fff;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)+((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4))<<4;

                                    BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count+1]=(BLEValueUtils.unsignedInt(tempdata[3])<<8)+BLEValueUtils.unsignedInt(tempdata[2])&0x0fff;
                                    BLEValueUtils.SpO2_IR_DC[SpO2_Point_Count+1]=((BLEValueUtils.unsignedInt(tempdata[3])&0xf0)+((BLEValueUtils.unsignedInt(tempdata[5])&0xf0)>>4))<<4;

                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]) localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    if (localMax < BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1]) localMax = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];

                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count])
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count];
                                    if (localMin > BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1])
                                        localMin = BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count + 1];

                                    // Mode 4 creates the list on first use before appending.
                                    if (wavePPGAry == null) {
                                        wavePPGAry = new ArrayList<String>();
                                    }
                                    if (isSavePPG) {
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count]));
                                        wavePPGAry.add(String.valueOf(BLEValueUtils.SpO2_IR_AC[SpO2_Point_Count+1]));
                                    }
                                    // Mode 4 leaves the index as it is; the following 0x64 frame
                                    // in the same payload advances it by two.
                                    Count_100Hz=1;
                            }

                            // modes without a continuous two-point waveform advance the index one point at a time
                            if(((BLEValueUtils.monitorConfig&7)!=4)&((BLEValueUtils.monitorConfig&7)!=5)&((BLEValueUtils.monitorConfig&7)!=2)&((BLEValueUtils.monitorConfig&7)!=0)){

                                // In modes 1, 3, 6 and 7 the index wraps from bufferSize-1 to 0;
                                // modes 6 and 7 have no case above, so they advance without
                                // storing anything.
                                if(SpO2_Point_Count == BLEValueUtils.bufferSize - 1)
                                    SpO2_Point_Count=0;
                                else SpO2_Point_Count++;
                            }
                            // Publishes the write index for code reading the BLEValueUtils arrays.
                            BLEValueUtils.SpO2_Point_Count=SpO2_Point_Count;
                            break;

                        case 0x61:
                            // meterStatus is only ever assigned E_Meter_Idle in this class, on
                            // each 0x61 frame.
                            meterStatus = E_MeterStatus.E_Meter_Idle;
                            // Bit 7 of byte 5 clear means a reading; set means an R-R frame.
                            if((tempdata[5]&0x80)==0){
                                int SpO2			= (tempdata[2]&0xff);
                                int HR				= (tempdata[4]&0xff);
                                // The signed byte is sign-extended before the shift, so byte 3 =
                                // 0x35 gives 3 but 0xF5 gives 0xFF.
                                int probe_state		= ((tempdata[3]>>4)&0xff);
                                // PI uses the whole of byte 3, including the nibble also read as
                                // probe_state.
                                int pi				= (tempdata[3]&0xff);
                                int acgain			= ((tempdata[5])&0x0f);
                                int gain_adjust_mode= ((tempdata[5]>>4)&0x0f);
                                SpO2DebugVO vo = new SpO2DebugVO();
                                vo.setSpo2(SpO2);
                                vo.setHr(HR);
                                vo.setProbe_state(probe_state);
                                vo.setPi(pi);
                                vo.setAcgain(acgain);
                                vo.setGain_adjust_mode(gain_adjust_mode);
                                Date currentTime = Calendar.getInstance().getTime();
                                Long time = currentTime.getTime();
                                vo.setTime(time);
                                vo.setPoint_index(SpO2_Point_Count);
                                vo.setIsrr(0);
                                // A reading's rr1 and rr2 carry the last window's IR AC maximum
                                // and minimum; isrr 0 tells it apart from an R-R record.
                                vo.setRr1((int)pktMax);
                                vo.setRr2((int)pktMin);
                                bytesToHex(tempdata);

                                SpO2= tempdata[2]&0xff;
                                HR=tempdata[4]&0xff;
                                if (meanBHR == 0) {
                                    meanBHR = HR;
                                }
                                else if(HR > 0) {
                                    meanBHR = (meanBHR*3+HR)/4;
                                }
                                else
                                    meanBHR = 0;

                                pi = tempdata[3]&0xff;
                                // An HR of 0 clears the PI history before the new value is shifted
                                // in, so smoothing restarts from it.
                                if (HR==0)
                                {
                                    ave_pi = 0;
                                    array_pi[3] = 0;
                                    array_pi[2] = 0;
                                    array_pi[1] = 0;
                                    array_pi[0] = 0;
                                }
                                // smooth PI over the last four values
                                array_pi[3] = array_pi[2];
                                array_pi[2] = array_pi[1];
                                array_pi[1] = array_pi[0];
                                array_pi[0] = pi;

                                // Zero entries count as empty history: PI 12, 14, 16, 18 from a
                                // cleared history give 12, (14 + 12) >> 1 = 13, 42 / 3 = 14, then
                                // (18 + 16 + 14 + 12 + 2) >> 2 = 15.
                                if (array_pi[1]==0)
                                    ave_pi= array_pi[0];
                                else if (array_pi[2]==0)
                                    ave_pi= (array_pi[0] + array_pi[1])>>1;
                                else if (array_pi[3]==0)
                                    ave_pi= (array_pi[0] + array_pi[1] + array_pi[2])/3;
                                else
                                    ave_pi= (array_pi[3]+array_pi[2]+array_pi[1]+array_pi[0]+2)>>2;
                                //end pi smooth

                                String str_pi = "";
                                String str_spo2 = "";
                                String str_hr = "";
                                String str_sleep = "";
                                // PI 0 or 255 shows as "--"; otherwise the average is shown in
                                // tenths, so 15 becomes "1.5", formatted with the default locale,
                                // which can make the separator a comma.
                                if ((pi == 255) || (pi == 0))
                                    str_pi = "--";
                                else
                                    str_pi =String.format("%.1f",ave_pi/10.0);

                                if (SpO2 == 0)
                                    str_spo2 = "--";
                                else
                                    str_spo2 = String.format("%d",SpO2);

                                if (HR == 0)
                                    str_hr = "--";
                                else
                                    str_hr = String.format("%d",HR);

                                // The count is saved on every reading so a restarted service
                                // continues it; 3725 readings give 3725 / 3600 = 1, 125 / 60 = 2
                                // and 3725 % 60 = 5, shown as 01:02:05.
                                if (sleepModeTestStart == true) {
                                    sleepModeTestCount++;
                                    SharePreferencesUtils.setValueToSharedPreferences(MonitorMeterConnectionService.this, "SLEEP_MODE_TEST_COUNT", sleepModeTestCount);
                                    int hh = (int) Math.floor(sleepModeTestCount / 3600);
                                    int mm = (int) Math.floor((sleepModeTestCount % 3600) / 60);
                                    int ss = (int) sleepModeTestCount % 60;
                                    str_sleep=String.format("%02d:%02d:%02d", hh, mm, ss);
                                    Log.e("sleep mode time", "" + str_sleep);

                                    if (sleepModeTestAry == null) {
                                        sleepModeTestAry = new ArrayList<SpO2DebugVO>();
                                    }
                                    sleepModeTestAry.add(vo);
                                }
                                Intent intent = new Intent();
                                intent.setAction("com.taidoc.tdlink.po.MEASURING");
                                intent.putExtra("MEASUREMENT_SPO2", str_spo2);
                                intent.putExtra("MEASUREMENT_HR", str_hr);
                                intent.putExtra("MEASUREMENT_PI", str_pi);
                                intent.putExtra("MEASUREMENT_SLEEP_TIME", str_sleep);
                                // The readings go to the app's own receivers only.
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);

                                if (otherModeTestStart == true) {
                                    sleepModeTestAry.add(vo);
                                }
                            }else{ //R-R data
                                // R-R frame: bytes 2 and 3 are two intervals, byte 4 the
                                // confidence and the low seven bits of byte 5 the weight, since
                                // bit 7 is the R-R flag; byte 5 = 0xD0 gives weight 0x50 (80).
                                SpO2DebugVO vo = new SpO2DebugVO();
                                vo.setIsrr(1);
                                vo.setRr1(tempdata[2]&0xff);
                                vo.setRr2(tempdata[3]&0xff);
                                vo.setConfidence(tempdata[4]&0xff);
                                vo.setWeighthr(tempdata[5]&0x7f);
                                Date currentTime = Calendar.getInstance().getTime();
                                Long time = currentTime.getTime();
                                vo.setTime(time);
                                vo.setPoint_index(SpO2_Point_Count);
                                if (sleepModeTestStart == true) {
                                    if (sleepModeTestAry == null) {
                                        sleepModeTestAry = new ArrayList<SpO2DebugVO>();
                                    }
                                    sleepModeTestAry.add(vo);
                                }
                                if (otherModeTestStart == true) {
                                    sleepModeTestAry.add(vo);
                                    // Each interval becomes its own unit sharing the frame's
                                    // confidence and weight, and getRR tells listeners new
                                    // intervals are stored.
                                    RRunitVO rr1 = new RRunitVO();
                                    rr1.setRR(tempdata[2]&0xff);
                                    rr1.setConfidence(tempdata[4]&0xff);
                                    rr1.setWeighthr(tempdata[5]&0x7f);
                                    RR_IntervalAry.add(rr1);

                                    RRunitVO rr2 = new RRunitVO();
                                    rr2.setRR(tempdata[3]&0xff);
                                    rr2.setConfidence(tempdata[4]&0xff);
                                    rr2.setWeighthr(tempdata[5]&0x7f);
                                    RR_IntervalAry.add(rr2);

                                    Intent intent = new Intent();
                                    intent.setAction("com.taidoc.tdlink.po.getRR");
                                    sendBroadcast(intent);
                                }
                            }
                            break;

                        case 0x49:
                            // Frames of type 0x49 are only logged as hex.
                            Log.e("value", bytesToHex(tempdata));
                            break;

                        case 0x64:
                            // R channel frame; mode 2 ignores it, and it fills the same two slots
                            // as the preceding 0x60 in modes 0 and 4.
                            if ((BLEValueUtils.monitorConfig&7) != 2) {
                                long temp;

                                temp = (BLEValueUtils.unsignedInt(tempdata[5])<<8)+BLEValueUtils.unsignedInt(tempdata[4]);
                                BLEValueUtils.SpO2_R_AC[SpO2_Point_Count] = temp & 0xfffL;
                                if ((BLEValueUtils.monitorConfig&7) == 5) {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count] = (tempdata[3]&0xf0)<<4;
                                    // Adds byte 5's high nibble in place, as bits 4..7, to the
                                    // value WaveIndex already holds in that slot.
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count] += tempdata[5]&0xf0;
                                } else {
                                    // Same DC layout as the IR frame: byte 3 = 0x70 and byte 5 =
                                    // 0xA2 give 0x7A0.
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count] = ((tempdata[3]&0xf0)+((tempdata[5]&0xf0)>>4))<<4;
                                }

                                temp = (BLEValueUtils.unsignedInt(tempdata[3])<<8)+BLEValueUtils.unsignedInt(tempdata[2]);
                                BLEValueUtils.SpO2_R_AC[SpO2_Point_Count+1] = temp & 0xfffL;
                                if ((BLEValueUtils.monitorConfig&7) == 5) {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count+1] = (tempdata[3]&0xf0)<<4;
                                    BLEValueUtils.WaveIndex[SpO2_Point_Count+1] += tempdata[5]&0xf0;
                                } else {
                                    BLEValueUtils.SpO2_R_DC[SpO2_Point_Count+1] = ((tempdata[3]&0xf0)+((tempdata[5]&0xf0)>>4))<<4;
                                }

                                // Only a 0x64 right after a 0x60 in the same payload advances the
                                // index and counts two points toward the extreme window.
                                if (Count_100Hz == 1) {
                                    extremeCount += 2;
                                    if (extremeCount >= 200) {
                                        extremeCount = 0;
                                        pktMax = localMax;
                                        pktMin = localMin;
                                        localMax = 0;
                                        localMin = 2048;
                                    }

                                    if(SpO2_Point_Count >= (BLEValueUtils.bufferSize-2))
                                        SpO2_Point_Count=0;
                                    else SpO2_Point_Count=SpO2_Point_Count+2;
                                }
                                BLEValueUtils.SpO2_Point_Count=SpO2_Point_Count;
                                // Set to 2 so a second 0x64 in the same payload does not advance
                                // the index again.
                                Count_100Hz=2;
                            }
                            break;
                    }
                }
            }

            if (ImportMeterRecordService.sBound) {
                return;
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    };

    /**
     * Ticks once a second on the main thread after an ACL connect; past 10 ticks it stops
     * rescheduling itself and sets sync_byte_disconnect, and it only starts again on the next ACL
     * connect.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            sync_byte_count++;
            Log.e("BLEDisConnectProcess","斷線倒數_"+sync_byte_count);
            if (sync_byte_count > 10) {
                mHandlerTime.removeCallbacks(timerRun);
                sync_byte_disconnect = true;
            } else {
                //決定多久running執行緒
                mHandlerTime.postDelayed(timerRun,1000);
            }
        }
    };
    public enum E_MeterStatus
    {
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
        E_Meter_GetBatStatus,
    }
    public E_MeterStatus meterStatus;


    /**
     * Screen on rereads the test flag and rebuilds the connection, which starts a scan if the link
     * is down and a meter is paired.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean screenOff = intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
            boolean screenOn = false;
            if (!screenOff && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                setupAndroidBluetoothConnection();
                switchToListenMode();
                screenOn = true;
            }
            if (screenOn) {
                writeLog("screen on");
            } else {
                writeLog("screen off");
            }
        }
    }

    /**
     * Reacts to adapter state and ACL link events. The ACL broadcasts arrive for any remote
     * device, and the code does not check which device an event is for.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String message = "";

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intentAction)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        message = "Turning Bluetooth off...";
                        pauseListenMode();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        message = "Turning Bluetooth on...";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        message = "Bluetooth on";
                        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                        // Bluetooth on rebuilds the connection only while the main screen is
                        // resumed or a sleep test runs.
                        if (MainActivity.sOnResume || sleepModeTestStart) {
                            setupAndroidBluetoothConnection();
                            switchToListenMode();
                        }
                        break;
                }
                writeLog(message);
            }

            if (BluetoothDevice.ACTION_FOUND.equals(intentAction)){
                Log.e("BleReceiver","Device found");
            }else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)){
                Log.e("BLEConnectProcess","5.偵測到藍芽已連線");
                // A new link restarts the disconnect countdown from 0 with the flag cleared.
                sync_byte_disconnect = false;
                sync_byte_count = 0;
                if (mHandlerTime != null) {
                    mHandlerTime.removeCallbacks(timerRun);
                    mHandlerTime.postDelayed(timerRun,1000);
                    Log.e("BLEDisConnectProcess","斷線開始倒數");
                }
                try {
                    // A link that comes up while no connect is pending is handed to the library by
                    // dropping its LE state, marking the last device connected and connecting to
                    // the stored address.
                    if (!TDLinkConst.isConnectWait) {
                        Log.e("BLEConnectProcess","藍芽已連線，直接通知BLE Library藍芽");
                        mMeterConnection.LeDisconnect();
                        mMeterConnection.LeConnected(mMeterConnectionDevice);
                        mMeterConnection.LeConnect(MonitorMeterConnectionService.this, mBLEService.GetDevice(TDLinkConst.connDeviceAddress));
                    }

                    String mem_id = SharePreferencesUtils.getValueFromSharedPreferences(context, "USER_ID", "").toString();
                    sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                    if (sleepModeTestStart == true) {
                        traceUtil = new TraceUtils(context);
                        traceUtil.sendTrackerID(2, mem_id);
                    }
                } catch (Exception e) {
                }

            }else if  (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intentAction)){
                Log.e("BleReceiver","Done searching");
            }else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intentAction)){
                Log.e("BleReceiver","Device is about to disconnect");
            }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)){
                Log.e("BleReceiver","Device has disconnected");

                try {
                    String mem_id = SharePreferencesUtils.getValueFromSharedPreferences(context, "USER_ID", "").toString();
                    sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
                    if (sleepModeTestStart == true) {
                        traceUtil = new TraceUtils(context);
                        traceUtil.sendTrackerID(3, mem_id);
                    }

                    // Link loss schedules a repeating alarm to AlarmManagerReceiver that fires now
                    // and then about every 10 s, waking the device; an equal PendingIntent
                    // replaces the earlier alarm, so repeated disconnects keep one alarm. From API
                    // 19 repeating alarms are inexact.
                    Intent measureInt = new Intent(MonitorMeterConnectionService.this.getBaseContext(), AlarmManagerReceiver.class);
                    measureInt.setAction("com.alarm.action");
                    PendingIntent measurePendingInt = PendingIntent.getBroadcast(MonitorMeterConnectionService.this.getBaseContext(), 0, measureInt, 0);
                    long firstTime = SystemClock.elapsedRealtime(); // 開機之後到現在經過的時間(單位為毫秒)
                    AlarmManager measureAm = (AlarmManager) MonitorMeterConnectionService.this.getBaseContext().getSystemService(ALARM_SERVICE);

                    measureAm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            firstTime, 10000, measurePendingInt);

                    // Tells the app the meter is gone, whatever device dropped.
                    Intent meterIntent = new Intent();
                    meterIntent.setAction("MeterDisconnectAction");
                    sendBroadcast(meterIntent);
                }catch (Exception e)
                {

                }
            }
        }
    }
    /**
     * Codes for v4BringHandler; SCAN_DEVICE_ADDR is also the only code ScanHandler handles.
     */
    private static final int SCAN_DEVICE_ADDR = 10;
    private static final int MESSAGE_STATE_DEVICE_NORMAL =2;
    private static final int MESSAGE_STATE_FAIL =3;
    private static final int RESTART_BLE =5;

    /**
     * Both are non-null from startV4BringThread until the handler's next message clears them;
     * DevicesInfoUpdate starts a bring only while the handler is null.
     */
    private v4BringHandler mV4BringHandler;
    private v4BringThread mV4BringThread;

    /**
     * Looks up the paired device for the connected address on its own thread, only when the
     * connection reports a connected name; any exception ends the lookup silently.
     */
    private class v4BringThread extends Thread{
        @Override
        public void run() {
            Looper.prepare();
            if (mMeterConnection != null) {
                try {
                    if (mMeterConnection.getConnectedDeviceName() != null) {
                        BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
                    }
                } catch (Exception e) {}
            }
            // Nothing is posted to this looper (the bring handler runs on the caller's looper), so
            // it is quit here and the thread ends once the lookup is done.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }
    /**
     * Created on the thread that calls startV4BringThread, the background thread from
     * DevicesInfoUpdate or the main thread from MeterConnectionHandler, so its messages run there.
     */
    @SuppressLint("HandlerLeak")
    private class v4BringHandler extends Handler{
        private final WeakReference<MonitorMeterConnectionService> mService;

        public v4BringHandler(MonitorMeterConnectionService service) {
            super();
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared before any other check, so every message, even one arriving after the
            // service is gone, lets the next connect start a new bring.
            mV4BringThread = null;
            mV4BringHandler = null;
            if ((msg == null) || (mService == null) || (mService.get() == null)) {
                return;
            }
            MonitorMeterConnectionService mmcService = mService.get();

            if (null != mmcService) {
                switch(msg.what){
                    case MESSAGE_STATE_DEVICE_NORMAL:
                        startO2MeterRetry();
                        break;
                    case MESSAGE_STATE_FAIL:
                        // Each sender of this code has already issued the LE disconnect; this also
                        // drops the library's general link.
                        mMeterConnection.disconnect();
                        Log.e("MESSAGE_STATE_FAIL", "MESSAGE_STATE_FAIL");
                        break;
                    case RESTART_BLE:
                        Log.e("RESTART_BLE", "RESTART_BLE");
                        break;
                    case SCAN_DEVICE_ADDR:
                        DevicesInfoUpdate((BLEService.DeviecAdvInfo) msg.obj);
                        break;
                }
            }
        }
    }
    /**
     * Starts the bring thread, or fails the one still recorded.
     */
    private void bringAppToForegroundV4(boolean forceToForeground) {

        startV4BringThread();
    }

    /**
     * Must run on a thread with a Looper, as new Handler() binds to the caller's looper; it waits
     * 1.2 s. If connected, it republishes the connection, sends the start command after
     * MeterCmdService adds its checksum, clears both flags, then either notifies the resumed UI or
     * sends the meter config itself, first selecting SLEEP_MODE when a sleep test runs. If not
     * connected, or the send throws, it resets the library's LE state to the last device and
     * reconnects to the stored address.
     */
    private void startO2MeterRetry() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mMeterConnection.isConnected()) {
                        serviceMeterConnection=mMeterConnection;
                        int[] sndData = new int[]{0x51, 0x47, 0x00, 0x00, 0x00, 0x00, 0xA3};
                        mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(sndData));
                        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(MonitorMeterConnectionService.this, "SLEEP_MODE_TEST_START", false);
                        Log.e("BLEConnectProcess","8.啟動SPO2設備成功");
                        TDLinkConst.isConnectWait = false;
                        TDLinkConst.isScanAddr = false;
                        if (MainActivity.sOnResume) {
                            Intent ConfigIntent = new Intent();
                            ConfigIntent.putExtra("MeterConn", "MeterConn");
                            // This intent sets no action and only carries the MeterConn extra.
                            sendBroadcast(ConfigIntent);
                        } else {
                            if (sleepModeTestStart) {
                                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
                                BLEValueUtils.sendConfigCmd(serviceMeterConnection);
                            } else {
                                BLEValueUtils.sendConfigCmd(serviceMeterConnection);
                            }
                        }
                    }else{
                        Log.e("BLEConnectProcess","8-2.啟動SPO2偵測到未連線，重新啟動");
                        mMeterConnection.LeDisconnect();
                        mMeterConnection.LeConnected(mMeterConnectionDevice);
                        mMeterConnection.LeConnect(MonitorMeterConnectionService.this, mBLEService.GetDevice(TDLinkConst.connDeviceAddress));
                    }

                } catch (Exception e) {
                    Log.e("MYAPP", Log.getStackTraceString(e));
                    Log.e("BLEConnectProcess","8-1.啟動SPO2失敗，重新做設備連線");
                    mMeterConnection.LeDisconnect();
                    mMeterConnection.LeConnected(mMeterConnectionDevice);
                    mMeterConnection.LeConnect(MonitorMeterConnectionService.this, mBLEService.GetDevice(TDLinkConst.connDeviceAddress));
                }
            }
        }, 1200);

    }

    /**
     * Only one bring may be recorded at a time: a second request drops the LE link and sends the
     * fail message, which clears both fields so the next request starts fresh.
     */
    private void startV4BringThread() {

        if (mV4BringThread != null) {
            mMeterConnection.LeDisconnect();
            if (null != mV4BringHandler) {
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }
            return;
        }

        if (mV4BringThread == null) {
            mV4BringThread = new v4BringThread();
            mV4BringHandler = new v4BringHandler(this);
            mV4BringThread.start();
        }
    }

    private void keepService() {}
}
