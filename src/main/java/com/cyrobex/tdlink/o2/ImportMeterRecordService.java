/*
 * Declares an Android Service whose lifecycle methods do no work beyond logging when it is
 * destroyed. onBind returns null, so the service offers no binding interface. Alongside it sit
 * public string keys and int state codes numbered 0 to 18. There are also public static status
 * fields for thread started, bound, last message and last state, which any class can read or write
 * because nothing here sets them.
 */
package com.cyrobex.tdlink.o2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.meter.AbstractMeter;

public class ImportMeterRecordService extends Service {
    private static final String TAG = "ImportMeterRecordService";

    /**
     * These are static, so every instance shares them. Nothing in this class assigns them, so they
     * stay false, false, "" and 0 until other code changes them.
     */
    public static boolean sImportThreadStarted;
    public static boolean sBound;
    public static String sLastMessage = "";
    public static int sLastState;
    private boolean mBLEMode;
    private boolean mStartByListenMode; // if user use ListenMode to import data

    private ServiceConnection mImportMeterRecordServiceConnection;

    public static boolean isShowNotify;
    private NotificationCompat.Builder mBuilder;


    private String mMeterMACAddress;

    private String mNotificationContent;
    private String mNotificationContent2;

    private BluetoothAdapter mLocalBluetoothAdapter;
    private AndroidBluetoothConnection mMeterConnection;

    private AbstractMeter mMeter;

    // Constants
    public static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";
    public static final String STATE = "STATE";
    public static final String IMPORTING_RECORDS = "IMPORTING_RECORDS";
    public static final String IMPORT_RECORDS = "IMPORT_RECORDS";
    public static final String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";

    public static final String IMPORT_MESSAGE2 = "IMPORT_MESSAGE2";

    /**
     * No state code below reuses 0; the state codes run from 1 to 18 without gaps or duplicates.
     */
    public static final int MESSAGE_BIND_SERVICE = 0;

    public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
    public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
    public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;

    public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
    public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
    public static final int MESSAGE_STATE_CONNECTING_METER = 9;
    public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
    public static final int MESSAGE_STATE_IMPORTING = 11;
    public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
    public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
    public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
    public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
    public static final int MESSAGE_STATE_FINISH_IMPORT = 16;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
    public static final int MESSAGE_STATE_TURN_OFF_METER = 18;

    /**
     * Service.onCreate does nothing itself, so leaving out the super call changes no behavior. No
     * field is initialized here, so every field keeps its default.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

        // Logged at error level, so the message still shows when lower log levels are filtered
        // out.
        Log.e(TAG, "- ON DESTROY -");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no IBinder, so there is no interface for them to
        // call.
        return null;
    }
}
