/*
 * Bound service that runs a background thread which talks to a meter over a caller-supplied
 * AndroidBluetoothConnection, reads SpO2 and pulse values in rounds, and reports each state as a
 * Message to MeasurementHandler. That handler runs on the main thread, broadcasts the state as an
 * intent limited to this app's package, and unbinds the stored ServiceConnection once the run
 * finishes or the meter is turned off. Callers bind, set the connection, MAC address and BLE mode,
 * then call startMeasurement; the static turnOffMeasurement sets a flag that ends the loop. Static
 * fields carry the thread, its running flag, rx49ReadStart and errNo across instances and callers.
 */
package com.cyrobex.tdlink.o2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyrobex.tdlink.o2.exception.BluetoothNotEnabledException;
import com.cyrobex.tdlink.o2.exception.NeedSelectMeterException;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.exceptions.NotSupportMeterException;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.record.SpO2Record;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeasurementService extends Service {
    private static final String TAG = "MeasurementService";

    private AndroidBluetoothConnection mMeterConnection;
    private AbstractMeter mMeter;
    private BluetoothAdapter mLocalBluetoothAdapter;

    private String mMeterMACAddress;
    private boolean mStartByListenMode;
    private boolean mBLEMode;

    /**
     * Read and cleared in MeasurementHandler.unBindService, which unbinds only while this is true,
     * so the same connection is not unbound twice.
     */
    public static boolean sBound;


    public static String sLastMessage = "";
    public static int sLastState = 0;

    private final IBinder mBinder = new MeasurementBinder();

    private NotificationCompat.Builder mBuilder;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    private MeasurementHandler mMeasurementHandler;
    private ServiceConnection mMeasurementServiceConnection;

    /**
     * Static so the static turnOffMeasurement can reach the running thread; together with
     * sMeasurementThreadStarted it keeps one measurement thread at a time.
     */
    private static MeasurementThread mMeasurementThread;
    public static boolean sMeasurementThreadStarted;

    private SQLiteDatabase mDb;

    public static final String MEASUREMENT_RECORDS = "MEASUREMENT_RECORDS";
    public static final String MEASUREMENT_SECOND = "MEASUREMENT_SECOND";
    public static final String MEASUREMENT_MESSAGE = "MEASUREMENT_MESSAGE";
    public static final String MEASUREMENT_ERROR = "MEASUREMENT_ERROR";

    public static final String START_BY_MEASUREMENT_SERVICE = "START_BY_MEASUREMENT_SERVICE";
    public static final String STATE = "STATE";

    /**
     * These codes travel as Message.what from the measurement thread to MeasurementHandler; only
     * 20 to 23 get an intent action in sendBroadcast.
     */
    public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 21;
    public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 22;

    public static final int MESSAGE_STATE_READY_START_MEASUREMENT = 20;
    public static final int MESSAGE_STATE_MEASURING = 23;
    public static final int MESSAGE_STATE_MEASURING_SECOND = 24;
    public static final int MESSAGE_STATE_MEASUREMENT_SUCCESSFUL = 25;
    public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 26;
    public static final int MESSAGE_STATE_FINISH_MEASUREMENT = 27;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 28;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 29;
    public static final int MESSAGE_STATE_TURN_OFF_METER = 30;
    /**
     * Reset to -1 when a run starts and sent as the MEASUREMENT_ERROR string in the final message,
     * e.g. "-1".
     */
    public static int errNo = -1;

    /**
     * Chooses per round: true reads one SpO2 record, false sends the two fixed commands instead.
     */
    public static boolean rx49ReadStart = false;

    /**
     * Sent with every broadcast under MEASUREMENT_MESSAGE.
     */
    private String mNotificationContent;

    public static final int MESSAGE_BIND_SERVICE = 0;

    /**
     * Runs on the background HandlerThread from onCreate; the weak reference lets a destroyed
     * service be collected while messages are queued, and such messages are then dropped.
     */
    private static final class ServiceHandler extends Handler {

        private final WeakReference<MeasurementService> mService;

        public ServiceHandler(Looper looper, MeasurementService service) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MeasurementService service = mService.get();

            if (service == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_BIND_SERVICE:
                    Log.i(TAG, "bind import service");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built in onCreate, which runs on the main thread, so it uses the main looper and the
     * measurement thread's messages are handled there, each going through notification, broadcast
     * and unbind in that order.
     */
    private static class MeasurementHandler extends Handler {
        private final WeakReference<MeasurementService> mService;

        public MeasurementHandler(MeasurementService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || mService == null) {
                return;
            }

            MeasurementService service = mService.get();
            if (service == null) {
                return;
            }
            showNotification(msg, service);

            sendBroadcast(msg, service);

            unBindService(msg, service);
        }

        private void unBindService(Message msg, MeasurementService service) {
            // Only the two final states end the binding; readings and errors before them leave it
            // in place.
            if ((msg.what == MESSAGE_STATE_FINISH_MEASUREMENT) || (msg.what == MESSAGE_STATE_TURN_OFF_METER)) {
                if (sBound && (service.mMeasurementServiceConnection != null)) {
                    service.getApplicationContext().unbindService(service.mMeasurementServiceConnection);
                    sBound = false;
                }
            }
        }

        private void sendBroadcast(Message msg, MeasurementService service) {
            Intent intent = new Intent();
            String measurementMessage = service.mNotificationContent;

            // Example: MESSAGE_STATE_MEASURING (23) becomes the MEASURING action carrying
            // MEASUREMENT_RECORDS "97:80"; the final codes 27 and 30 get no action.
            switch (msg.what) {
                case MESSAGE_STATE_MEASURING:
                    intent.setAction("com.taidoc.tdlink.po.MEASURING");
                    break;
                case MESSAGE_STATE_READY_START_MEASUREMENT:
                    intent.setAction("com.taidoc.tdlink.po.READY_START_MEASUREMENT");
                    break;
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                    intent.setAction("com.taidoc.tdlink.po.UNKNOWN_EXCEPTION");
                    break;
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                    intent.setAction("com.taidoc.tdlink.po.EXCEED_RETRY_TIMES");
                    break;
                default:
                    break;
            }

            intent.putExtra(MEASUREMENT_MESSAGE, measurementMessage);
            // The reading or error code the thread put in the message's bundle goes along, to the
            // app's own receivers only.
            intent.putExtras(msg.getData());
            // With a package set, the broadcast is delivered only to receivers in this app.
            intent.setPackage(service.getPackageName());

            service.getApplicationContext().sendBroadcast(intent);
        }

        private void showNotification(Message msg, MeasurementService service) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "-- ON BIND --");
        // The bind message is handled on the background looper and only logs.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);

        return mBinder;
    }

    @Override
    public void onCreate() {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        HandlerThread separateServiceThread = new HandlerThread(
                "MeasurementServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        separateServiceThread.start();

        setInstance();

        mServiceLooper = separateServiceThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
        // May be null on a device without Bluetooth; the thread checks for null before using it.
        mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
        mMeasurementHandler = new MeasurementHandler(this);
        Log.e(TAG, "- ON CREATE -");
    }

    @Override
    public void onDestroy() {
        // Clears the thread reference only if no run is active.
        stopMeasurementThread();
        writeLog("import service done");
        Log.e(TAG, "- ON DESTROY -");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        writeLog("unbind measurement service");
        return super.onUnbind(intent);
    }

    /**
     * The setters store values the thread reads when it runs, so they must be called before
     * startMeasurement.
     */
    public void setMeasurementServiceConnection(ServiceConnection measurementServiceConnection) {
        mMeasurementServiceConnection = measurementServiceConnection;
    }

    public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
        mMeterConnection = meterConnection;
    }

    public void setMeterMACAddress(String meterMAC) {
        mMeterMACAddress = meterMAC;
    }

    public void setStartByListenMode(boolean startByListenMode) {
        mStartByListenMode = startByListenMode;
    }

    public void setBLEMode(boolean BLEMode) {
        mBLEMode = BLEMode;
    }

    private void setInstance() {
    }

    public class MeasurementBinder extends Binder {
        public MeasurementService getService() {
            return MeasurementService.this;
        }
    }

    /**
     * Starts a thread only when none is referenced and none is running; a finished thread stays
     * referenced until stopMeasurementThread clears it, and until then this call does nothing.
     */
    public void startMeasurement() {
        if (mMeasurementThread == null && sMeasurementThreadStarted == false) {
            mMeasurementThread = new MeasurementThread();
            mMeasurementThread.start();

            writeLog("start measurement thread");
        }
    }

    /**
     * Does nothing unless a thread is running; a non-zero vector ends the loop, and 2 also resets
     * the connection and reports FINISH instead of TURN_OFF.
     */
    public static void turnOffMeasurement(int turnOffModeBitVector) {
        if ((mMeasurementThread != null) && (sMeasurementThreadStarted == true)) {
            mMeasurementThread.turnOffMeasurement(turnOffModeBitVector);

        }


    }

    private class MeasurementThread extends Thread {
        /**
         * Volatile because turnOffMeasurement writes it on the caller's thread while the loop
         * reads it here.
         */
        private volatile int turnOffFlag;

        public MeasurementThread() {
            turnOffFlag = 0;
        }

        public void turnOffMeasurement(int turnOffModeBitVector) {
            // Without a connection the flag stays 0.
            if (mMeterConnection != null) {
                turnOffFlag = turnOffModeBitVector;
            }
        }

        @Override
        public void run() {
            // Gives this thread its own message queue, which Looper.loop runs at the end of run.
            Looper.prepare();

            // Cleared in the finally block or, without a connection, in the else branch.
            sMeasurementThreadStarted = true;
            errNo = -1;

            if (mMeterConnection != null) {
                Log.d(TAG, "BEGIN mMeasurementThread" + this);

                try {
                    // A null adapter skips this check and the run goes on.
                    if ((mLocalBluetoothAdapter != null)
                            && (mLocalBluetoothAdapter.isEnabled() == false)) {
                        throw new BluetoothNotEnabledException();
                    }

                    // BLE mode needs a selected MAC address; it connects to the paired device and
                    // busy-waits for state 3 before calling LeConnected.
                    if (mBLEMode == true) {
                        if (TextUtils.isEmpty(mMeterMACAddress)) {
                            throw new NeedSelectMeterException();
                        }

                        BluetoothDevice pairedDevice = BluetoothUtil.getPairedDevice(mMeterMACAddress);
                        mMeterConnection.LeConnect(MeasurementService.this.getApplicationContext(), pairedDevice);
                        long time = System.currentTimeMillis();
                        // wait up to 10 seconds for the connection state 3 (connected)
                        while (mMeterConnection.getState() != 3) {
                            if (System.currentTimeMillis() - time > 10000) {
                                throw new CommunicationTimeoutException();
                            }
                        }
                        mMeterConnection.LeConnected(pairedDevice);
                    }

                    // The meter model is detected first, then the meter's clock is set to the
                    // phone's current time.
                    mMeter = MeterManager.detectConnectedMeter(mMeterConnection);
                    String ProjectID = mMeter.getDeviceModel().getProjectCode();
                    ProjectID.startsWith("82");

                    mMeter.setSystemClock(new Date());

                    boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                            MeasurementService.this.getApplicationContext(),
                            "DEMO_MODE", false).toString()).booleanValue();

                    // Every record read during this run is added here.
                    List<SpO2Record> receivedRawT0973RecordList = new ArrayList<SpO2Record>();

                    while (turnOffFlag == 0) {
                        if (rx49ReadStart == true) {
                            SpO2Record spo2Record = MeterManager.getMeasurementCmdForSpO2(mMeterConnection);
                            spo2Record.trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToString();
                            receivedRawT0973RecordList.add(spo2Record);

                            Log.e("SPO2", String.format("%d:%d", spo2Record.getSpO2(), spo2Record
                                    .getPulse()));
                            // Each reading goes out as "spo2:pulse", e.g. SpO2 97 and pulse 80
                            // give "97:80".
                            Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_MEASURING);
                            Bundle bundle = new Bundle();
                            String spo2 = String.format("%d:%d", spo2Record.getSpO2(), spo2Record.getPulse());
                            bundle.putString(MEASUREMENT_RECORDS, spo2);
                            msg.setData(bundle);
                            mMeasurementHandler.sendMessage(msg);
                        } else {
                            // Both fixed commands get a one-byte checksum appended before each
                            // send and wait for the reply.
                            int[] cmd = {0x51, 0x47, 0x8F, 0x00, 0x00, 0x00, 0xA3};
                            mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(cmd));
                            int[] cmd2 = {0x51, 0x3A, 0x04, 0x00, 0x00, 0x00, 0xA3};
                            mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(cmd2));
                        }


                        // stay connected for 5 seconds before the next round; a lost connection ends the measurement
                        waitWhileConnected:
                        {
                            // Breaking out of the labelled block starts the next round; dropping
                            // out of the while loop throws ExceedRetryTimesException. A turn-off
                            // during the wait leaves through the timeout catch, which keeps the
                            // caller's flag: turnOffMeasurement(1) yields TURN_OFF without a
                            // reset, turnOffMeasurement(2) resets the connection and yields
                            // FINISH.
                            long currentTimeMillis = System.currentTimeMillis();
                            while (mMeterConnection.getState() == 3) {
                                if (turnOffFlag != 0) {
                                    throw new CommunicationTimeoutException();
                                }

                                if ((System.currentTimeMillis() - currentTimeMillis) > 5000) {

                                    break waitWhileConnected;
                                }
                                Thread.yield();
                            }

                            throw new ExceedRetryTimesException();
                        }
                    }
                    // A flag set between rounds ends the loop here and goes through the same
                    // catch.
                    throw new CommunicationTimeoutException();
                } catch (NotSupportMeterException ex1) {
                    Log.e(TAG, "NotSupportMeterException", ex1);
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (CommunicationTimeoutException e) {
                    Log.e(TAG, "CommunicationTimeoutException", e);
                    // The flag is forced to 2 only when no caller set one; a connect timeout
                    // therefore resets the connection.
                    if (turnOffFlag == 0) {
                        turnOffFlag = 2;
                    }
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
                } catch (ExceedRetryTimesException e) {
                    Log.e(TAG, "ExceedRetryTimesException", e);
                    // A lost connection always forces 2, so the connection is reset and FINISH is
                    // sent.
                    turnOffFlag = 2;
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
                } catch (Exception e) {
                    Log.e(TAG, "unknown exception", e);
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
                } finally {
                    // Runs on every exit from the try, so the running flag is cleared however the
                    // run ends.
                    sMeasurementThreadStarted = false;
                    mMeter = null;

                    // The reset is skipped when the adapter is missing or turned off.
                    if ((mMeterConnection != null) && (mLocalBluetoothAdapter != null)
                            && (mLocalBluetoothAdapter.isEnabled() == true)) {
                        int state = mMeterConnection.getState();
                        if (turnOffFlag == 2) {
                            // Each mode disconnects and then listens again for the next meter.
                            if (mBLEMode == true) {
                                mMeterConnection.LeDisconnect();
                                mMeterConnection.LeListen();
                            } else {
                                mMeterConnection.disconnect();
                                mMeterConnection.listen();

                                // The classic path also restarts LE listening on devices that
                                // report the BLE feature.
                                if (MeasurementService.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    mMeterConnection.LeDisconnect();
                                    mMeterConnection.LeListen();
                                }

                            }
                        }
                    }

                    // A final message follows every run with a connection: FINISH for flag 2,
                    // TURN_OFF otherwise, and either one makes the handler unbind.
                    Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_TURN_OFF_METER);

                    if (turnOffFlag == 2) {
                        msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_FINISH_MEASUREMENT);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(MEASUREMENT_ERROR, String.format("%d", errNo));
                    msg.setData(bundle);
                    mMeasurementHandler.sendMessage(msg);
                }
            } else {
                // Without a connection nothing runs, so the flag is cleared at once and a later
                // start is not blocked.
                sMeasurementThreadStarted = false;
            }
            Looper.loop();
        }
    }

    /**
     * Builds a notification whose tap opens MainActivity over its parent stack, with
     * START_BY_MEASUREMENT_SERVICE true and the message code as STATE; the fixed id 1387 makes
     * each call replace the previous notification.
     */
    private void showNotification(String title, String content, Message msg) {
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        mBuilder.setAutoCancel(true);

        Intent startActivityIntent = new Intent(this, MainActivity.class);
        startActivityIntent.putExtra(START_BY_MEASUREMENT_SERVICE, true);
        startActivityIntent.putExtra(STATE, msg.what);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(startActivityIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its extras
        // on every call.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(1387, mBuilder.build());
    }

    private void stopMeasurementThread() {
        // A running thread stays referenced; only a finished one is dropped, which lets
        // startMeasurement create a new thread.
        if (mMeasurementThread != null && sMeasurementThreadStarted == false) {
            mMeasurementThread = null;

            writeLog("stop import thread");
        }
    }

    /**
     * Logs at info level and shows the same text as a short toast.
     */
    private void writeLog(String string) {
        Log.i(TAG, string);
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }
}
