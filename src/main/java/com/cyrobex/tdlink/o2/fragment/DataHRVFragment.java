/*
 * Runs a timed heart-rate-variability measurement against the meter connection service and uploads
 * the result. The start/stop button flips MODE_START, sets the service's static flags and starts a
 * one-second Timer that counts time_count down and posts messages to HRV_Handler on the main
 * thread. When the countdown reaches zero, uploadFile checks that at least 100 RR intervals
 * arrived, exportData writes an H file named from the stored start time, and uploadHrv posts it
 * Base64-encoded through HttpAsyncTask, whose reply comes back in processFinish. Meanwhile a
 * broadcast receiver shows live HR and PI and stores one oximetry record when the service asks for
 * it. Much of the state is static and shared with the service or across instances, including
 * MODE_START, time_count, recordedSec, HRVtime and uplaodFileName.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.MeterPreferenceDialog;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.MedicalRecordUtils;
import com.cyrobex.tdlink.o2.util.ServiceUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.view.CircularProgressBar;
import com.cyrobex.tdlink.o2.view.Spo2LineChart;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * HttpAsyncTask instances whose delegate is set to this fragment report their results through
 * processFinish, which tells the license check apart from the HRV upload by its tag.
 */
public class DataHRVFragment extends BaseFragment implements AsyncResponse{
    public static final String TAG = "DataHRVFragment";
    /**
     * Assigned in onAttach and read by the listeners and static helpers; being static, it holds
     * the context of whichever instance attached last.
     */
    public static Context mContext;
    /**
     * Cast in onAttach, so attaching to a host that is not MainActivity throws ClassCastException
     * before anything else runs.
     */
    private static MainActivity mActivity;
    /**
     * Self reference set in onCreate, used where code reaches instance methods through a stored
     * reference: the receiver's postOnReceive call and exportData's uploadHrv call.
     */
    public DataHRVFragment mFragment;

    /**
     * The receiver registers for both actions, but onReceive drops INTENT_GETRR, so only
     * INTENT_MEASURING reaches postOnReceive.
     */
    public static final String INTENT_MEASURING = "com.taidoc.tdlink.po.MEASURING";
    public static final String INTENT_GETRR = "com.taidoc.tdlink.po.getRR";
    /**
     * Extra keys read in postOnReceive; each value arrives as a String, and the SpO2 value "--"
     * means no reading.
     */
    public static final String MEASUREMENT_HR = "MEASUREMENT_HR";
    public static final String MEASUREMENT_SPO2 = "MEASUREMENT_SPO2";
    public static final String MEASUREMENT_PI = "MEASUREMENT_PI";
    public static final String MEASUREMENT_SLEEP_TIME = "MEASUREMENT_SLEEP_TIME";
    /**
     * Message codes for HRV_Handler. SAVE_HRV (0) is also passed as exportData's action for an
     * intermediate instant export, where 1 means the final export, so that 1 is unrelated to
     * UPDATE_TEXTVIEW.
     */
    private static final int UPDATE_TEXTVIEW = 1;
    private static final int UPLOAD_HRV = 2;
    private static final int SAVE_BHRV = 3;
    private static final int SAVE_HRV = 0;
    private static final int RESTART_BLE = 5;

    /**
     * Report image name chosen from the clicked view's tag in mWarningOnClickListener; it is reset
     * to empty before each choice.
     */
    private static String strreport="";
    private static RelativeLayout circle_bg_layout;
    private SQLiteDatabase mDb;
    private Spo2LineChart chart_view;
    private RelativeLayout mSpo2Chart;
    /**
     * Static because the static displayCircle writes to it; findViews assigns it each time a view
     * is created.
     */
    public static CircularProgressBar img_percent;

    private DbHelper mDbHelper;
    private MedicalRecordDao mMedicalRecordDao;
    private BroadcastReceiver mMeasurementReceiver;
    private ConstraintLayout circle_layout;
    private ImageButton btnLicnse, mImport;
    private Button btn_min3, btn_min5;

    /**
     * Bytes of the exported file, read in exportData and again in uploadHrv; null when the read
     * finds nothing, in which case the upload carries no "file" field.
     */
    private static byte[] byteArray;
    /**
     * Name of the file from the most recent export. uploadHrv, showHRVResult and processFinish all
     * read it, so when a reply arrives it refers to whichever export ran last.
     */
    private static String uplaodFileName = "";
    private static List<String> hrvList;
    /**
     * Seconds counted since start, incremented once per tick; it drives the progress percentage
     * and the PPG capture points at 20 and 320 seconds, and a start or a stop tap resets it to 0.
     */
    private static int recordedSec;

    /**
     * A Timer cannot be scheduled again after cancel, so each stop path nulls both the timer and
     * the task and the next start builds new ones.
     */
    private Timer mTimer=null;
    private Timer mChartTimer=null;
    private TimerTask mTimerTask=null;
    /**
     * With delay and period both 1000 ms, each timer's first run comes one second after scheduling
     * and later runs follow about every second.
     */
    private static int period = 1000;
    private TimerTask mChartTimerTask=null;
    private static int delay = 1000;


    /**
     * True while a measurement runs. It is static, so it outlives a recreated view, which lets
     * onCreateView notice a measurement still in progress.
     */
    private static boolean MODE_START;
    /**
     * Static so the static updateTextView can reach them; postOnReceive and uploadFile also write
     * txt_timer.
     */
    public static TextView mHRValue, mPIValue, txt_timer;
    private static ConstraintLayout viewWarningMessage;
    private static WebView webWarningDisplay;

    private Boolean saveRecordFlag = true;

    private int disconnectCount = 0;
    BluetoothAdapter mAdapter;
    private AndroidBluetoothConnection mMeterConnection ;

    private FAEventUtils mFAEvent;

    /* 計時方法 */
    private HRV_Handler mHandler;
    /*計算HRV的時間(MIN*60+30)*/
    private static int HRVtime;
    /*倒數計時(每1秒減1)*/
    private static int time_count;

    /*自律神經參數*/
    private static double sdnn;
    private static double meanhr;
    private static double lf;
    private static double hf;
    private static double lfhf;

    /*  合併SN*/
    private LicenseFragmentNew LicenseFm;

    private MeterPreferenceDialog meterDialog;
    /**
     * True between onStart and onStop.
     */
    public boolean sOnStart;

    /**
     * Either 3 or 5, set by the two duration buttons; it is read only when a normal (non-instant)
     * measurement starts.
     */
    private int selHRVMin = 3;
    private MediaPlayer mPlayer;

    /*断电续测*/
    private int instantHRV, instantHRV_windowsize;
    /**
     * Holds at most one name, the H file of the running instant measurement: the first export adds
     * it, intermediate exports reuse it and the final export replaces the list with an empty one.
     */
    private List<String> instantHRVfile = new ArrayList<>();

