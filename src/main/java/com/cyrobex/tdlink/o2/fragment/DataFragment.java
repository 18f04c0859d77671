/*
 * Runs the sleep-recording screen of a pulse-oximeter app. It shows live SpO2, pulse-rate and PI
 * values broadcast by MeterConnectionService, and one button starts or stops a recording session.
 * Stopping writes the collected samples to a text file and uploads it. Session state is held in
 * SharedPreferences keys (SLEEP_MODE_TEST_START, SLEEP_MODE_TEST_COUNT, START_Record_TIME,
 * Sleep_NOTE) and in static fields of MeterConnectionService, so each lifecycle callback and the
 * click listener re-read the start flag instead of trusting the cached field. onCreateView and
 * onStart restore the screen from that state; uploadFile sends the record, and processFinish
 * handles the server's reply by opening the report and uploading the PPG file.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.MeasurementService;
import com.cyrobex.tdlink.o2.MeterPreferenceDialog;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.ReportAct;
import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.receiver.AlarmManagerReceiver;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.DateUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.DevicesInfo;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.InternetUtils;
import com.cyrobex.tdlink.o2.util.MedicalRecordUtils;
import com.cyrobex.tdlink.o2.util.ServiceUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.TraceUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;
import com.cyrobex.tdlink.o2.view.Spo2LineChart;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncResponse lets any HttpAsyncTask whose delegate is set to this fragment report
 * back through processFinish; tasks started without a delegate do not come back here.
 */
public class DataFragment extends BaseFragment implements AsyncResponse {

    private ImageButton mImport;
    /**
     * mYear to mSec are shared scratch fields rather than one date. The click listener fills them
     * from the current clock, uploadFile fills them from START_Record_TIME, and the sample-writing
     * loop overwrites mHour, mMin and mSec once per sample.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;
    private EditText edit_sleep;

    /**
     * The helper, the open database and the DAO are created together in setInstance during
     * onCreate. They must exist before a broadcast reaches postOnReceive or the chart timer calls
     * upSingleO2.
     */
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private MedicalRecordDao mMedicalRecordDao;
    private TraceUtils traceUtil;
    public static final String TAG = "DataFragment";

    private Spo2LineChart chart_view;
    /**
     * These value fields are static, so they point at the views of the most recently inflated
     * layout and can be reached without a fragment reference.
     */
    public static TextView mValue;
    public static TextView mHRValue;
    public static TextView mPIValue;

    /**
     * The static name links uploadFile to processFinish: the name chosen when the upload starts is
     * the one processFinish later uses to open the report, rename the PPG file and build the
     * W-prefixed upload. It has the form S, a four-digit year, two-digit month, day, hour and
     * minute, then .txt.
     */
    private static String uplaodFileName = "";
    private TDLinkEnum.MeasurementMode selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE ;
    private TDLinkEnum.MeasurementMode saveMode = TDLinkEnum.MeasurementMode. SLEEP_MODE;

    /**
     * This is a static cache of the SLEEP_MODE_TEST_START preference. It is refreshed from
     * preferences in onCreateView, onStart, onStop, the receiver and the click listener before any
     * decision depends on it.
     */
    private static boolean sleepModeTestStart;

    private Boolean saveRecordFlag = true;
    private FAEventUtils mFAEvent;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private static int delay = 1000; // 執行task前要等待1秒
    private static int period = 1000;// 以後每隔1秒執行一次

    private Timer mChartTimer = null;
    private TimerTask mChartTimerTask = null;
    /**
     * Holds the highest filled pairing slot plus one, not the number of filled slots. For example,
     * if only slot 3 of 0..9 holds an address, the value is 4.
     */
    private int mPairedMeterCount = 0;

    public static TextView txt_timer;
    /**
     * Counts seconds for updateTextView; startTimer (through stopTimer) and the start branch of
     * the click listener reset it to zero.
     */
    private static int time_count;
    private static final int UPDATE_TEXTVIEW = 1;
    private static final int RESTART_BLE = 5;

    /**
     * Holds the bytes of the last sleep file read by uploadFile, before they are Base64-encoded
     * into the upload request.
     */
    private static byte[] byteArray;


    private com.cyrobex.tdlink.o2.MeasurementService mMeasurementService;
    private HRV_Handler mHandler;
    public DataFragment mFragment;

    private RelativeLayout mSpo2Chart;

    private ConstraintLayout circle_layout;
    /**
     * True between onStart and onStop, so it tells whether the screen is currently started.
     */
    public boolean sOnStart;


    /**
     * Counts only the seconds in which a meter is connected and a session is running. startTimer
     * uses it to open and close the PPG capture window, and it is zeroed wherever a session starts
     * or stops.
     */
    private int recordedSec = 0;

    private static final int REQUEST_IGNORE_BATTERY_CODE = 1001;

    private BroadcastReceiver mMeasurementReceiver;
    /**
     * Extra keys read by postOnReceive from an INTENT_MEASURING broadcast: three display strings,
     * the elapsed-time text and an int alarm code.
     */
    public static final String MEASUREMENT_SPO2 = "MEASUREMENT_SPO2";
    public static final String MEASUREMENT_HR = "MEASUREMENT_HR";
    public static final String MEASUREMENT_PI = "MEASUREMENT_PI";
    public static final String MEASUREMENT_SLEEP_TIME = "MEASUREMENT_SLEEP_TIME";
    public static final String MEASUREMENT_SLEEP_ALARM = "MEASUREMENT_SLEEP_ALARM";
    /**
     * The static context and activity are set in onAttach and used by static code and callbacks.
     * They keep the last attached activity even after this fragment detaches.
     */
    public static Context mContext;
    private static MainActivity mActivity;
    public Locale locale = null;
    private MeterPreferenceDialog meterDialog;
    private LicenseFragment LicenseFm;
    private BroadcastReceiver mMeterConnectReceiver;
    /**
     * Only INTENT_MEASURING, INTENT_AUTOUPLOAD and INTENT_GETRR are registered in
     * registerMeasurementReceiver; the other two actions are declared here only.
     */
    public static final String INTENT_MEASURING = "com.taidoc.tdlink.po.MEASURING";
    public static final String INTENT_EXCEED_RETRY_TIMES = "com.taidoc.tdlink.po.EXCEED_RETRY_TIMES";
    public static final String INTENT_AUTOUPLOAD = "cyrobex.autoupload";
    public static final String INTENT_UNKNOWN_EXCEPTION = "com.taidoc.tdlink.po.UNKNOWN_EXCEPTION";
    public static final String INTENT_READY_START_MEASUREMENT = "com.taidoc.tdlink.po.READY_START_MEASUREMENT";
    public static final String INTENT_GETRR = "com.taidoc.tdlink.po.getRR";

    /**
     * disconnectCount counts consecutive chart ticks with no GATT connection and is reset to zero
     * on the first connected tick. upSingleO2Count counts every chart tick and gates the periodic
     * single-reading upload.
     */
    private int disconnectCount = 0;
    private int upSingleO2Count = 0;

    /**
     * Holds the most recently shown alarm dialog. onStart checks it to avoid showing a second
     * dialog, and postOnReceive dismisses it when the alarm code is 2.
     */
    AlertDialog alarmDialog;

    /**
     * Attaches an empty argument bundle so the framework can recreate the fragment with its
     * no-argument constructor.
     */
    public static DataFragment newInstance() {
        DataFragment fragment = new DataFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Casting the context to MainActivity means attaching to any other activity throws
     * ClassCastException. The locale comes from the first configured locale on API 24 and later,
     * and from the older single-locale field before that; getFCMToken and updateProfile read it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (MainActivity) context;
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = mContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = mContext.getResources().getConfiguration().locale;
        }

    }

    /**
     * Opens the database before any view exists and makes sure the Spo2File folder exists. Sleep
     * files, the backup, note files and PPG files are all written into that folder later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();

        //Set sleep file path
        File spo2Dir = new File(mActivity.getExternalFilesDir(null).getPath() + "/Spo2File/");
        if (!spo2Dir.exists()) {
            // mkdir creates only the last path segment, so this relies on the app's external files
            // directory already existing.
            spo2Dir.mkdir();
        }

        mFragment = this;
        Log.i(TAG, "onCreate");
    }


    /**
     * Builds the screen. It then either sends a user with no USER_ID to the registration page, or
     * runs the paired-meter and help checks. Afterwards it decides from the stored session state
     * whether to show the chart or the note editor, and starts the meter service in both cases.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fm_data, container, false);
        findViews(view);
        setListeners();

        mFAEvent = new FAEventUtils(getContext());


        String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();

        // A failed attempt to turn Bluetooth on is only logged; the screen continues loading
        // either way.
        if (!BLEValueUtils.turnOnBluetooth()) {
            FileUtils.BLEConnectLog(getContext(),  "Sleep Page 強制打開 Bluetooth 失敗");
        }

        mHandler = new HRV_Handler(mActivity);

        //依據設定建立光譜圖
        chart_view = new Spo2LineChart(mActivity, selectMode);
        // The first chart is built in the field's DEBUG_MODE; the recording branch below does not
        // rebuild it.
        mSpo2Chart.addView(chart_view);

        int i;
        int mailState;
        // PreferenceKey.Login_FirstShow_Type is a static flag set to 1 here, so the registration
        // redirect happens at most once while that value stays 1. This branch also skips the meter
        // dialog, help dialog and FCM token request.
        if (sUserID.equalsIgnoreCase("") && PreferenceKey.Login_FirstShow_Type == 0) {
            PreferenceKey.Login_FirstShow_Type = 1;
            RegisterWebFragment registerWebFragment;
            registerWebFragment = RegisterWebFragment.newInstance();
            if ( null != registerWebFragment ) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_content, registerWebFragment, "RegisterWebFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                mActivity.maintop_layout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Show help dialog
            mPairedMeterCount = 0;
            // Scans pairing slots BLE_PAIRED_METER_ADDR_0 to _9; a slot counts only if its key
            // exists and its stored value is non-empty.
            for (i = 0; i < 10; i++) {
                String device_key = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
                if (SharePreferencesUtils.checkSharedPreferencesKey(mActivity, device_key) && !TextUtils.isEmpty(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, device_key, "").toString())) {
                    mPairedMeterCount = i + 1;
                }
            }

            mailState = SharePreferencesUtils.getSharedPreferencesInt(getActivity(), "MailState");

            // The meter-setup dialog appears once per value of the static BLE_ShowHelp_Type and
            // only when no slot is paired. Its callback repeats the slot scan, so the help check
            // uses the pairing state after the dialog closes.
            if (PreferenceKey.BLE_ShowHelp_Type == 0 && mPairedMeterCount == 0) {
                PreferenceKey.BLE_ShowHelp_Type = 1;
                meterDialog = MeterPreferenceDialog.newInstance(mActivity, new OnCallbackListener() {
                    @Override
                    public void onCallback() {
                        mPairedMeterCount = 0;
                        for (int i = 0; i < 10; i++) {
                            String device_key = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
                            if (SharePreferencesUtils.checkSharedPreferencesKey(mActivity, device_key) && !TextUtils.isEmpty(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, device_key, "").toString())) {
                                mPairedMeterCount = i + 1;
                            }
                        }
                        int mailState = SharePreferencesUtils.getSharedPreferencesInt(mActivity, "MailState");

                        ArrayList<Map<String, Object>> sleepList = FileUtils.getSleepData(mActivity);
                        // The help dialog needs all four conditions: it has not been shown
                        // (Sleep_Show3HourHelp_Type 0), MailState is 0, there is no stored sleep
                        // data, and at least one meter is paired.
                        if ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Sleep_Show3HourHelp_Type", 0) == 0 && mailState == 0 && sleepList.size() == 0 && mPairedMeterCount > 0) {
                            ShowHelpDialog();
                            // The flag write is wrapped so an exception while storing it stays
                            // inside the dialog callback; by this point the help dialog is already
                            // showing.
                            try {
                                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Sleep_Show3HourHelp_Type", 1);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            } else {
                ArrayList<Map<String, Object>> sleepList = FileUtils.getSleepData(getActivity());
                if ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "Sleep_Show3HourHelp_Type", 0) == 0 && mailState == 0 && sleepList.size() == 0 && mPairedMeterCount > 0) {
                    ShowHelpDialog();
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Sleep_Show3HourHelp_Type", 1);
                }
            }
            // Makes the top bar visible again once the first-show flag has been consumed, undoing
            // the INVISIBLE set when the registration page was opened.
            if (PreferenceKey.Login_FirstShow_Type == 1) {
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
            }
            Log.i(TAG, "onCreateView");
            // The push token is requested only for users who reach this branch, that is, not on
            // the first-show registration redirect.
            getFCMToken();

        }

        // Each new view starts in DEBUG_MODE. The mode is mirrored into TDLinkConst.selectMode,
        // and the recording branch below switches both to SLEEP_MODE.
        selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
        saveMode = TDLinkEnum.MeasurementMode. SLEEP_MODE;

        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE ;

        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);

        // START_Record_TIME holds epoch milliseconds when sleep data began to be recorded. A value
        // below 1000 (the default is 0) is treated here and in uploadFile as no recorded data.
        long recode_time = (Long) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "START_Record_TIME", 0L);
        long waitSec = 0 ;
        // waitSec stays 0 when no start date is held, so the stale-session check below cannot fire
        // without one.
        if ( MeterConnectionService.sleepStartDt != null ) {
            waitSec = (new Date().getTime() - MeterConnectionService.sleepStartDt.getTime())/1000;
        }

        FileUtils.BLEConnectLog(getContext(),  "睡眠頁面顯示，recode_time=" + recode_time + " sleepModeTestStart=" + sleepModeTestStart + " diffSleepStartSec=" + waitSec );
        // Cancels a session that is flagged as running but has recorded nothing after more than 20
        // seconds. For example, a start 25 s ago with START_Record_TIME still 0 clears the flag,
        // so the page opens in chart mode.
        if (sleepModeTestStart && recode_time < 1000 && waitSec > 20 ) {
            //無睡眠資料,關閉量測
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
            sleepModeTestStart = false;
            MeterConnectionService.sleepStartDt = null;
        }

        //睡眠量測中
        if ( sleepModeTestStart ) {
            // In a running session the chart is hidden and the note editor shows the note saved in
            // Sleep_NOTE by onStop.
            mSpo2Chart.setVisibility(View.GONE);
            edit_sleep.setVisibility(View.VISIBLE);

            //reload note
            String edit_note = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "Sleep_NOTE", "").toString();
            edit_sleep.setText(edit_note);

            // Restores recording mode in the service flag, this fragment and TDLinkConst, and
            // lights the button and circle, so a recreated view matches a session that kept
            // running in the service.
            MeterConnectionService.sleepModeTestStart = true;
            selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
            TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;

            sleepModeTestStart = true;
            txt_timer.setVisibility(View.VISIBLE);
            mImport.setSelected(true);
            circle_layout.setBackgroundResource(R.drawable.circle_icon_light);

            FileUtils.BLEConnectLog(getContext(),  "睡眠頁面顯示，睡眠紀錄中 MeterConnectionService");
            // The meter service is started in both branches; only the logged text and the UI
            // differ.
            ServiceUtils.startBLEService(mActivity, MeterConnectionService.class);

        } else {
            mSpo2Chart.setVisibility(View.VISIBLE);
            edit_sleep.setVisibility(View.GONE);
            //光譜圖量測中
            FileUtils.BLEConnectLog(getContext(),  "睡眠頁面顯示 MeterConnectionService");
            ServiceUtils.startBLEService(mActivity, MeterConnectionService.class);

            // Outside a session, the elapsed-second counter is zeroed so onStart shows 00:00:00.
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_COUNT", 0L);
        }


        return view;
    }

    /**
     * Only the start/stop button gets a listener here; the note editor and value views are
     * passive.
     */
    private void setListeners() {
        mImport.setOnClickListener(mImportOnClickListener);
    }

    /**
     * Re-syncs the screen with the stored session state on every start. With no session, it clears
     * the service's session fields and the note, and rebuilds the chart in DEBUG_MODE. During a
     * session with an active alarm, it shows the alarm dialog. In both cases it then restores the
     * elapsed-time text, starts the chart timer and registers the receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        sOnStart = true;

        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
        //未在量測睡眠 , 狀態恢復
        if ( !sleepModeTestStart ) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_COUNT", 0L);
            sleepModeTestStart = false;
            // Clearing these static service fields here ends PPG saving and other-mode capture
            // whenever the page starts without a recorded session.
            MeterConnectionService.sleepStartDt = null;
            MeterConnectionService.isSavePPG = false;
            recordedSec = 0;

            MeterConnectionService.otherModeTestStart = false;

            selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
            TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

            mSpo2Chart.setVisibility(View.VISIBLE);
            edit_sleep.setVisibility(View.GONE);
            SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Sleep_NOTE", "");
            edit_sleep.setText("");
            mImport.setSelected(false);
            //更新光譜圖
            mSpo2Chart.removeAllViews();
            // A new chart view replaces the old one so it is built with the reset DEBUG_MODE.
            chart_view = new Spo2LineChart(mActivity, selectMode);
            mSpo2Chart.addView(chart_view);

            txt_timer.setVisibility(View.INVISIBLE);
            circle_layout.setBackgroundResource(R.drawable.circle_bar_bg);
        }
        // Warning dialog
        else if ( MeterConnectionService.isAlarmStart) {
            // The check keeps a return to the page from stacking a second alarm dialog on one still
            // showing; a dialog dismissed earlier does not stop a new alarm from being shown.
            if ( alarmDialog == null || !alarmDialog.isShowing() ) {
                FileUtils.BLEConnectLog(getActivity(),  "onStart 開啟警報視窗");
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getString(R.string.String_Alert_Warning))
                        .setMessage(mActivity.getString(R.string.String_Alert_AlarmContent1) + " " + MeterConnectionService.alarm_o2)
                        .setPositiveButton(R.string.String_Alert_Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Pressing OK zeroes the service's alarm counters and clock and
                                // stops the alarm sound, so the service treats the alarm as
                                // handled.
                                MeterConnectionService.trigger_count = 0;
                                MeterConnectionService.alarm_count = 0;
                                MeterConnectionService.alarm_clock_sec = 0 ;

                                MeterConnectionService.alarmPlayer.stop();
                                MeterConnectionService.isAlarmStart = false;
                                FileUtils.BLEConnectLog(getActivity(),  "onStart 睡眠頁面 : 警報視窗按下確認" + " alarm_count=" + MeterConnectionService.alarm_count + ", trigger_count=" + MeterConnectionService.trigger_count + ", alarm_clock_sec=" + MeterConnectionService.alarm_clock_sec + ", isAlarmStart=" + MeterConnectionService.isAlarmStart);
                            }
                        });
                alarmDialog = builder.show();
            }

        }

        try {
            // Converts the stored elapsed seconds to HH:MM:SS and copies them into the service.
            // For example, 3725 s gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 5 seconds,
            // shown as 01:02:05. The catch leaves the old text in place if the stored value is not
            // a Long.
            long sleepModeTestCount = (long) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_COUNT", 0L);
            MeterConnectionService.sleepModeTestCount = sleepModeTestCount;
            long hours = (long) Math.floor(sleepModeTestCount / 3600);
            long mins = (long) Math.floor(sleepModeTestCount % 3600 / 60);
            long secs = sleepModeTestCount % 60;
            txt_timer.setText(String.format("%02d:%02d:%02d", hours,mins,secs));
        } catch(Exception e) {

        }
        // A cancelled Timer cannot be scheduled again. onStop therefore nulls both the Timer and
        // the task so this block creates fresh ones.
        if (mChartTimer == null) {
            mChartTimer = new Timer();
        }
        if (mChartTimerTask == null) {
            // Runs on the Timer thread about once a second. Outside a session, every 20th tick
            // uploads pending single readings. While a GATT connection exists it redraws the
            // chart; otherwise it increments disconnectCount.
            mChartTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        upSingleO2Count++;
                        // The one-second sleep at the end of run occupies the single timer thread,
                        // so ticks are at least a second apart and 20 ticks take at least 20
                        // seconds.
                        if ( !sleepModeTestStart && upSingleO2Count % 20 == 0) {
                            MedicalRecordUtils.upSingleO2(getContext(), mMedicalRecordDao);
                        }
                        if (MeterConnectionService.mMeterConnectGatt != null) {
                            disconnectCount = 0;
                            if (mActivity != null) {
                                // invalidate must be posted to the UI thread because this code
                                // runs on the Timer's background thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chart_view.invalidate();
                                    }
                                });
                            }
                        }
                        else {
                            disconnectCount ++;
                        }

                        // Any exception in the tick, including from the upload or a missing
                        // activity, is swallowed so the timer keeps running.
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            };

        }
        if (mChartTimer != null && mChartTimerTask != null)
            mChartTimer.schedule(mChartTimerTask, delay, period);

        // Registered on every start and removed in onStop, so the receiver only delivers readings
        // while the screen is started.
        registerMeasurementReceiver();
    }


    /**
     * Undoes what onStart set up: it cancels and nulls the chart timer and task and unregisters
     * the receiver. During a session it saves the typed note so the next onCreateView can restore
     * it.
     */
    @Override
    public void onStop() {
        super.onStop();
        sOnStart = false;


        if ( mChartTimer != null ) {
            mChartTimer.cancel();
            mChartTimer = null;
        }
        if ( mChartTimerTask != null) {
            mChartTimerTask.cancel();
            mChartTimerTask = null;
        }

        unregisterMeasurementReceiver(mActivity);

        sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
        if ( sleepModeTestStart ) {
            SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Sleep_NOTE", edit_sleep.getText().toString() );
        }
    }

    /**
     * Each registration creates a new receiver instance, which onStop then unregisters.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
     */
    private void registerMeasurementReceiver() {
        mMeasurementReceiver = new MeasurementReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_MEASURING);
        filter.addAction(INTENT_AUTOUPLOAD);
        filter.addAction(INTENT_GETRR);

        ContextCompat.registerReceiver(mActivity, mMeasurementReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Dispatches by action. An autoupload request during a session simulates a button press,
     * INTENT_GETRR is dropped, and every other registered action, which means INTENT_MEASURING, is
     * handed to postOnReceive.
     */
    public class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(INTENT_AUTOUPLOAD)) {
                    sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
                    if ( sleepModeTestStart ) {
                        // The simulated click runs a second later on the main looper. Because the
                        // session flag is still set, it takes the stop branch, which saves and
                        // uploads the recording.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mImport.performClick();
                            }
                        }, 1000);
                    }
                } else if (!action.equalsIgnoreCase(INTENT_GETRR)) {
                    mFragment.postOnReceive(intent);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Unregistering an unknown receiver throws IllegalArgumentException, and the catch absorbs it.
     * The null check and the reset to null keep repeated calls harmless.
     */
    private void unregisterMeasurementReceiver(Context context) {
        try {
            if (null != mMeasurementReceiver) {
                context.unregisterReceiver(mMeasurementReceiver);
                mMeasurementReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds the view fields and loads the background image. On API 28 and below the image goes
     * through Universal Image Loader with memory and disk caching; on newer versions the resource
     * is set directly.
     */
    private void findViews(View view) {
        mImport = view.findViewById(R.id.ib_import);
        mValue = view.findViewById(R.id.tv_value);
        mHRValue = view.findViewById(R.id.tv_hr);
        mPIValue = view.findViewById(R.id.tv_pi);

        txt_timer = view.findViewById(R.id.txt_timer);
        mSpo2Chart = view.findViewById(R.id.spo2Chart);
        circle_layout = view.findViewById(R.id.circle_layout);
        edit_sleep = view.findViewById(R.id.edit_sleep);
        float density = this.getResources().getDisplayMetrics().density;

        ImageView sleep_bg = view.findViewById(R.id.img_sleep_bg);
        if ( android.os.Build.VERSION.SDK_INT <= 28 ) {
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getContext());
            configBuilder.threadPriority(Thread.NORM_PRIORITY - 2);
            configBuilder.denyCacheImageMultipleSizesInMemory();
            configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            configBuilder.diskCacheSize(50 * 1024 * 1024); // 50 MiB
            configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
            configBuilder.writeDebugLogs(); // Remove for release app

            ImageLoaderConfiguration config = configBuilder.build();
            ImageLoader.getInstance().init(config);
            ImageLoader.getInstance().init(config);

            DisplayImageOptions options;
            options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.sleep_bg)
                    .showImageOnFail(R.drawable.sleep_bg)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            String imageUrl = "drawable://" + R.mipmap.sleep_bg;
            ImageLoader.getInstance().displayImage(imageUrl, sleep_bg, options);
        } else {
            sleep_bg.setImageResource(R.mipmap.sleep_bg);
        }

    }

    /**
     * Runs once in onCreate, so each fragment instance opens its own database handle through the
     * shared DbHelper.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }

    /**
     * Applies one measuring broadcast. It writes the three display strings, shows or dismisses the
     * alarm dialog by code, updates the elapsed-time text when given, and stores one single-point
     * record when the service has raised saveRecordFlag and SpO2 is not "--". A null extras bundle
     * or a null time string throws here and is caught by the receiver.
     */
    private void postOnReceive( Intent intent ) {

        String action = intent.getAction();
        String spo2_update = intent.getExtras().getString(MEASUREMENT_SPO2);
        String hr_update = intent.getExtras().getString(MEASUREMENT_HR);
        String pi_update = intent.getExtras().getString(MEASUREMENT_PI);
        String st_update = intent.getExtras().getString(MEASUREMENT_SLEEP_TIME);
        // getInt returns 0 when the alarm key is absent, so a missing code neither opens nor
        // closes a dialog.
        Integer sleep_alarm = intent.getExtras().getInt(MEASUREMENT_SLEEP_ALARM);


        mValue.setText(spo2_update);
        mHRValue.setText(hr_update);
        mPIValue.setText(pi_update);

        // Code 1 opens a warning dialog showing the service's alarm_o2 value, and its OK button
        // resets the same service alarm state as the dialog in onStart.
        if ( sleep_alarm == 1 ) {
            FileUtils.BLEConnectLog(getActivity(),  "睡眠頁面 : 開啟警報視窗");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.String_Alert_Warning))
                    .setMessage(mActivity.getString(R.string.String_Alert_AlarmContent1) + " " + MeterConnectionService.alarm_o2)
                    .setPositiveButton(R.string.String_Alert_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MeterConnectionService.trigger_count = 0;
                            MeterConnectionService.alarm_count = 0;
                            MeterConnectionService.alarm_clock_sec = 0 ;

                            MeterConnectionService.alarmPlayer.stop();
                            MeterConnectionService.isAlarmStart = false;
                            FileUtils.BLEConnectLog(getActivity(),  "睡眠頁面 : 警報視窗按下確認" + " alarm_count=" + MeterConnectionService.alarm_count + ", trigger_count=" + MeterConnectionService.trigger_count + ", alarm_clock_sec=" + MeterConnectionService.alarm_clock_sec + ", isAlarmStart=" + MeterConnectionService.isAlarmStart);
                        }
                    });
            alarmDialog = builder.show();

        } else if ( sleep_alarm == 2 ) {
            // Code 2 closes the last shown dialog; when none has been shown it does nothing.
            if ( alarmDialog != null ) {
                alarmDialog.dismiss();
                FileUtils.BLEConnectLog(getActivity(),  "睡眠頁面 : 自動關閉警報視窗 ");
            }
        }

        if ( !st_update.equalsIgnoreCase("")) {
            txt_timer.setText(st_update);
        }


        Calendar cal = Calendar.getInstance();
        Date nowdate = cal.getTime();
        // saveRecordFlag works as a one-shot request from the service: one broadcast with a real
        // SpO2 value turns into one stored record.
        if ( MeterConnectionService.saveRecordFlag && !spo2_update.equalsIgnoreCase("--")) {
            nowdate = new Date();
            MedicalRecord Rec = new MedicalRecord();
            // The three strings are parsed before the flag is cleared. A non-numeric value throws
            // NumberFormatException out to the receiver's catch and leaves the flag set for the
            // next broadcast.
            int setSpo2 = Integer.valueOf(spo2_update);
            int setPulseRate = Integer.valueOf(hr_update);
            double setPI = Double.valueOf(pi_update).doubleValue();
            // Measurement type 7 with value1 = SpO2, value3 = pulse rate and value4 = PI is the
            // layout this record uses.
            Rec.setMeasurementType(7);
            Rec.setIsDemo(0);            //0:正式量測資料
            Rec.setValue1(setSpo2);
            Rec.setValue3(setPulseRate);     //儲存PR值
            Rec.setValue4(setPI);            //儲存 PI
            FileUtils.BLEConnectLog(getContext(),  "睡眠頁面 :  寫入單點紀錄： SpO2_update = " + setSpo2  + " nowdate = " + nowdate ) ;
            Rec.setMeasureDateTime(nowdate.getTime());
            // The flag is cleared before the insert, so a failed insert only logs and is not
            // retried with this reading.
            MeterConnectionService.saveRecordFlag = false;
            try {
                mMedicalRecordDao.insertMedicalRecord(Rec);
                MedicalRecordUtils.upSingleO2(getContext(), mMedicalRecordDao);
            } catch (Exception ex) {
                Log.e("ERROR", Log.getStackTraceString(ex));
            }
        }


    }

    /**
     * Writes param into the SpO2 field; the timestamp argument does not affect what is shown.
     */
    private void updatePO(int param, Date timestamp) {
        mValue.setText(String.valueOf(param));
    }


    /**
     * Handles replies from tasks whose delegate is this fragment. SNAccountCheckAES replies cover
     * device binding. Any other target, including the sleep upload, broadcasts the meter
     * connection state and then follows the ReturnCode. The button is re-enabled first on every
     * reply.
     */
    @Override
    public void processFinish(Boolean resultCode, String result, String ApiTarget) {

        mImport.setEnabled(true);

        if ( InternetUtils.isOnLine(getContext())) {
            FileUtils.BLEConnectLog(getContext(),  "Sleep API資料回傳，有網路");
        } else {
            FileUtils.BLEConnectLog(getContext(),  "Sleep API資料回傳，無網路");
        }


        if ( resultCode) {

            String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
            try {
                if ( ApiTarget.equalsIgnoreCase("SNAccountCheckAES")) {
                    JSONObject ReturnObj = new JSONObject(result);
                    int ReturnCode = ReturnObj.getInt("ReturnCode");

                    // On a successful binding, vip_mon is set to 0, so the subscription prompt in
                    // the click listener (which needs vip_mon > 0) stops appearing. The profile is
                    // then fetched again.
                    if ( ReturnCode == 0 ) {  //Action成功
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_successful), Toast.LENGTH_LONG).show();
                        SharePreferencesUtils.setValueToSharedPreferences(getContext(), "vip_mon", 0 );  //清空訂閱月份

                        if ( !sUserID.equalsIgnoreCase("")) {
                            //call UserProfileAES for updating database
                            List<NameValuePair> list = new ArrayList<>(1);
                            list.add(new BasicNameValuePair("user_id", sUserID));
                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, getContext(), "UserProfileAES");                     //呼叫server端API
                            httpAsyncTask.execute("UserProfileAES");
                        }
                    } else {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_fail), Toast.LENGTH_LONG).show();
                    }
                } else {
                    JSONObject ReturnObj = new JSONObject(result);
                    int ReturnCode = ReturnObj.getInt("ReturnCode");

                    // Broadcasts MeterDisconnectAction or MeterConnectAction depending on whether
                    // a GATT connection exists, whatever the upload result.
                    Intent intent = new Intent();
                    if ( MeterConnectionService.mMeterConnectGatt == null ) {
                        intent.setAction("MeterDisconnectAction");
                    } else {
                        intent.setAction("MeterConnectAction");
                    }
                    getActivity().sendBroadcast(intent);

                    if ( ReturnCode == 0 ) {
                        //取得上傳後Server端產生的報告檔名
                        String tempName = ReturnObj.getString("UpFilename");
                        if ( !uplaodFileName.equalsIgnoreCase(tempName)) {
                            uplaodFileName = tempName;
                        }

                        FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳成功，FileName=" + uplaodFileName );
                        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Flag_FileUpdate_" + uplaodFileName, true);

                        // The report name is everything before the first dot: for S0000000000.txt
                        // the report is opened with S0000000000. A name without a dot makes
                        // substring throw, which lands in the catch and takes the failure path.
                        int lastindex = uplaodFileName.indexOf(".");
                        String layoutFileName = uplaodFileName.substring(0, lastindex);
                        Intent reportAct = new Intent(mActivity, ReportAct.class);
                        reportAct.putExtra("sleep_file_name", layoutFileName);
                        // ReportAct is started through the activity with request code 9, so its
                        // result goes to MainActivity rather than to this fragment.
                        mActivity.startActivityForResult(reportAct, 9);


                        // The PPG file is renamed to match the upload name first, so the
                        // W-prefixed path read just below exists under that name.
                        FileUtils.rename_PPGfile(mActivity, uplaodFileName);
                        //上傳PPG檔
                        File dir = new File(mContext.getExternalFilesDir(null).getPath() + "/" + "Spo2File/");
                        String ppg_path = dir.getPath() + "/W" + uplaodFileName;
                        byte[] ppgBytes = FileUtils.readBytesFromFile(ppg_path);
                        if ( !sUserID.equalsIgnoreCase("")) {
                            //call UploadFileAES for updating database
                            List<NameValuePair> list = new ArrayList<>(2);
                            list.add(new BasicNameValuePair("user_id", sUserID));
                            list.add(new BasicNameValuePair("file_usetag", "2"));
                            list.add(new BasicNameValuePair("file_name", "W" + uplaodFileName));
                            // If the PPG file cannot be read, the request is still sent, only
                            // without a file parameter.
                            if (ppgBytes != null) {
                                String filecontent = Base64.encodeToString(ppgBytes, Base64.DEFAULT);
                                list.add(new BasicNameValuePair("file", filecontent));
                            }
                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, "W" + uplaodFileName, mContext, "UploadFile2");                     //呼叫server端API
                            httpAsyncTask.execute("UploadFileAES");
                        }
                    } else if ( ReturnCode == 2 ) {  //使用者信箱認證

                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert), Toast.LENGTH_LONG).show();
                        FileUtils.rename_PPGfile(mActivity, uplaodFileName);

                        FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳失敗，Code2，FileName=" + uplaodFileName );

                    } else {
                        FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳失敗，Code1，FileName=" + uplaodFileName );

                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                    }

                }
            } catch (Exception ex) {
                FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳失敗，UpdataException，FileName=" + uplaodFileName );
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                FileUtils.rename_PPGfile(mActivity, uplaodFileName);
            }
        } else {
            // A false result logs binding failures quietly; for uploads it also shows the
            // not-uploaded toast and renames the PPG file.
            if ( ApiTarget.equalsIgnoreCase("SNAccountCheckAES")) {
                FileUtils.BLEConnectLog(getContext(),  "SNAccountCheckAES 回傳失敗，result false");

            } else {
                FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳失敗，result false，FileName=" + uplaodFileName);
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                FileUtils.rename_PPGfile(mActivity, uplaodFileName);
            }
        }
    }

    /**
     * Formats time_count seconds as HH:MM:SS. It is static so HRV_Handler can call it, and it
     * writes to the static txt_timer of the latest view.
     */
    private static void updateTextView() {

        int hours = (int) Math.floor(time_count / 3600);
        int mins = (int) Math.floor(time_count % 3600 / 60);
        int secs = time_count % 60;
        txt_timer.setText(String.format("%02d:%02d:%02d", hours,mins,secs));

    }

    /**
     * One button toggles the session, and the stored SLEEP_MODE_TEST_START flag, not the button's
     * selected state, decides whether this press stops or starts.
     */
    View.OnClickListener mImportOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_ID", "").toString();

            // The current clock is captured into the shared fields; on start they name the
            // leftover backup file that gets renamed.
            Calendar mCal = Calendar.getInstance();
            mYear = mCal.get(Calendar.YEAR);
            mMonth = mCal.get(Calendar.MONTH)+1;
            mDay = mCal.get(Calendar.DAY_OF_MONTH);
            mHour = mCal.get(Calendar.HOUR_OF_DAY);
            mMin = mCal.get(Calendar.MINUTE);
            mSec = mCal.get(Calendar.SECOND);


            sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
            // Stop branch: clears the session flags and counters, saves or uploads the samples,
            // restores chart mode, sends the service a start command and re-enables the activity's
            // btn_online_dr button.
            if ( sleepModeTestStart ) {   //停止量測

                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_Notify_SET", false);

                sleepModeTestStart = false;

                MeterConnectionService.sleepStartDt = null;
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_COUNT", 0L);
                MeterConnectionService.isSavePPG = false;
                recordedSec = 0;

                // The in-memory samples are written to spo2_backup.txt. The list is emptied only
                // if that save reports success, so a failed save keeps the data for the direct
                // write in uploadFile.
                if ( MeterConnectionService.sleepModeTestAry != null ) {
                    if ( FileUtils.saveSpO2_Backup( mContext, MeterConnectionService.sleepModeTestAry)) {
                        MeterConnectionService.sleepModeTestAry = new ArrayList<>();
                    }

                }


                // After a successful backup save the file exists, so uploadFile(true) renames it
                // to the upload name. Only when no backup exists does uploadFile(false) write the
                // in-memory list itself.
                File spo2File = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/" + "spo2_backup.txt");
                if (spo2File.exists()) {
                    uploadFile(true);
                } else
                    uploadFile(false);

                //botton disable 3秒
                mImport.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImport.setEnabled(true);
                    }
                }, 3000);

                MeterConnectionService.otherModeTestStart = false;

                selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠量測關閉 MeterConnectionService，UserID=" + sUserID);
                mSpo2Chart.setVisibility(View.VISIBLE);
                edit_sleep.setVisibility(View.GONE);
                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Sleep_NOTE", "");
                edit_sleep.setText("");
                //更新光譜圖
                mSpo2Chart.removeAllViews();
                chart_view = new Spo2LineChart(mActivity, selectMode);
                mSpo2Chart.addView(chart_view);

                // The service is sent the same SendStartCMD extra as on start, with
                // startForegroundService required from API 26.
                Intent i = new Intent(mActivity, MeterConnectionService.class);
                i.putExtra("SendStartCMD", true );
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(i);
                } else {
                    mActivity.startService(i);
                }

                txt_timer.setVisibility(View.INVISIBLE);
                circle_layout.setBackgroundResource(R.drawable.circle_bar_bg);

                if (mActivity != null) {
                    mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                    mActivity.btn_online_dr.setEnabled(true);
                }

            }
            else {                                                               //開始量測

                // Start branch: it needs a user ID, a certified email and a connected meter. It
                // then optionally offers subscription binding, checks the account, marks the
                // session started, renames any leftover backup, sets a repeating alarm, starts the
                // PPG timer and the service, and may ask to skip battery optimization.
                if ( sUserID.equalsIgnoreCase("") ) {
                    RegisterWebFragment registerWebFragment;
                    registerWebFragment = RegisterWebFragment.newInstance();
                    if ( null != registerWebFragment && mActivity != null) {
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_content, registerWebFragment, "RegisterWebFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        mActivity.maintop_layout.setVisibility(View.INVISIBLE);
                    }

                    return;
                } else if ( (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) == 2 ) {
                    //uncertify account get Profile again..

                    List<NameValuePair> list = new ArrayList<>(1);
                    list.add(new BasicNameValuePair("user_id", sUserID));
                    HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, getActivity(), "UserProfileAES");
                    httpAsyncTask.execute("UserProfileAES");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if ( (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) == 2 ) {
                    //帳號信箱未認證
                    AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert), mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                    return ;
                }

                int user_type = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "MEMBER_TYPE", 0);

                // Without a GATT connection the user only sees a no-connection dialog, and nothing
                // about the session changes.
                if ( MeterConnectionService.mMeterConnectGatt == null ) {
                    FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠開啟但未連線 MeterConnectionService" );
                    AlertDialogUtils.showOK(mContext, mActivity.getResources().getString(R.string.String_Alert_NoConnection), mActivity.getResources().getString(R.string.String_NoMetterConnection));
                } else {

                    //更新訂閱信箱訊息
                    int vip_mon = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "vip_mon", 0);
                    int residue_count = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "residue_count", 0);
                    int account_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "account_type", 0);

                    // The subscription prompt needs network access, vip_mon > 0, and both member
                    // type and account type 0. Its message includes the month count and the mail
                    // account.
                    if (InternetUtils.isOnLine(getContext()) &&  vip_mon > 0 && user_type == 0 && account_type == 0) {
                        final String sAccount = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "MailAccount", "").toString();

                        String aa =  mContext.getString(R.string.String_Home_AlertActCheck1) + " " + vip_mon  + " " + mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + sAccount +  "\n" + mContext.getString(R.string.String_Home_AlertActCheck3) ;

                        //購買次數>1次 取消購買月份訊息
                        if (residue_count > 1) {
                            aa =  mContext.getString(R.string.String_Home_AlertActCheck1) + " " + vip_mon  + " " + mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + sAccount +  "\n" ;
                        }




                        if ( mActivity != null ) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mActivity.getString(R.string.String_IAP_License))
                                    .setMessage(aa)
                                    .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            final String Serial_Number = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
                                            List<NameValuePair> list = new ArrayList<>(4);
                                            list.add(new BasicNameValuePair("user_id", sUserID));
                                            list.add(new BasicNameValuePair("user_email", sAccount));
                                            list.add(new BasicNameValuePair("sn", Serial_Number));
                                            list.add(new BasicNameValuePair("action", "1"));
                                            // Setting the delegate sends the binding reply to
                                            // processFinish, which handles the SNAccountCheckAES
                                            // target.
                                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, mActivity, "SNAccountCheckAES1");                     //呼叫server端API
                                            httpAsyncTask.delegate = DataFragment.this;
                                            httpAsyncTask.execute("SNAccountCheckAES");

                                        }
                                    })
                                    .setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    }

                    // Regular members are checked with no callback. For other member types, the
                    // callback shows an authorization failure. If a session is running when it
                    // fires, it sets ACCOUNT_ERROR_STOP and presses the button a second later, and
                    // uploadFile then returns early without uploading.
                    if ( user_type == 0 ) {
                        //一般會員
                        HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.SLEEP_MODE, null);
                    } else {
                        //有綁定機器
                        HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.SLEEP_MODE, new OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                String Serial_Number = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();

                                AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertFailTilt), mActivity.getResources().getString(R.string.String_Home_AlertActMis) + " " + Serial_Number);

                                if (sleepModeTestStart) {
                                    FileUtils.BLEConnectLog(getContext(),  "機器未授權 Sleep 睡眠量測關閉 ，UserID=" + sUserID);
                                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", true);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mImport.performClick();
                                        }
                                    }, 1000);
                                }
                            }
                        });
                    }

                    if (mActivity != null) {
                        mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr_gray);
                        mActivity.btn_online_dr.setEnabled(false);
                    }

                    // Reports the start of the session to the trace utility with code 0 and the
                    // user ID.
                    traceUtil = new TraceUtils(mActivity);
                    traceUtil.sendTrackerID(0, sUserID);


                    MeterConnectionService.isSavePPG = false;
                    recordedSec = 0;

                    // The start flags and a zeroed second counter go into preferences first, so
                    // onCreateView and onStart see a running session if the view is rebuilt.
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", true);
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", true);
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_COUNT", 0L);
                    time_count = 0;


                    selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE ;
                    TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;

                    // A backup left from an earlier session is renamed to an S-name built from the
                    // clock fields captured above, so spo2_backup.txt no longer exists when the
                    // new session starts.
                    File backupFile = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/" + "spo2_backup.txt");
                    if (backupFile.exists()) {
                        try {
                            //把上次未上傳的備份檔改名
                            uplaodFileName = String.format("S%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);
                            FileUtils.rename_Backupfile(mContext, uplaodFileName, "spo2_backup.txt");

                        } catch (Exception ex) {

                        }
                    }

                    // The alarm wakes the device from elapsed real time and sends com.alarm.action
                    // to AlarmManagerReceiver, starting now. Request code 0 with the same intent
                    // matches the same PendingIntent on each start, so a new start replaces the
                    // earlier alarm.
                    Intent alarmIntetn = new Intent(mContext, AlarmManagerReceiver.class);
                    alarmIntetn.setAction("com.alarm.action");
                    //準備 PendingIntent
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, alarmIntetn, 0);

                    //從開機到現在的毫秒數（包括手機睡眠的時間）
                    long firstime = SystemClock.elapsedRealtime();
                    //amM為 AlarmManager
                    AlarmManager amM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                    //開始設定 alarm 時間
                    //第三個參數設定多久要執行 sender，如此例子每10秒執行一次
                    amM.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10000, sender);

                    sleepModeTestStart = true;
                    mSpo2Chart.setVisibility(View.GONE);
                    edit_sleep.setVisibility(View.VISIBLE);

                    // startTimer begins the per-second count that opens and closes the PPG capture
                    // window.
                    startTimer();

                    // Gives the service an empty sample list, a zero counter and the start date.
                    // onCreateView's stale-session check measures from this date.
                    MeterConnectionService.sleepModeTestAry = new ArrayList<>();
                    MeterConnectionService.sleepModeTestStart = true;
                    MeterConnectionService.sleepModeTestCount = 0;
                    MeterConnectionService.sleepStartDt = new Date();

                    Date mStartdate = new Date();

                    // Stores the start time and clears the disconnect time. Zeroing the alarm
                    // counters means an earlier alarm does not carry into this session.
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "SLEEP_MODE_TEST_START_TIME", mStartdate.getTime());
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "SLEEP_START_DISCONNECT_TIME", 0L);
                    MeterConnectionService.trigger_count = 0;
                    MeterConnectionService.alarm_count = 0;
                    MeterConnectionService.isAlarmStart = false;
                    TDLinkConst.remote_lastUpDt = new Date();

                    FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠量測開始 MeterConnectionService，UserID=" + sUserID + " 開啟時間：" + DateUtils.converDateString(mStartdate) + " alarm_count：" + MeterConnectionService.alarm_count );

                    Intent i = new Intent(mActivity, MeterConnectionService.class);
                    i.putExtra("SendStartCMD", true );
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        mActivity.startForegroundService(i);
                    } else {
                        mActivity.startService(i);
                    }

                    //按鈕設定3秒內disable
                    mImport.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mImport.setEnabled(true);
                        }
                    }, 3000);


                    //更新光譜圖
                    mSpo2Chart.removeAllViews();
                    // The chart is rebuilt in SLEEP_MODE and left hidden, since the note editor
                    // replaces it during the session.
                    chart_view = new Spo2LineChart(mActivity, selectMode);
                    mSpo2Chart.addView(chart_view);
                    mImport.setSelected(true);
                    circle_layout.setBackgroundResource(R.drawable.circle_icon_light);

                    txt_timer.setVisibility(View.VISIBLE);


                    //Three Hour message
                    int showHelpType = (int)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "Sleep_Show3HourHelp_Type", 0);
                    ArrayList<Map<String, Object>> sleepList = FileUtils.getSleepList(getActivity());
                    // The free-limit notice appears once, for regular members with no saved sleep
                    // list, and sets the same Sleep_Show3HourHelp_Type flag used by the help
                    // dialog.
                    if ( (showHelpType == 0) && (user_type == 0) && (sleepList.size() == 0) ) {
                        AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertFreeLimit), mActivity.getResources().getString(R.string.String_Home_FreeLimit));
                        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Sleep_Show3HourHelp_Type", 1);
                    }

                    // On API 23 and later, if the app is not exempt from battery optimization, the
                    // system exemption screen is opened when one can handle the intent; otherwise
                    // the missing support is only logged.
                    if (android.os.Build.VERSION.SDK_INT >= 23 ) {

                        try {
                            //電池放電最佳化
                            Intent intent = new Intent();
                            String packageName = getContext().getPackageName();
                            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                if ( intent.resolveActivity(getContext().getPackageManager()) != null ) {
                                    FileUtils.BLEConnectLog(getContext(),  "開啟加入忽略電池最佳化訊息" );
                                    startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE);
                                } else {
                                    FileUtils.BLEConnectLog(getContext(),  "未支援忽略電池最佳化" );
                                }
                            }
                        } catch (Exception e) {
                            FileUtils.BLEConnectLog(getContext(),  "Exception 未支援忽略電池最佳化" );
                        }

                    }
                }
            }
        }
    };


    /**
     * Counts connected recording seconds once a second. At exactly 120 s it starts PPG capture
     * with a fresh wavePPGAry; at 240 s or later it saves the wave to the PPG backup and stops
     * itself. This gives about a 120-second window, and seconds without a connection are not
     * counted.
     */
    private void startTimer() {
        // stopTimer first cancels any earlier timer and zeroes time_count, so repeated starts
        // never leave two tasks counting.
        stopTimer();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (MeterConnectionService.mMeterConnectGatt != null && sleepModeTestStart ) {
                            recordedSec++;

                            // The isSavePPG check means the window opens only once. For example,
                            // at tick 120 it opens, ticks 121 to 239 keep filling the wave, and
                            // tick 240 saves it.
                            if ( recordedSec == 120 && MeterConnectionService.isSavePPG == false ) {
                                MeterConnectionService.isSavePPG = true;

                                MeterConnectionService.wavePPGAry = new ArrayList<>();
                            }
                            if (recordedSec >= 240 && MeterConnectionService.isSavePPG == true ) {
                                MeterConnectionService.isSavePPG = false;
                                //存檔

                                FileUtils.savePPG_Backup(mActivity, MeterConnectionService.wavePPGAry);

                                // Cancelling the Timer from inside its own task is allowed; the
                                // current run finishes and no further runs are scheduled.
                                stopTimer();
                            }
                        }
                        Log.i(TAG, "sleep(1000)...");

                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            };
        }
        if (mTimer != null && mTimerTask != null)
            mTimer.schedule(mTimerTask, delay, period);
    }

    /**
     * Cancels and nulls both the Timer and the task so startTimer can create new ones, and also
     * zeroes the displayed-second counter.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        time_count = 0;
    }

    /**
     * Ends the session flags and wave buffers, then writes the sleep file, either by renaming the
     * backup (autoUpload) or from the in-memory samples. It then uploads the file with the user's
     * details and uploads any typed note as an N-prefixed file. It returns early when
     * ACCOUNT_ERROR_STOP is set or when no record time is stored.
     */
    private void uploadFile(Boolean autoUpload) {

        mImport.setSelected(false);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
        sleepModeTestStart = false;
        MeterConnectionService.isSavePPG = false;
        //all wave buffer reset
        MeterConnectionService.waveReset();


        // ACCOUNT_ERROR_STOP is read once and cleared, so a stop forced by a failed account check
        // skips the upload without blocking later ones.
        boolean account_error_stop = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false);
        if ( account_error_stop ) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false);
            return ;
        }


        try {
            long recode_time = (Long) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "START_Record_TIME", 0L);
            // With no stored record time nothing was recorded, so the session is closed without
            // writing or uploading anything.
            if ( recode_time < 1000 ) {
                //取消儲存
                FileUtils.BLEConnectLog(getContext(),  "Sleep 準備上傳，recode_time=" + recode_time + " sleepModeTestStart=" + sleepModeTestStart);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START", false);
                sleepModeTestStart = false;
                return;

            } else {
                File spo2Dir = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");

                Calendar mCal = Calendar.getInstance();
                Date date = new Date(recode_time);
                mCal.setTime(date);
                mYear = mCal.get(Calendar.YEAR);
                mMonth = mCal.get(Calendar.MONTH) + 1;
                mDay = mCal.get(Calendar.DAY_OF_MONTH);
                mHour = mCal.get(Calendar.HOUR_OF_DAY);
                mMin = mCal.get(Calendar.MINUTE);
                mSec = mCal.get(Calendar.SECOND);
                // The name comes from the recording's start time at minute precision.
                // chkUpFileName may then change it, so the adjusted name is what gets used
                // everywhere after this.
                uplaodFileName = String.format("S%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);

                if (TDLinkConst.upTempFileArray == null) {
                    TDLinkConst.upTempFileArray = new ArrayList<String>();
                }
                //修改檔名
                uplaodFileName = UploadUtil.chkUpFileName(mContext, uplaodFileName);
                Log.e("準備上傳 uplaodFileName", uplaodFileName);

                Date d1 = new Date(recode_time);
                Date d2 = new Date();
                long diff = d2.getTime() - d1.getTime();
                // diffHours is whole hours and mins is total minutes, not the remainder. For
                // example, 9,000,000 ms gives 2 hours and 150 minutes.
                int diffHours = (int) (diff / (60 * 60 * 1000));
                int mins = (int) (diff / (60 * 1000));

                FileUtils.BLEConnectLog(getContext(),  "Sleep 準備上傳 uplaodFileName=" + uplaodFileName + " 已開啟" + diffHours + "小時" + mins + "分" );

                // The name is added to both shared lists before the file is written, so they hold
                // it even if writing fails.
                TDLinkConst.upTempFileArray.add(uplaodFileName);
                TDLinkConst.recordFileArray.add(uplaodFileName);



                // Zeroing the start and record times keeps a later onCreateView or uploadFile from
                // treating this session as still holding data.
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SLEEP_MODE_TEST_START_TIME", 0L);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "START_Record_TIME", 0L);

                FileWriter filewriter = null;
                BufferedWriter bufferedwriter = null;
                if ( autoUpload ) {
                    //上次未正常離開
                    FileUtils.rename_Backupfile(mContext, uplaodFileName, "spo2_backup.txt");

                } else {

                    if (MeterConnectionService.sleepModeTestAry != null) {
                        filewriter = new FileWriter(spo2Dir.getPath() + "/" + uplaodFileName);
                        bufferedwriter = new BufferedWriter(filewriter);
                        int i;
                        // Writes one line per sample with twelve comma-separated integers: the
                        // sample index, gain, gain mode, SpO2, HR, PI, RR flag, two RR values,
                        // confidence, weighted HR, and the time packed as HHMMSS. For example,
                        // 23:05:07 becomes 230507.
                        for (i = 0; i < MeterConnectionService.sleepModeTestAry.size(); i++) {
                            SpO2DebugVO vo = MeterConnectionService.sleepModeTestAry.get(i);
                            Calendar lgcAry = Calendar.getInstance();
                            lgcAry.setTime(new Date(vo.getTime()));

                            int lgcIdx = i;   //lgc
                            int acgain = vo.getAcgain();   //acgain
                            int gain_adjust_mode = vo.getGain_adjust_mode();
                            int spo2 = vo.getSpo2(); //spo2
                            int hr = vo.getHr();
                            int pi = vo.getPi();
                            int isrr = vo.getIsrr();
                            int rr1 = vo.getRr1();
                            int rr2 = vo.getRr2();
                            int confidence = vo.getConfidence();
                            int weighthr = vo.getWeighthr();

                            mHour = lgcAry.get(Calendar.HOUR_OF_DAY);
                            mMin = lgcAry.get(Calendar.MINUTE);
                            mSec = lgcAry.get(Calendar.SECOND);
                            int curSec = mHour * 10000 + mMin * 100 + mSec;

                            // Samples flagged as RR have their gain and gain-mode fields written
                            // as 0.
                            if (vo.getIsrr() == 1) {
                                acgain = 0;
                                gain_adjust_mode = 0;
                            }
                            bufferedwriter.write(String.format("%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d",
                                    lgcIdx, acgain, gain_adjust_mode, spo2, hr, pi, isrr,
                                    rr1, rr2, confidence, weighthr, curSec));
                            bufferedwriter.write("\r\n");


                        }

                    }
                }
                if (bufferedwriter != null) bufferedwriter.close();
                if (filewriter != null) filewriter.close();
            }
        } catch (IOException e) {
            Log.e("MYAPP", Log.getStackTraceString(e));
            FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳，IOException" );
        }

        try {

            // Recreates the folder if it is missing. If the sleep file was never written,
            // byteArray comes back null and the request is sent without a file parameter.
            File spo2Dir = new File(mActivity.getExternalFilesDir(null).getPath() + "/Spo2File/");
            if (!spo2Dir.exists()) {
                spo2Dir.mkdir();
            }

            byteArray = FileUtils.readBytesFromFile(spo2Dir.getPath() + "/" + uplaodFileName);

            int member_type = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "MEMBER_TYPE", 0);
            String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
            String Serial_Number = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
            List<NameValuePair> list = new ArrayList<>(9);
            list.add(new BasicNameValuePair("user_id", sUserID));
            // The file tag is 1 for member type 1 and 3 for every other member type.
            if ( member_type == 1 ) {
                list.add(new BasicNameValuePair("file_usetag", "1"));
            } else {
                list.add(new BasicNameValuePair("file_usetag", "3"));
            }
            if ( !Serial_Number.equalsIgnoreCase("") ) {
                list.add(new BasicNameValuePair("SN", Serial_Number));
            }

            list.add(new BasicNameValuePair("file_name", uplaodFileName));
            //call UploadFileAES
            Date now = new Date();
            // The phone time is sent in GMT as yyyy-MM-dd HH:mm:ss, whatever the device's time
            // zone.
            SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            list.add(new BasicNameValuePair("user_phone_time", gmtFormat.format(now)));

            String user_name = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "user_name", "").toString();
            // An empty user_name falls back to account_name.
            if ( user_name.equalsIgnoreCase("")) {
                String account_name = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "account_name", "").toString();
                list.add(new BasicNameValuePair("user_name", account_name));
            } else {
                list.add(new BasicNameValuePair("user_name", user_name));
            }
            // The Lang parameter is added only when the language_type resource is tw.
            if (getContext().getResources().getString(R.string.language_type).equalsIgnoreCase("tw")) {
                list.add(new BasicNameValuePair("Lang", "tw"));
            }

            if (byteArray != null) {
                String filecontent = Base64.encodeToString(byteArray, Base64.DEFAULT);
                list.add(new BasicNameValuePair("file", filecontent));
            }

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, uplaodFileName, mActivity, "UploadFileAES");                     //呼叫server端API
            // With the delegate set, processFinish receives this upload's reply and continues with
            // the report and PPG upload.
            httpAsyncTask.delegate = this;
            httpAsyncTask.execute("UploadFileAES");


            if (InternetUtils.isOnLine(getContext())) {
                FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳，有網路");
            } else {
                FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳，無網路");
            }


            // The logged size is the file length divided by 1024 with integer division; for
            // example, 5000 bytes gives 4.
            int size = 0;
            File file = new File(getContext().getExternalFilesDir(null).getPath() + "/Spo2File/" + uplaodFileName);
            long sz = file.length();
            long ks = sz / 1024;
            size = Integer.parseInt(String.valueOf(ks));
            FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳，FileName=" + uplaodFileName + ",FileSize=" + size + "MB");
            // The in-memory samples are cleared once the upload is queued, so the next session
            // starts from an empty list.
            MeterConnectionService.sleepModeTestAry = new ArrayList<>();
        } catch (Exception e) {
            FileUtils.BLEConnectLog(getContext(),  "Sleep 睡眠資料上傳，UpdataException" );
            Log.e("MYAPP", Log.getStackTraceString(e));
        }

        String Sleep_NOTE = edit_sleep.getText().toString();

        // A note is uploaded only if the user typed one. Its file begins with a line of question
        // answers, followed by the note with each newline written as CRLF.
        if ( !Sleep_NOTE.equalsIgnoreCase("")) {
            try {

                String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
                File spo2Dir = new File(getContext().getExternalFilesDir(null).getPath() + "/Spo2File/");
                String note_file = "N" + uplaodFileName;
                String QAInitLine = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "QAInitLine", "").toString();
                String line;
                File exnFile = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/" + "EXN" + sUserID + ".txt");
                // If an EXN file exists for this user, the last line read replaces the QAInitLine
                // preference value.
                if ( exnFile.exists() ) {
                    // keep the last line of the file
                    BufferedReader br1 = new BufferedReader(new FileReader(exnFile));
                    while ((line = br1.readLine()) != null) {
                        QAInitLine = line;
                    }
                    br1.close();
                } else {
                    // Otherwise each question ID in sleepQAList is appended with :-1, with commas
                    // between them and none after the last. For example, IDs q1 and q2 give
                    // q1:-1,q2:-1 after the stored prefix.
                    if (TDLinkConst.sleepQAList != null) {
                        for (int i = 0; i < TDLinkConst.sleepQAList.length(); i++) {
                            try {
                                String QA_id = TDLinkConst.sleepQAList.getJSONObject(i).getString("question_id");
                                if (i < TDLinkConst.sleepQAList.length() - 1) {
                                    QAInitLine = QAInitLine + QA_id + ":-1,";
                                } else {
                                    QAInitLine = QAInitLine + QA_id + ":-1";  //最後一個不用加逗點
                                }
                            } catch (JSONException je) {

                            }
                        }
                    }
                }
                FileWriter filewriter = new FileWriter(spo2Dir.getPath() + "/" + note_file, false);
                BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
                bufferedwriter.write(QAInitLine);
                bufferedwriter.write("\r\n");
                bufferedwriter.write(edit_sleep.getText().toString().replaceAll("\\n", "\r\n"));
                bufferedwriter.close();
                filewriter.close();
                //uploadNote
                byte[] byteNoteArray = FileUtils.readBytesFromFile(spo2Dir.getPath() + "/" + note_file);
                // The note goes up with tag 2 through a task without a delegate, so its reply is
                // not passed to processFinish.
                if ( !sUserID.equalsIgnoreCase("") ) {
                    List<NameValuePair> list = new ArrayList<>(3);
                    list.add(new BasicNameValuePair("user_id", sUserID));
                    list.add(new BasicNameValuePair("file_usetag", "2"));
                    list.add(new BasicNameValuePair("file_name", note_file));
                    if (byteNoteArray != null) {
                        String filecontent2 = Base64.encodeToString(byteNoteArray, Base64.DEFAULT);
                        list.add(new BasicNameValuePair("file", filecontent2));
                    }
                    HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, note_file, getContext(), "UploadFile2");                     //呼叫server端API
                    httpAsyncTask.execute("UploadFileAES");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }


    }


    /**
     * As a static nested class it holds no fragment reference. It reacts only to UPDATE_TEXTVIEW,
     * by calling the static updateTextView, and ignores other message codes.
     */
    private static class HRV_Handler extends Handler {
        private Context context;

        public HRV_Handler(Context context) {
            this.context = context;
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TEXTVIEW:
                    updateTextView();
                    break;

            }
        }
    }



    /**
     * Builds the help dialog. Icons are sized to the step text's line height and replace the
     * single & placeholder in steps 2, 4 and 5. If a string has no &, indexOf returns -1 and
     * setSpan throws; the catch then leaves the already shown dialog partly filled.
     */
    private void ShowHelpDialog() {
        try {
            final Dialog dialog = new Dialog(getContext(), R.style.MyDialog);
            dialog.setContentView(R.layout.desc_dialog);
            dialog.show();

            TextView tv_Title = dialog.findViewById(R.id.tv_HelpTitle);
            TextView tv_Step1 = dialog.findViewById(R.id.tv_HelpStep1);
            TextView tv_Step2 = dialog.findViewById(R.id.tv_HelpStep2);
            TextView tv_Step3 = dialog.findViewById(R.id.tv_HelpStep3);
            TextView tv_Step4 = dialog.findViewById(R.id.tv_HelpStep4);
            TextView tv_Step5 = dialog.findViewById(R.id.tv_HelpStep5);

            int textSize = tv_Step1.getLineHeight();

            Drawable imgStart = getResources().getDrawable(R.drawable.button_start);
            imgStart.setBounds(0, 0, textSize, textSize);
            Drawable imgShutdown = getResources().getDrawable(R.drawable.button_shutdown);
            imgShutdown.setBounds(0, 0, textSize, textSize);
            Drawable imgActivePanel = getResources().getDrawable(R.drawable.btn_setting);
            imgActivePanel.setBounds(0, 0, textSize, textSize);

            // Replace the '&' placeholders with image icons
            ImageSpan imgSpan_Start = new ImageSpan(imgStart);
            ImageSpan imgSpan_Shutdown = new ImageSpan(imgShutdown);
            ImageSpan imgSpan_ActivePanel = new ImageSpan(imgActivePanel);

            //啟始STEP2
            String strStep2 = getResources().getString(R.string.String_Home_HelpStep2);
            SpannableString spannableStr2 = new SpannableString(getResources().getString(R.string.String_Home_HelpStep2));
            spannableStr2.setSpan(imgSpan_Start, strStep2.indexOf("&"), strStep2.indexOf("&") + 1, 0);

            //停止STEP4
            String strStep4 = getResources().getString(R.string.String_Home_HelpStep4);
            SpannableString spannableStr4 = new SpannableString(getResources().getString(R.string.String_Home_HelpStep4));
            spannableStr4.setSpan(imgSpan_Shutdown, strStep4.indexOf("&"), strStep4.indexOf("&") + 1, 0);

            //選單STEP5
            String strStep5 = getResources().getString(R.string.String_Home_HelpStep5);
            SpannableString spannableStr5 = new SpannableString(getResources().getString(R.string.String_Home_HelpStep5));
            spannableStr5.setSpan(imgSpan_ActivePanel, strStep5.indexOf("&"), strStep5.indexOf("&") + 1, 0);

            tv_Title.setText(getResources().getString(R.string.String_Home_HelpTitle));
            tv_Step1.setText(getResources().getString(R.string.String_Home_HelpStep1));

            // Setting the plain string and then the spannable leaves the spannable with its icon
            // as the text shown.
            tv_Step2.setText(getResources().getString(R.string.String_Home_HelpStep2));
            tv_Step2.setText(spannableStr2);

            tv_Step3.setText(getResources().getString(R.string.String_Home_HelpStep3));

            tv_Step4.setText(getResources().getString(R.string.String_Home_HelpStep4));
            tv_Step4.setText(spannableStr4);

            tv_Step5.setText(getResources().getString(R.string.String_Home_HelpStep5));
            tv_Step5.setText(spannableStr5);

            Button backButton = dialog.findViewById(R.id.btn_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            Button faqButton = dialog.findViewById(R.id.btn_faq);
            faqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //new FAQ
                    SettingFAQFragment faqDialog = SettingFAQFragment.newInstance();
                    // The FAQ opens as a child dialog over the help dialog, reusing the
                    // FRAGMENT_SETTING_METER tag.
                    faqDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            });
        } catch (Exception e) {

        }
    }



    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * The completion listener is tied to the activity, so it is dropped when the activity stops. A
     * failed fetch only logs. Only a device whose locale country is TW stores the token and sends
     * it to the server.
     */
    public void getFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(mActivity, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            return;

                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        if ( locale != null && locale.getCountry().equalsIgnoreCase("TW")) {
                            Log.e(TAG, "push_token From FCM received");
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "push_token", token);
                            updateProfile(token);
                        }
                    }
                });
    }
    /**
     * Sends the push token together with the country, language, OS version, app version and phone
     * model to UpdateUserProfileAES. Nothing is sent when no user ID is stored, and the country
     * and language are empty strings when no locale was read.
     */
    private void updateProfile(String push_token) {

        String sUserID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();

        //call createprofile
        if (!sUserID.equalsIgnoreCase("") ) {
            List<NameValuePair> list = new ArrayList<>(8);

            String country="";
            String language="";

            if ( locale != null ) {
                country = locale.getCountry();
                language = locale.getLanguage();
            }
            String android_version = DevicesInfo.getInstance(mActivity).getSystemVersion();
            String app_version = DevicesInfo.getInstance(mActivity).getVersionName();
            String phone_model = DevicesInfo.getInstance(mActivity).getDevicesName();

            list.add(new BasicNameValuePair("user_id", sUserID));
            list.add(new BasicNameValuePair("country", country));
            list.add(new BasicNameValuePair("lang", language));
            list.add(new BasicNameValuePair("app_os", "Andorid "+ android_version));
            list.add(new BasicNameValuePair("app_type", "iFORA O2"));
            list.add(new BasicNameValuePair("app_version", app_version));
            list.add(new BasicNameValuePair("phone_model", phone_model));
            list.add(new BasicNameValuePair("push_token", push_token));
            Log.i(TAG, "push_token upload to Server");
            //UpdatetoSever
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(list, mActivity, "UpdateUserProfileAES");                     //呼叫server端API
            httpAsyncTask.execute("UpdateUserProfileAES");
        }
    }


}