    //  年月日時分秒
    private int mYear;
    /**
     * Filled in exportData from the stored start time; the month is stored 1-based because
     * Calendar.MONTH counts from zero.
     */
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;

    /**
     * Kept in step with TDLinkConst.selectMode: every path that starts, stops or finishes a
     * measurement sets both.
     */
    private TDLinkEnum.MeasurementMode selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

    public List<SpO2DebugVO> hrvDataAry;
    /**
     * Ticks since the last intermediate export in instant mode; zeroed on each such export and
     * when a resume request arrives.
     */
    private int hrvSec;
    private double bhrvHR;

    public static DataHRVFragment newInstance() {
        return new DataHRVFragment();
    }


    /**
     * MainActivity and the context are stored before onCreate, which setInstance relies on when it
     * opens the database with mActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mContext=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mActivity is already set when the database helper is opened.
        setInstance();
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fm_hrv, container, false);
        // Views must be found before setListeners attaches handlers to them and before the code
        // below touches the buttons and the chart container.
        findViews(view);
        setListeners();
        String u_id =SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();

        // The paired-meter check runs only for a logged-in user, meaning a non-empty USER_ID.
        if (!u_id.equalsIgnoreCase("")) {
            int meterCount = 0;
            // meterCount becomes the highest filled slot index plus one, not the number of filled
            // slots: if only slot 4 holds an address it is 5. It stays 0 only when none of slots 0
            // to 9 holds an address.
            for(int i=0; i<10; i++){
                String key = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
                if(SharePreferencesUtils.checkSharedPreferencesKey(mActivity, key)
                        && !TextUtils.isEmpty(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, key, "").toString())) {
                    meterCount = i+1;
                }
            }

            // Setting BLE_ShowHelp_Type to 1 means the meter setup dialog appears at most once
            // while that static value stays 1.
            if (PreferenceKey.BLE_ShowHelp_Type == 0 && meterCount == 0) {
                PreferenceKey.BLE_ShowHelp_Type = 1;
                meterDialog = MeterPreferenceDialog.newInstance(mActivity);
                meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        }

        //App 強制開啟藍牙
        if (!BLEValueUtils.turnOnBluetooth()) {
            // A failure to turn Bluetooth on is only logged; the page carries on loading.
            FileUtils.BLEConnectLog(getContext(), "HRV Page 強制打開 Bluetooth 失敗");
        }

        // A hrv_member_type of 0 shows the lock icon, matching the start path, where type 0 never
        // starts a measurement.
        if(((Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "hrv_member_type", 0)) == 0) {
            mImport.setBackgroundResource(R.drawable.lock_icon);
        } else {
            mImport.setBackgroundResource(R.drawable.button_import);
        }

        // The 3-minute button starts selected to match the default selHRVMin of 3.
        btn_min3.setSelected(true);
        SpannableString SPminutes_3 = new SpannableString("3\n"+ getContext().getString(R.string.String_Home_Min));
        // The span covers index 0 to 1, the digit only, and draws it at 36 dp (the true flag means
        // dip units) above the smaller "min" label on the next line.
        SPminutes_3.setSpan(new AbsoluteSizeSpan(36, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString SPminutes_5 = new SpannableString("5\n"+ getContext().getString(R.string.String_Home_Min));
        SPminutes_5.setSpan(new AbsoluteSizeSpan(36, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn_min3.setText(SPminutes_3);
        btn_min5.setText(SPminutes_5);

        // 顯示上方Menu toolButton
        mActivity.maintop_layout.setVisibility(View.VISIBLE);

        mAdapter = BluetoothUtil.getBluetoothAdapter();
        /*HRV時間*/
        HRVtime = 210;

        // HRVtime was just set to 210 (3 × 60 + 30), the default length, which a resume request
        // below may replace.
        selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

        mFAEvent = new FAEventUtils(getContext());

        //  HRV Handler
        mHandler = new HRV_Handler(mActivity, mFragment);

        //  波型
        chart_view = new Spo2LineChart(mActivity, selectMode);
        // The chart is added in debug mode; starting a measurement replaces it with an HRV-mode
        // chart.
        mSpo2Chart.addView(chart_view);

        //  檢查自律Service
        FileUtils.BLEConnectLog(getContext(), "自律頁面顯示 MeterConnectionService");
        // The service is started when it is not found running, so the page has a meter connection
        // to show.
        if(!ServiceUtils.isServiceFound(getActivity(), MeterConnectionService.class)) {
            FileUtils.BLEConnectLog(getActivity(), "自律頁面顯示 MeterConnectionService 不存在重啟");
            Intent meterServiceIntent = new Intent(mActivity, MeterConnectionService.class);
            // From Android O on, a service started while the app may be in the background must be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mActivity.startForegroundService(meterServiceIntent);
            } else {
                mActivity.startService(meterServiceIntent);
            }
        } else {
            FileUtils.BLEConnectLog(getActivity(), "自律頁面顯示 MeterConnectionService 已存在");
        }

        //  時鐘圖示設定
        img_percent.setProgressColor(mActivity.getResources().getColor(R.color.white));
        // The ring width is 6 dp turned into pixels by dp2px.
        img_percent.setProgressWidth(dp2px(6));
        img_percent.showProgressText(false);

        //  斷電續連
        instantHRV = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Instant_HRV", 0);
        // getInt returns 0 for a missing key, so without "action" the else branch runs, and
        // "window_size" and "time" default to 0.
        Bundle args = getArguments();
        if (args != null) {
            int action = args.getInt("action");
            instantHRV_windowsize = args.getInt("window_size");
            int timeCount = args.getInt("time");
            // A resume request (action 1) in instant mode takes its length from the "time"
            // argument, clears the file list and the segment counter, then taps the start/stop
            // button.
            if (action == 1) {
                if (instantHRV == 1) {
                    HRVtime = timeCount;
                    instantHRVfile = new ArrayList<>();
                    hrvSec = 0;
                    // The tap is delayed one second, after the view has been returned; it starts a
                    // measurement only if MODE_START is still false at that moment.
                    new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {mImport.performClick();}
                        }, 1000);
                }
            } else {
                // MODE_START is true here, so the delayed tap takes the stop branch of the
                // start/stop listener and ends the measurement still marked as running.
                if (MODE_START && instantHRV == 1) {  //中間回來, 斷電不重啟 && 斷電續連 ON
                    new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {mImport.performClick();}
                        }, 1000);
                }
            }
        }
        return view;
    }

     private int dp2px(int dp) {
         // Rounds to the nearest pixel: at density 2.75, 6 dp gives 16.5 + 0.5 = 17.0, so 17 px.
         return (int) (getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
     }

    private void setListeners() {
        btnLicnse.setOnClickListener(mLicnseOnClickListener);
        mImport.setOnClickListener(mImportOnClickListener);
        btn_min3.setOnClickListener(min3ClickListener);
        btn_min5.setOnClickListener(min5ClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        sOnStart = true;

        // The chart timer repaints the waveform about once a second while a GATT connection
        // exists; it runs from onStart to onStop.
        if(this.mChartTimer==null){
            this.mChartTimer = new Timer();
        }
        if(this.mChartTimerTask==null) {
            this.mChartTimerTask=new TimerTask() {
                @Override
                public void run() {
                    // Catching every exception keeps one failed tick from ending the timer's
                    // thread, which an uncaught exception in a TimerTask would do.
                    try {
                        if (MeterConnectionService.mMeterConnectGatt != null) {
                            disconnectCount=0;
                            if(mActivity != null){
                                // invalidate is posted to the UI thread because the TimerTask runs
                                // on the Timer's own thread.
                                mActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        chart_view.invalidate();
                                    }
                                });
                            }
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            };
        }
        // Both are recreated above whenever onStop has nulled them, so each onStart schedules a
        // new task.
        if(this.mChartTimer!=null && this.mChartTimerTask!=null) {
            this.mChartTimer.schedule(mChartTimerTask, delay, period);
        }

        // Registered here and unregistered in onStop, so live values update only while the
        // fragment is started.
        registerMeasurementReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        sOnStart = false;

        // Both are nulled so the next onStart builds new ones, since a cancelled Timer cannot take
        // new tasks.
        if(this.mChartTimer!=null){
            this.mChartTimer.cancel();
            this.mChartTimer = null;
        }
        if(this.mChartTimerTask!=null){
            this.mChartTimerTask.cancel();
            this.mChartTimerTask = null;
        }

        unregisterMeasurementReceiver(mActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The measurement timer ends with the page, so it posts no upload to a page that is gone.
        stopTimer();
    }

    private void registerMeasurementReceiver() {
        mMeasurementReceiver = new MeasurementReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_MEASURING);
        filter.addAction(INTENT_GETRR);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(mActivity, mMeasurementReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterMeasurementReceiver(Context context) {
        // The null check and the reset make a second call do nothing instead of failing on an
        // unregistered receiver.
        if (mMeasurementReceiver != null) {
            context.unregisterReceiver(mMeasurementReceiver);
            mMeasurementReceiver = null;
        }
    }


    private void findViews(View view){
        btnLicnse = (ImageButton) view.findViewById(R.id.ib_licnse);
        mImport = (ImageButton) view.findViewById(R.id.ib_import);
        btn_min3 = (Button) view.findViewById(R.id.btn_min3);
        btn_min5 = (Button) view.findViewById(R.id.btn_min5);

        mHRValue = (TextView) view.findViewById(R.id.tv_hr); //int
        mPIValue = (TextView) view.findViewById(R.id.tv_pi); //double
        txt_timer = (TextView) view.findViewById(R.id.txt_timer);
        mSpo2Chart = view.findViewById(R.id.spo2Chart);

        circle_layout=view.findViewById(R.id.circle_layout);


        circle_bg_layout=view.findViewById(R.id.circle_bg_layout);


        img_percent=view.findViewById(R.id.img_percent);

        ImageView img_bg = view.findViewById(R.id.img_hrv_bg);

        // 維持使用 Universal
        if (Build.VERSION.SDK_INT <= 28) {
            // Up to API 28 the background is loaded through Universal Image Loader with a 50 MiB
            // disk cache; newer versions set the resource directly.
            final ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
            config.threadPriority(Thread.NORM_PRIORITY - 2);
            config.denyCacheImageMultipleSizesInMemory();
            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            config.writeDebugLogs();

            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config.build());

            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.mipmap.hrv_bg)    //空的 URI 時拿來顯示的圖片
                    .showImageOnFail(R.mipmap.hrv_bg)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();

            ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.hrv_bg, img_bg, options);
        } else {
            img_bg.setImageResource(R.mipmap.hrv_bg) ;
        }
    }

    private void setInstance() {
        Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        // The database handle opened here backs the DAO that postOnReceive uses to store oximetry
        // records.
        mDb = mDbHelper.openDb();
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }


    /* Webservice Button */
    View.OnClickListener mLicnseOnClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userid =SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID","").toString();
            if(userid.equalsIgnoreCase("")){
                RegisterWebFragment fm = RegisterWebFragment.newInstance(); //如果前面沒有登入 會進入WebView
                if (fm != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_content, fm, "RegisterWebFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    mActivity.maintop_layout.setVisibility(View.INVISIBLE);

                }
            }else{
                LicenseFm  = LicenseFragmentNew.newInstance();  // 如果已經登入 會秀License的頁面
                LicenseFm.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        }
    };

    /**
     * The duration buttons only record the choice and toggle their selected state; the start tap
     * turns selHRVMin into HRVtime.
     */
    View.OnClickListener min3ClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            selHRVMin = 3;
            btn_min3.setSelected(true);
            btn_min5.setSelected(false);
        }
    };

    View.OnClickListener min5ClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            selHRVMin = 5;
            btn_min3.setSelected(false);
            btn_min5.setSelected(true);
        }
    };

    View.OnClickListener mWarningOnClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewWarningMessage.setVisibility(View.VISIBLE);
            String language="_en.png";
            if(mContext.getString(R.string.language_type).equalsIgnoreCase("tw"))
                language="_tw.png";
            strreport="";
            // The view's tag must be an Integer: tags 1 to 5 pick the low reports and 6 to 10 the
            // high ones, and any other value leaves strreport empty.
            switch ((int) v.getTag()) {
                case 1:  //hrv  sdnn l
                    strreport="hrv_sdnn_l";
                    break;
                case 2:  //hrv  lf l
                    strreport="hrv_lf_l";
                    break;
                case 3:  //hrv  hf l
                    strreport="hrv_hf_l";
                    break;
                case 4:  //hrv lf/hf l
                    strreport="hrv_lfhf_l";
                    break;
                case 5:  //hrv  hr l
                    strreport="hrv_hr_l";
                    break;
                case 6:  //hrv   sdnn h
                    strreport="hrv_sdnn_h";
                    break;
                case 7:  //hrv lf h
                    strreport="hrv_lf_h";
                    break;
                case 8:  //hrv hf h
                    strreport="hrv_hf_h";
                    break;
                case 9:  //hrv lf/hf h
                    strreport="hrv_lfhf_h";
                    break;
                case 10:  //hrv hr h
                    strreport="hrv_hr_h";
                    break;
            }

            // For tag 3 with language type "tw" the path ends in "/HEFile/hrv_hf_l_tw.png"; any
            // other language gets the "_en.png" suffix.
            String uploadUrl =mContext.getString(R.string.api_ip)+"/HEFile/"+strreport+language;
            webWarningDisplay.getSettings().setJavaScriptEnabled(true);
            webWarningDisplay.getSettings().setSupportZoom(true);
            webWarningDisplay.getSettings().setBuiltInZoomControls(true);
            webWarningDisplay.getSettings().setDisplayZoomControls(false);
            webWarningDisplay.getSettings().setUseWideViewPort(true);
            webWarningDisplay.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            webWarningDisplay.loadUrl(uploadUrl);
            webWarningDisplay.setWebViewClient(
                    new WebViewClient() {

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Below API 26 the view loads the link itself and reports it handled;
                            // from 26 on it returns false so the WebView loads it.
                            if(Build.VERSION.SDK_INT<26){
                                view.loadUrl(url);
                                return true;
                            }
                            return false;
                        }

                        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                            // Only the app's own server (api_ip) gets the credentials; any other host is refused.
                            if (host != null && host.equalsIgnoreCase(Uri.parse(mContext.getString(R.string.api_ip)).getHost())) {
                                handler.proceed("admin", "HTTP_AUTH_PASSWORD"); // Called when a HTTP authentication request is received.
                            } else {
                                handler.cancel();
                            }
                        }

                        public void onPageFinished(WebView view, String url) {

                        }

                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                        }
                    });

        }
    };

    /*  Start or Stop*/
    View.OnClickListener mImportOnClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both preferences are read on every tap, so a change to login or membership applies
            // to the next start without rebuilding the page.
            String userid =SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_ID","").toString();
            int member_type = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "hrv_member_type", 0);

            //STOP
            if (MODE_START) {
                // Stop branch: the preference flag and MODE_START are cleared first, so a
                // final-tick UPLOAD_HRV that arrives later finds MODE_START false and does
                // nothing.
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
                MODE_START = false;

                //   中斷連線
                MeterConnectionService.isSavePPG = false;
                recordedSec = 0;

                // The list is given a fresh value at each start, so after a start has run, a stop
                // tap goes through uploadFile and its export checks.
                if(MeterConnectionService.sleepModeTestAry != null) {
                    uploadFile();
                }
                MeterConnectionService.otherModeTestStart = false;
                DataHRVFragment.this.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

                FileUtils.BLEConnectLog(getContext(), "自律量測關閉 MeterConnectionService，UserID=" + userid);
                // The same SendStartCMD intent is sent on start, on stop and when the countdown
                // finishes.
                Intent meterServiceIntent = new Intent(mActivity, MeterConnectionService.class);
                meterServiceIntent.putExtra("SendStartCMD", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(meterServiceIntent);
                } else {
                    mActivity.startService(meterServiceIntent);
                }

                // The chart is swapped for a new one in debug mode, which drops the HRV waveform
                // drawn during the run.
                mSpo2Chart.removeAllViews();
                chart_view = new Spo2LineChart(mActivity, selectMode);
                mSpo2Chart.addView(chart_view);
                txt_timer.setVisibility(View.INVISIBLE);
                btn_min3.setVisibility(View.VISIBLE);
                btn_min5.setVisibility(View.VISIBLE);
                img_percent.setProgress(0);
                if(mActivity != null) {
                    mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                    mActivity.btn_online_dr.setEnabled(true);
                }
            } else {
                // Start branch: without a USER_ID the registration page replaces this one and
                // nothing starts.
                if(userid.equalsIgnoreCase("")){
                    RegisterWebFragment fm = RegisterWebFragment.newInstance();
                    if (fm != null && mActivity != null) {
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, fm, "RegisterWebFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        mActivity.maintop_layout.setVisibility(View.INVISIBLE);
                    }
                    return;
                }

                // return_code 2 triggers a profile refresh before the value is checked again
                // below.
                if ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) == 2) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("user_id", userid));
                    HttpAsyncTask asyncTask = new HttpAsyncTask(nameValuePairs, getActivity(), "UserProfileAES");
                    asyncTask.execute("UserProfileAES");
                    try {
                        // This one-second sleep blocks the UI thread; the check that follows reads
                        // the preference again after it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If the value is still 2, the email alert is shown and the measurement does not
                // start.
                if ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) == 2) {
                    AlertDialogUtils.showOK(
                            mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                } else {
                    int useto = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "vip_mon", 0);
                    int leftnum = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "residue_count", 0);
                    String accountName = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "MailAccount", "").toString();

                    String AlertMsg = mContext.getString(R.string.String_Home_AlertActCheck1) + " " + useto +" "+ mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + accountName + "\n" + mContext.getString(R.string.String_Home_AlertActCheck3);
                    // With more than one count left, the third line is dropped: residue_count 1
                    // keeps it and 2 removes it.
                    if (leftnum > 1) {
                        AlertMsg = mContext.getString(R.string.String_Home_AlertActCheck1) + " " + useto +" "+ mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + accountName + "\n";
                    }
                    // 會員類型 USER/ADVANCED
                    if(member_type == 0 ){

                        // Membership type 0 never starts a measurement: the service is prompted,
                        // then either the VIP alert (vip_mon above 0) or the license dialog
                        // appears, and the tap returns.
                        MeterConnectionService.otherModeTestStart = false;
                        DataHRVFragment.this.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

                        //   開啟連線
                        Intent meterServiceIntent = new Intent(mActivity, MeterConnectionService.class);
                        meterServiceIntent.putExtra("SendStartCMD", true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mActivity.startForegroundService(meterServiceIntent);
                        } else {
                            mActivity.startService(meterServiceIntent);
                        }


                        if(useto>0){
                            showSNVIPAlert(AlertMsg);
                            return;
                        }else{
                            LicenseFm  = LicenseFragmentNew.newInstance();
                            LicenseFm.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                        }
                        return;
                    }

                    //  確認裝置已連線
                    if(MeterConnectionService.mMeterConnectGatt == null) {
                        // Starting requires a live GATT connection; without one an alert is shown
                        // and nothing changes.
                        FileUtils.BLEConnectLog(getContext(), "自律開始但未連線 MeterConnectionService");

                        AlertDialogUtils.showOK(
                            mContext,
                            mActivity.getResources().getString(R.string.String_Alert_NoConnection),
                            mActivity.getResources().getString(R.string.String_NoMetterConnection));
                        return;
                    }

                    //檢查是否可以傳送
                    if(member_type == 0){
                        HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.HRV_MODE, null);
                    } else {

                        int accounttype = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"account_type", 0);
                        // For account type 9 the check runs alongside the measurement, which
                        // starts below without waiting for it.
                        if (accounttype == 9) { //ADV Account check
                                // On failure the callback shows an alert and, if the run is
                                // active, sets ACCOUNT_ERROR_STOP and taps stop a second later, so
                                // uploadFile clears the flag and skips the export.
                                HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.HRV_MODE, new OnCallbackListener() {
                                    @Override
                                    public void onCallback() {
                                        String serialNumber = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
                                        AlertDialogUtils.showOK(
                                            mActivity,
                                            mActivity.getResources().getString(R.string.String_Home_AlertFailTilt),
                                            mActivity.getResources().getString(R.string.String_Home_AlertActMis) + " " + serialNumber
                                        );
                                        //  錯誤 強制關閉
                                        if(MODE_START){
                                            FileUtils.BLEConnectLog(getContext(), "機器未授權 自律量測關閉，UserID=" +userid);

                                            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", true);
                                            new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        mImport.performClick();
                                                    }
                                                }, 1000);
                                        }
                                    }
                                });
                        }
                    }

                    // PPG capture is off and the second counter restarts; the timer turns capture
                    // on at second 20.
                    MeterConnectionService.isSavePPG = false;
                    recordedSec = 0;
                    /* 開始 */
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", true);
                    MODE_START = true;

                    // Instant mode keeps HRVtime as set in onCreateView (210 or the resume
                    // "time"); otherwise 5 minutes gives 5 × 60 + 30 = 330, and time_count starts
                    // from that value.
                    if (instantHRV == 1) {
                        time_count = HRVtime;
                    } else {
                        HRVtime = selHRVMin * 60 + 30;
                        time_count = HRVtime;
                    }
                    DataHRVFragment.this.selectMode = TDLinkEnum.MeasurementMode.HRV_MODE;
                    TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.HRV_MODE;

                    // Each start gives the service new collections, so the 100-interval check in
                    // uploadFile counts only this run's RR values.
                    MeterConnectionService.sleepModeTestAry = new ArrayList<>();
                    MeterConnectionService.otherModeTestStart = true;

                    MeterConnectionService.RR_IntervalAry = new ArrayList<>(); // 每一次去排空
                    hrvDataAry = new ArrayList<>();

                    FileUtils.BLEConnectLog(getContext(), "自律量測開始 MeterConnectionService ，UserID=" +userid);
                    Intent meterServiceIntent = new Intent(mActivity, MeterConnectionService.class);
                    meterServiceIntent.putExtra("SendStartCMD", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mActivity.startForegroundService(meterServiceIntent);
                    } else {
                        mActivity.startService(meterServiceIntent);
                    }

                    // MODE_START and time_count are set before the timer starts, because every
                    // tick checks MODE_START and counts time_count down.
                    startTimer();

                    // The HRV-mode chart replaces the idle one, and the duration buttons are
                    // hidden until the run ends.
                    mSpo2Chart.removeAllViews();
                    chart_view = new Spo2LineChart(mActivity, TDLinkEnum.MeasurementMode.HRV_MODE);
                    mSpo2Chart.addView(chart_view);
                    mImport.setSelected(true);
                    txt_timer.setVisibility(View.VISIBLE);
                    btn_min3.setVisibility(View.INVISIBLE);
                    btn_min5.setVisibility(View.INVISIBLE);
                    // The online doctor button stays disabled for the whole run; each stop path
                    // re-enables it.
                    if(mActivity != null) {
                        mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr_gray);
                        mActivity.btn_online_dr.setEnabled(false);
                    }
                }
            }
        }
    };

    /*  顯示 儀表*/
    private static void updateTextView(){
        // For example, time_count 210 displays as 00:03:30.
        int hour = (int) Math.floor(time_count/3600);
        int min = (int) Math.floor(time_count % 3600 / 60);
        int sec = time_count % 60;

        txt_timer.setText(String.format("%02d:%02d:%02d", hour, min, sec));
        // Integer division happens before Math.floor, so the floor changes nothing: 105 × 100 /
        // 210 gives 50. HRVtime must not be zero here.
        double percent = Math.floor(recordedSec*100/HRVtime);
        displayCircle((int)percent);
    }

    /* 儀錶百分比*/
    private static void displayCircle(int value){
        // The value is a percentage from 0 to 100; the stop paths reset it to 0.
        img_percent.setProgress(value);
    }

    /* 自律量測完 */
    private void uploadFile(){
        // The broadcast reports whether a meter connection exists, so receivers can refresh the
        // connection indicator.
        Intent it = new Intent();
        if (MeterConnectionService.mMeterConnectGatt == null) {
            it.setAction("MeterDisconnectAction");
        } else {
            it.setAction("MeterConnectAction");
        }
        getActivity().sendBroadcast(it);
        // The UI is reset before any export, so the page returns to idle even when the export is
        // skipped or fails.
        mImport.setSelected(false);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
        MODE_START = false;
        txt_timer.setText("00:00:00");
        txt_timer.setVisibility(View.INVISIBLE);
        btn_min3.setVisibility(View.VISIBLE);
        btn_min5.setVisibility(View.VISIBLE);
        img_percent.setProgress(0);

        // stopTimer also sets the static time_count to 0.
        stopTimer();


        //   中斷連線
        MeterConnectionService.isSavePPG = false;
        // PPG capture ends before any file is written, so the waveform is no longer collected once
        // the run is over.
        MeterConnectionService.waveReset();


        // Set by the account-check callback: the export is skipped for this stop and the flag is
        // cleared so the next run exports normally.
        if ((Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false)) {
            //  停止量測 之後 再reset false
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false);
            return;
        }

        // Fewer than 100 RR intervals means no export. Outside instant mode a failure alert is
        // shown and the stored start time is cleared; in instant mode nothing is shown and the
        // start time is kept.
        if (MeterConnectionService.RR_IntervalAry.size() < 100) {
            if (instantHRV != 1) {
                AlertDialogUtils.showOK(
                        mContext,
                        mContext.getResources().getString(R.string.String_Home_AlertHRVFail),
                        mContext.getResources().getString(R.string.String_Home_HRVFail));
                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "START_Record_TIME", 0L);
            }
        }  else {

            //  播放時間到的聲音
            mPlayer = MediaPlayer.create(mContext, R.raw.ambient);
            // The sound plays only when enough intervals were collected.
            mPlayer.start();

            // Instant mode finishes with action 1, the final export that reuses and then clears
            // instantHRVfile; a normal run exports with SAVE_HRV.
            if (instantHRV == 1) {
                exportData(1);
            }
            else {
                exportData(SAVE_HRV);
            }
        }
    }



    /* 存檔 */
    private void exportData(int action) {
        try {
            // mkdir creates only the last directory, under the app's external files directory.
            File exportDir = new File(mActivity.getExternalFilesDir(null).getPath()+"/Spo2File/" );
            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            // Set only for intermediate instant exports, which write a second file named with an
            // "M" prefix.
            String MQuploadFileName = null;
            String writeFileName;

            /*  抓取 月日 日期資料*/
            long millis_now= (long) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "START_Record_TIME", 0L);
            // The file name comes from the stored start time, not the export time, so it reflects
            // when recording began.
            Date date = new Date(millis_now);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            mYear = cal.get(Calendar.YEAR);
            mMonth = (cal.get(Calendar.MONTH) + 1);
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mHour = cal.get(Calendar.HOUR_OF_DAY);
            mMin = cal.get(Calendar.MINUTE);
            mSec = cal.get(Calendar.SECOND);

            // Instant exports fall into three cases: the first creates the H name from the date;
            // later SAVE_HRV calls rewrite the H file and upload its "M" copy; action 1 rewrites
            // and uploads the H file and clears the list.
            if (instantHRV == 1) {
                // instantHRVfile is created with the page and again in onCreateView when the
                // resume arguments ask for it, so a run started by a plain tap has it too.
                if (instantHRVfile.size() == 0) {
                    // The name is "H", a four-digit year, then two-digit month, day, hour and
                    // minute, then ".txt"; seconds are left out, so two runs started in the same
                    // minute share a name.
                    uplaodFileName = String.format("H%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);
                    writeFileName = uplaodFileName;
                    instantHRVfile.add(uplaodFileName);

                    TDLinkConst.recordFileArray.add(uplaodFileName);  // 最後一筆把它加到量測列表去

                } else { //中間的值
                    // Intermediate export: the full H file is rewritten and the "M" copy becomes
                    // the file that is read and uploaded.
                    if (action == SAVE_HRV) {
                        uplaodFileName = "M" + instantHRVfile.get(0);
                        writeFileName = instantHRVfile.get(0);
                        MQuploadFileName = "M" + instantHRVfile.get(0);
                    } else if (action == 1) {
                        // Final export: the list is emptied, so uploadHrv's list check fails and
                        // its upfile stays the H name.
                        uplaodFileName = instantHRVfile.get(0);
                        writeFileName = instantHRVfile.get(0);

                        instantHRVfile = new ArrayList<>();
                    } else {
                        // A null writeFileName leads writHfile to a path ending in "/null".
                        writeFileName = null;
                    }
                }
            } else {
                // Each normal run gets a new name from the date and is added to the shared record
                // list.
                uplaodFileName = String.format("H%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);
                writeFileName = uplaodFileName;
                TDLinkConst.recordFileArray.add(uplaodFileName); // 最後一筆記錄
            }

            // Clearing the start time is why later instant exports take their name from
            // instantHRVfile instead of the date.
            SharePreferencesUtils.setValueToSharedPreferences(getContext(), "START_Record_TIME", 0L);
            // The main file is written with the flag true and the "M" copy below with false; both
            // receive HRVtime.
            FileUtils.writHfile(mContext, exportDir.getPath() + "/" + writeFileName, true, HRVtime);

            if (instantHRV == 1 && MQuploadFileName != null) {
                FileUtils.writHfile(mContext, exportDir.getPath() + "/" + MQuploadFileName, false, HRVtime);
            }

            // For an intermediate export this reads the "M" file, because uplaodFileName was set
            // to it above.
            byteArray = FileUtils.readBytesFromFile(exportDir.getPath() + "/" + uplaodFileName);
            // exportData runs on the main thread from uploadFile and on the timer thread for
            // intermediate exports, so uploadHrv is entered from both.
            mFragment.uploadHrv(HRVtime, action);

            // The service's collection is replaced after each export; this runs only if the write
            // above did not throw.
            MeterConnectionService.sleepModeTestAry = new ArrayList<>();

        } catch (Exception e) {
            // Any failure is logged and swallowed; the upload call above does not run if the
            // failure happens before it.
            Log.e("MYAPP", Log.getStackTraceString(e));
        }
    }


    private void uploadHrv(int timeLength, int action) {

        // Same directory exportData writes to, so the H, M and W files all resolve under Spo2File.
        File exportDir = new File(mActivity.getExternalFilesDir(null).getPath()+"/Spo2File/" );

        Log.e("HRVUp uplaodFileName", uplaodFileName);
        byteArray = FileUtils.readBytesFromFile(exportDir.getPath() + "/" + uplaodFileName);
        // timeLength / 60 is integer division done before the conversion to double: 210 gives 3,
        // then 3.0, so the window is "180"; 330 gives "300".
        double minu = timeLength / 60;
        int minute;

        // Intermediate instant uploads use the window from the arguments instead: 300 gives "300",
        // and a missing argument gives "0".
        if (instantHRV == 1) {
            if (action == 1) {
                minute = (int) Math.floor(minu);
            } else {
                minute = (int) Math.floor(instantHRV_windowsize / 60);
            }
        } else {
            minute = (int) Math.floor(minu);
        }
        String seconds = String.valueOf(minute * 60);

        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
        String serialNumber = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();

        List<NameValuePair> nameValuePairs = new ArrayList<>(14);
        nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
        // Apart from windowsize, mode, SN, phone time, names and file contents, the form fields
        // are fixed values.
        nameValuePairs.add(new BasicNameValuePair("file_usetag", "0"));
        nameValuePairs.add(new BasicNameValuePair("windowsize", seconds));
        nameValuePairs.add(new BasicNameValuePair("shiftsize", "10"));
        // Mode "3" marks an instant upload and "0" a normal one; the two also use different
        // request names below.
        if (instantHRV == 1) {
            nameValuePairs.add(new BasicNameValuePair("mode", "3"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("mode", "0"));
        }
        nameValuePairs.add(new BasicNameValuePair("type", "1"));
        nameValuePairs.add(new BasicNameValuePair("breath_rate", "6"));

        // The SN field is sent only when a serial number is stored.
        if (!serialNumber.equalsIgnoreCase("")) nameValuePairs.add(new BasicNameValuePair("SN", serialNumber));

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Normal uploads send the phone time in GMT; instant uploads send it in the device's own
        // time zone.
        if (instantHRV != 1) {
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        nameValuePairs.add(new BasicNameValuePair("user_phone_time", format.format(date)));
        nameValuePairs.add(new BasicNameValuePair("file_name", uplaodFileName));

        // An empty user_name falls back to account_name, which may itself be empty.
        String userName = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "user_name", "").toString();

        //If blank, use Account
        if (userName.equalsIgnoreCase("")) {
            String accountName = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "account_name", "").toString();
            nameValuePairs.add(new BasicNameValuePair("user_name", accountName));
        } else {
            nameValuePairs.add(new BasicNameValuePair("user_name", userName));
        }

        String upfile = uplaodFileName;

        // During an intermediate instant upload, upfile is the H name while uplaodFileName is the
        // "M" name; the PPG rename and the W file use upfile.
        if (instantHRV == 1 && instantHRVfile.size() > 0){
            upfile = instantHRVfile.get(0);
        }

        // Rename PPG Hrv
        FileUtils.rename_PPGfile(mActivity, upfile);

        // W 檔案
        byte[] wfile = FileUtils.readBytesFromFile(exportDir.getPath() + "/W" + upfile);
        // The W file is optional: when it cannot be read, the request simply has no "wfile" field.
        if (wfile != null) {
            String W_base64 = Base64.encodeToString(wfile, Base64.DEFAULT);
            nameValuePairs.add(new BasicNameValuePair("wfile", W_base64));
        }

        // H 檔案
        if (byteArray != null) {
            // Base64.DEFAULT inserts line breaks into the encoded text.
            String encodedHRVCrypt = Base64.encodeToString(byteArray, Base64.DEFAULT);
            nameValuePairs.add(new BasicNameValuePair("file", encodedHRVCrypt));
        }

        // upload
        HttpAsyncTask asyncTask;
        // Instant uploads use the UploadHRVFileAES2 request and log the attempt; normal uploads
        // use UploadHRVFileAES.
        if (instantHRV == 1) {
            FileUtils.BLEConnectLog(getContext(), "自律遠距數據 uploadHrv");
            asyncTask = new HttpAsyncTask(nameValuePairs, uplaodFileName,  mActivity,"UploadHRVFileAES2");
        } else {
            asyncTask = new HttpAsyncTask(nameValuePairs, uplaodFileName, mActivity,"UploadHRVFileAES");
        }
        // processFinish treats any tag other than SNAccountCheckAES as an upload reply.
        asyncTask.delegate = this;
        asyncTask.execute("UploadHRVFileAES");
    }

    /**
     * Shows the result for the last uploaded file; processFinish calls it after a successful
     * normal upload.
     */
    public void showHRVResult(){
        FileUtils.showHRVResult(mContext, uplaodFileName, false, null);
    }


    private void startTimer(){
        // An existing timer or task is reused; stopTimer nulls both, so each run normally gets new
        // ones.
        if(this.mTimer==null){
            this.mTimer = new Timer();
        }
        if(this.mTimerTask==null) {
            this.mTimerTask=new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Ticks are counted only while MODE_START is set; after a stop the task
                        // does nothing until it is cancelled.
                        if (MODE_START) {
                            recordedSec++;
                            // For HRVtime 210, ticks 1 to 210 post display updates and count down,
                            // and tick 211 finds 0, stops the timer and posts the upload, so
                            // recordedSec ends at 211.
                            if(time_count == 0) {
                                stopTimer();
                                mHandler.sendEmptyMessage(UPLOAD_HRV);
                            } else {
                                mHandler.sendEmptyMessage(UPDATE_TEXTVIEW);
                                time_count--;
                            }


                            // The segment counter advances only in instant mode.
                            if (instantHRV == 1) { //  分段存檔

                                hrvSec++;
                                // In instant mode, an intermediate export runs every 10 ticks, but
                                // only once 60 seconds have been recorded. Exports therefore fall
                                // on roughly the 60th, 70th and 80th seconds and so on.
                                if (hrvSec >= 10 && recordedSec >= 60) {
                                    hrvSec = 0;

                                    FileUtils.BLEConnectLog(getContext(), "自律遠距數據 exportData");
                                    exportData(SAVE_HRV);
                                }
                            }

                            //存取第20秒PPG
                            if (recordedSec == 20 && !MeterConnectionService.isSavePPG) {
                                // Capture starts at second 20 with a new sample list; a 3-minute
                                // run (211 ticks) ends before the 320-second save, while a
                                // 5-minute run (331 ticks) reaches it.
                                MeterConnectionService.isSavePPG = true;
                                MeterConnectionService.wavePPGAry = new ArrayList<>();
                            }

                            //存取第320秒PPG
                            if (recordedSec >= 320 && MeterConnectionService.isSavePPG) {
                                // Clearing the flag first means the backup is saved once per run.
                                MeterConnectionService.isSavePPG = false;

                                FileUtils.savePPG_Backup(mActivity, MeterConnectionService.wavePPGAry);
                            }
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            };
        }
        // Both fields are set just above, so this condition holds for any call that gets this far.
        if(this.mTimer!=null && this.mTimerTask!=null) {
            this.mTimer.schedule(mTimerTask, delay, period);
        }
    }

    private void stopTimer(){
        if(this.mTimer!=null){
            this.mTimer.cancel();
            this.mTimer = null;
        }
        if(this.mTimerTask!=null){
            this.mTimerTask.cancel();
            this.mTimerTask = null;
        }
        // Zeroing the static countdown also leaves time_count at 0 after onDestroy, whatever the
        // state of a run.
        time_count = 0;
    }

    /**
     * Created in onCreateView, so it is bound to the main thread's looper; timer-thread messages
     * are handled there, where views may be changed.
     */
    @SuppressLint("HandlerLeak")
    private class HRV_Handler extends Handler {
        private Context context;
        private DataHRVFragment hrvFragment;
        private View.OnClickListener mWarningOnClickListener;

        public HRV_Handler(Context context, DataHRVFragment hrvF) {
            this.context = context;
            this.hrvFragment = hrvF;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_TEXTVIEW:
                    updateTextView();
                    break;
                case UPLOAD_HRV:
                    // The MODE_START check makes a final-tick message that arrives after a stop
                    // tap do nothing, because the stop branch has already cleared the flag and run
                    // uploadFile.
                    if (MODE_START) {

                        // uploadFile resets the UI and exports; the lines after it restore debug
                        // mode, re-enable the doctor button and reset the chart.
                        hrvFragment.uploadFile();
                        MeterConnectionService.otherModeTestStart = false;
                        hrvFragment.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

                        if(mActivity != null) {
                            mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                            mActivity.btn_online_dr.setEnabled(true);
                        }

                        FileUtils.BLEConnectLog(getContext(), "自律量測完畢 MeterConnectionService");
                        // The service gets the same SendStartCMD intent as on start and stop.
                        Intent meterServiceIntent = new Intent(mActivity, MeterConnectionService.class);
                        meterServiceIntent.putExtra("SendStartCMD", true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mActivity.startForegroundService(meterServiceIntent);
                        } else {
                            mActivity.startService(meterServiceIntent);
                        }

                        mSpo2Chart.removeAllViews();
                        chart_view = new Spo2LineChart(mActivity, selectMode);
                        mSpo2Chart.addView(chart_view);
                    }
                    break;
                // These codes have no handling; messages with them are ignored.
                case SAVE_BHRV:
                    break;
                case RESTART_BLE:
                    break;
                default:
                    break;
            }
        }
    }


    public class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // An intent with no action throws here, and the catch below discards it along with
                // any failure in postOnReceive.
                if(!action.equalsIgnoreCase(INTENT_GETRR)) {
                    mFragment.postOnReceive(intent);
                }

            } catch(Exception e){

            }
        }
    }


    /*自律char儲存數據用的*/
    private void postOnReceive(Intent intent) {
        String action = intent.getAction();

        // getExtras may return null, and every extra is expected; a missing one throws on first
        // use and the receiver's catch swallows it.
        final Bundle b = intent.getExtras();
        String spo2 = b.getString(MEASUREMENT_SPO2);
        String hr = b.getString(MEASUREMENT_HR);
        String pi = b.getString(MEASUREMENT_PI);
        String timer = b.getString(MEASUREMENT_SLEEP_TIME);

        mHRValue.setText(hr);
        mPIValue.setText(pi);

        // A non-empty timer extra from the service replaces the countdown text until the next tick
        // redraws it.
        if (!timer.equalsIgnoreCase("")) {
            txt_timer.setText(timer);
        }

        // One record is stored each time the service sets its flag, and only for a reading whose
        // SpO2 is not "--".
        if (MeterConnectionService.saveRecordFlag) {
            if (!spo2.equalsIgnoreCase("--")) {
                Date now = new Date();
                MedicalRecord record = new MedicalRecord();

                // A value that does not parse throws before the flag is cleared below, so the flag
                // stays set and a later reading is stored instead.
                int Spo2m = Integer.valueOf(spo2);
                int HRcountm = Integer.valueOf(hr);
                double PIcountm = Double.valueOf(pi);

                record.setMeasurementType(7);
                record.setIsDemo(0);

                record.setValue1(Spo2m);
                record.setValue3(HRcountm);
                record.setValue4(PIcountm);

                record.setMeasureDateTime(now.getTime());

                // Clearing the flag before the insert means the same request never stores two
                // records, even when the insert fails.
                MeterConnectionService.saveRecordFlag = false;

                // The record is stored locally first, then the upload helper is given the DAO; a
                // failure in either is logged.
                try {
                    mMedicalRecordDao.insertMedicalRecord(record);
                    MedicalRecordUtils.upSingleO2(getContext(), mMedicalRecordDao);
                } catch (Exception e) {
                    Log.e("ERROR", Log.getStackTraceString(e));
                }
            }
        }
    }


    public void showSNVIPAlert(String msg) {
        if (mActivity == null) {
            return;
        }

        // The Yes button sends a serial-number binding request; No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String mail_account = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "MailAccount", "").toString();
        builder.setTitle(mContext.getString(R.string.String_IAP_License))
                .setMessage(msg)
                .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        String userid =SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_ID","").toString();
                        String serialNumber = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "Serial_Number", "").toString();

                        List<NameValuePair> nameValuePairs = new ArrayList<>(4);
                        nameValuePairs.add(new BasicNameValuePair("user_id", userid));
                        nameValuePairs.add(new BasicNameValuePair("user_email", mail_account));
                        nameValuePairs.add(new BasicNameValuePair("sn", serialNumber));
                        nameValuePairs.add(new BasicNameValuePair("action", "1"));
                        HttpAsyncTask asyncTask = new HttpAsyncTask(nameValuePairs, mActivity,"SNAccountCheckAES1"); //加 AES
                        asyncTask.delegate = DataHRVFragment.this;
                        // processFinish's first branch matches the tag SNAccountCheckAES and
                        // handles this reply.
                        asyncTask.execute(new String[]{"SNAccountCheckAES"});
                    }
                });

        builder.setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void processFinish(Boolean success, String completedString, String apiTag) {
        // A request that did not succeed, an unparseable reply and an upload code other than 0 or
        // 2 all end the same way: an "unuploaded" toast and a PPG file rename.
        if(success){
            String userid =SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"USER_ID","").toString();
            try {
                // A ReturnCode of 0 means the binding succeeded.
                if (apiTag.equalsIgnoreCase("SNAccountCheckAES")) {  // check Account SN
                    JSONObject item = new JSONObject(completedString);
                    int rt_code = item.getInt("ReturnCode");
                    if (rt_code == 0) {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_successful), Toast.LENGTH_LONG).show();
                        mImport.setBackgroundResource(R.drawable.button_import);
                        // vip_mon 0 means the start path's useto > 0 test fails, so the binding
                        // alert does not appear again; a profile refresh follows for a logged-in
                        // user.
                        SharePreferencesUtils.setValueToSharedPreferences(getContext(), "vip_mon", 0);  //不顯示

                        if(!userid.equalsIgnoreCase(""))
                        {
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                            nameValuePairs.add(new BasicNameValuePair("user_id", userid));
                            HttpAsyncTask asyncTask = new HttpAsyncTask(nameValuePairs, getContext(), "UserProfileAES");
                            asyncTask.execute(new String[]{"UserProfileAES"});
                        }
                    } else {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_fail), Toast.LENGTH_LONG).show();
                    }
                }else { // Upload HRV File

                    // A reply without a ReturnCode throws into the catch below, which handles it
                    // as a failed upload.
                    JSONObject item = new JSONObject(completedString);
                    int rt_code = item.getInt("ReturnCode");

                    // The connection indicator is refreshed whatever the outcome of the upload.
                    Intent it = new Intent();
                    if (MeterConnectionService.mMeterConnectGatt == null) {
                        it.setAction("MeterDisconnectAction");
                    } else {
                        it.setAction("MeterConnectAction");
                    }
                    getActivity().sendBroadcast(it);  // 藍芽燈號

                    if (rt_code == 0) {
                        if (instantHRV == 1) {
                            FileUtils.BLEConnectLog(getContext(), "自律遠距回傳成功");

                            // For instant uploads, only "MH…" files, the intermediate copies, are
                            // deleted after a successful upload; the H file stays.
                            if(uplaodFileName.startsWith("MH")) FileUtils.deleteLocalFile(mContext, uplaodFileName);

                        } else {
                            FileUtils.BLEConnectLog(getContext(), "自律數據上傳成功");
                            // A normal upload is marked as sent under a key built from its file
                            // name, then its result is shown.
                            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Flag_FileUpdate_" + uplaodFileName, true);

                            showHRVResult();
                        }

                    } else if (rt_code == 2) {
                        // Code 2 shows the unconfirmed-email message; nothing is renamed.
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert), Toast.LENGTH_LONG).show();
                        FileUtils.BLEConnectLog(getContext(), "自律數據上傳失敗 2");

                    } else {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                        // Failed uploads pass uplaodFileName to rename_PPGfile, the "M" name after
                        // an intermediate instant export.
                        FileUtils.rename_PPGfile(mActivity, uplaodFileName);

                        FileUtils.BLEConnectLog(getContext(), "自律數據上傳失敗 4");
                    }
                }
            }catch (Exception e) {
                // JSON and other exceptions are handled like a failed upload.
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                FileUtils.rename_PPGfile(mActivity, uplaodFileName);

                FileUtils.BLEConnectLog(getContext(), "自律數據上傳失敗 Exception");
            }
        } else {
            // The unsuccessful-request path renames the PPG file in the same way as a failed
            // upload code.
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
            FileUtils.rename_PPGfile(mActivity,  uplaodFileName); //上傳失敗了
            FileUtils.BLEConnectLog(getContext(), "自律數據上傳失敗5");
        }
    }
}
