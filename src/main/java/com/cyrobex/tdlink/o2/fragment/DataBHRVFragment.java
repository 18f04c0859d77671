/*
 * Runs a paced-breathing heart-rate-variability session. The user picks a length, a breath rate
 * with an inhale:exhale ratio and a music mode, and the start button checks registration, account,
 * membership and the meter link first. A session sets BHRV_MODE, starts MeterConnectionService,
 * drives a scale animation that paces inhale, hold and exhale, and counts down on a one-second
 * Timer that reaches the UI through HRV_Handler. At the end or on stop, uploadFile has exportData
 * write the interval file, uploadBHrv sends it Base64-encoded, and processFinish handles the
 * reply. Session state sits in static fields here and in MeterConnectionService, so a page opened
 * again sees a session that is still running.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.cyrobex.tdlink.o2.view.Spo2LineChart;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so HttpAsyncTask replies for file uploads and serial-number checks come
 * back to processFinish. onAttach must run before onCreate, because setInstance and the
 * HRV_Handler use the activity stored there.
 */
public class DataBHRVFragment extends BaseFragment implements AsyncResponse {
	public static final String TAG = "DataBHRVFragment";
    /**
     * Message codes handled by HRV_Handler. SAVE_HRV and SAVE_BHRV share one case, and RESTART_BLE
     * is handled as a no-op.
     */
    private static final int SAVE_HRV = 0x00;
    private static final int UPDATE_TEXTVIEW = 0x01;
    private static final int UPLOAD_HRV = 0x02;
	private static final int SAVE_BHRV = 0x03;
	private static final int RESTART_BLE = 0x05;

	/**
	 * Broadcast actions the receiver registers for. Only INTENT_MEASURING reaches postOnReceive;
	 * MeasurementReceiver drops INTENT_GETRR broadcasts.
	 */
	public static final String INTENT_MEASURING = "com.taidoc.tdlink.po.MEASURING";
	public static final String INTENT_GETRR = "com.taidoc.tdlink.po.getRR";

	/**
	 * Extra keys read from an INTENT_MEASURING broadcast in postOnReceive, each read as a string.
	 */
	public static final String MEASUREMENT_SPO2 = "MEASUREMENT_SPO2", MEASUREMENT_HR = "MEASUREMENT_HR",
            MEASUREMENT_PI = "MEASUREMENT_PI", MEASUREMENT_SLEEP_TIME = "MEASUREMENT_SLEEP_TIME";

	public static Context mContext;
    public static DataBHRVFragment newInstance() {
		return new DataBHRVFragment();
	}

    /**
     * Set in onAttach and read by HRV_Handler, the listeners and the upload code. Because it is
     * static, every page instance shares the most recently attached activity.
     */
    private static MainActivity mActivity;
    public DataBHRVFragment mFragment;
	BluetoothAdapter mAdapter;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private MedicalRecordDao mMedicalRecordDao;
	private ImageButton mImport;
	private BroadcastReceiver mMeasurementReceiver;
	private MeterPreferenceDialog meterDialog;
	/**
	 * Static, so it outlives a page instance. It is true from a successful start until the stop
	 * button, the start button's stop branch or uploadFile clears it. The animation loop, the
	 * timer ticks and playInOutMedia each check it, and onCreateView uses it to find a session
	 * that was already running.
	 */
	private static boolean modeTestStart;
    /**
     * Bytes of the interval file read back for upload. exportData fills it, and uploadBHrv reads
     * the file again before encoding it.
     */
    private static byte[] byteArray;

	private TDLinkEnum.MeasurementMode selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
	private MediaPlayer mPlayer, bhrvInPlayer, bhrvOutPlayer;
	private String mMeterMACAddress;
	private Spo2LineChart chart_view;
	private RelativeLayout mSpo2Chart;

    public boolean sOnStart;
	/**
	 * delay and period are in milliseconds for both timers. time_count holds the seconds left in
	 * the session; each session tick lowers it by one, and the tick that finds it at 0 triggers
	 * the upload.
	 */
	private static int delay = 1000, period = 1000, time_count;
	/**
	 * Name of the file being uploaded. exportData sets it, and uploadBHrv, processFinish and the
	 * result dialog read it, so it must stay unchanged between an export and its reply.
	 */
	private static String uplaodFileName = "";
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Timer mChartTimer = null;
	private TimerTask mChartTimerTask = null;

	/**
	 * Comma-separated result rows read by the SAVE_HRV/SAVE_BHRV case of HRV_Handler. The first
	 * row's columns give the values shown in the dialog.
	 */
	private static List<String> hrvList;
	private static double meanhr, sdnn, lf, hf, lfhf;
    public static TextView mValue, mHRValue, mPIValue;
    public static TextView txt_timer, txt_start_timer, txt_anim_mode;
    private Button btn_set_timer, btn_set_bpm, btn_set_music;
    private TextView tv_title_name;
    private ImageView img_circle;
    ScaleAnimation scaleAnimation1, scaleAnimation2;
    RotateAnimation rotateAnimation1, rotateAnimation2;
    private HRV_Handler mHandler;

	private int mYear, mMonth, mDay, mHour, mMin, mSec;
    private ImageButton btn_stop;
    private double bhrvHR ;
    private FAEventUtils mFAEvent;
    private  LicenseFragmentNew LicenseFm;

    //HRV
	private int hrvSec;
	/**
	 * instantHRV is 1 for instant mode and is read from the Instant_HRV preference in
	 * onCreateView. It changes file naming, the duration sent, the API name and the time zone of
	 * the upload. hrvSec counts ticks since the last interim export of an instant session.
	 */
	private int instantHRV;
	/**
	 * Holds the base file name of the current instant session as its single element once the first
	 * export has run. An empty list means the next export names a new file.
	 */
	private List<String> instantHRVfile = new ArrayList<>();

	/**
	 * Session length in seconds, computed as minutes times 60 plus 10.
	 */
	int BHRVtime = 0;
    int BHRVmin = 3;

    /**
     * Breath rate in breaths per minute. BHRVbpmSelectTag is its index in BHRVbpmAry and picks the
     * animation timing. BHRVRatioSelectTag indexes BHRVbpmRatioAry.
     */
    double BHRVbpm = 6.0;
    int BHRVbpmSelectTag = 0;
    int BHRVRatioSelectTag = 0;
    private String[] BHRVbpmAry = {"4.5", "5", "5.5", "6", "6.5", "7", "7.5"};
    private String[] BHRVbpmRatioAry = {"1:1","2:3","1:2"};
    private Boolean saveRecordFlag = true;

	/**
	 * Ticks counted since the session started. It sets when the first interim export happens (tick
	 * 60) and the PPG capture window (ticks 20 to 320).
	 */
	private int recordedSec = 0;
	private int disconnectCount = 0;
    /**
     * When animSelMusicMode is 2, playInOutMedia plays the inhale and exhale cues. Mode 1 leaves
     * only the looping background track.
     */
    private int animSelPhotoMode, animSelMusicMode;
    Boolean anim_txt_mode = true;
    /**
     * Half a breath cycle in milliseconds, chosen in AnimationStart from BHRVbpmSelectTag.
     */
    int durationTime = 0;

	public DataBHRVFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be MainActivity. Its maintop_layout and btn_online_dr are
		// used throughout the page.
		mActivity = (MainActivity) context;
        mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the database through mActivity, so it depends on onAttach having run.
		setInstance();
		mFragment = this;

        // The defaults agree with each other: 190 seconds is 3 minutes plus the extra 10, and
        // index 3 in BHRVbpmAry is "6", which matches 6.0.
        BHRVtime = 190;
        BHRVbpm = 6.0;
        BHRVbpmSelectTag = 3;
        BHRVRatioSelectTag = 0;
        animSelPhotoMode = 1;
        animSelMusicMode = 1;
        selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
		TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

        // Created on the main thread, so Timer ticks posted through it run on the UI thread, where
        // the text views can be changed.
        mHandler = new HRV_Handler(mActivity, mFragment);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View myFragmentView = inflater.inflate(R.layout.fm_bhrv, container, false);
        findViews(myFragmentView);

        setListeners();
        mFAEvent = new FAEventUtils(getContext());
        // Only a signed-in user is checked. meter_cnt becomes the highest slot number holding a
        // non-empty address plus one, so 0 means none of the ten slots has an address.
        // BLE_ShowHelp_Type is set to 1 before the setup dialog shows, so this check will not show
        // it again while that value holds.
        if (!SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString().equalsIgnoreCase("")) {
            // 檢查是否有機器綁定
            int meter_cnt = 0;
            for (int mi = 0; mi < 10; mi++) {
                String storekey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(mi);
                if (SharePreferencesUtils.checkSharedPreferencesKey(mActivity, storekey)) {
                    String ble_meter_addr = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, storekey, "").toString();
                    if (!TextUtils.isEmpty(ble_meter_addr)) {
                        meter_cnt = mi + 1;
                    }
                }
            }

            if (PreferenceKey.BLE_ShowHelp_Type == 0 && meter_cnt == 0) {
                PreferenceKey.BLE_ShowHelp_Type = 1;
                meterDialog = MeterPreferenceDialog.newInstance(mActivity);
                meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        }

        try {
            // A free account (type 0) shows a lock on the start button, and any other type shows
            // the normal icon. A failed read or cast leaves the background unchanged.
            int bhrv_member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "bhrv_member_type", 0);
            if (bhrv_member_type == 0) {
                mImport.setBackgroundResource(R.drawable.lock_icon);
            } else {
                mImport.setBackgroundResource(R.drawable.button_import);
            }
        } catch (Exception ex) {
        }

        mActivity.maintop_layout.setVisibility(View.VISIBLE);
        // reset adapter
        mAdapter = BluetoothUtil.getBluetoothAdapter();

		// The chart is built with a mode, so it is rebuilt each time the mode changes. Here it
		// starts in DEBUG_MODE.
		chart_view = new Spo2LineChart(mActivity, selectMode);
		mSpo2Chart.addView(chart_view);

        // 檢查是否有MeterConnectionService存在，沒有則重新啟動
        FileUtils.BLEConnectLog(getContext(),"呼吸頁面顯示 MeterConnectionService");
        // If the meter service is not running it is started again. From Android O onward it is
        // started as a foreground service, because background starts are restricted there.
        if (!ServiceUtils.isServiceFound(getActivity(), MeterConnectionService.class)) {
            FileUtils.BLEConnectLog(getActivity(),"呼吸頁面顯示 MeterConnectionService 不存在重啟");
            Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mActivity.startForegroundService(connect_service);
            } else {
                mActivity.startService(connect_service);
            }
        } else {
            FileUtils.BLEConnectLog(getActivity(),"呼吸頁面顯示 MeterConnectionService 已存在");
        }

        // The span enlarges only the first character, the single digit. These labels show the
        // defaults of 3 minutes and 6 breaths per minute.
        SpannableString timerLabel = new SpannableString( "3" + "\n" + getContext().getString(R.string.String_Home_Min));
        timerLabel.setSpan(new AbsoluteSizeSpan(36, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString bpmLabel = new SpannableString( "6" + "\n" + getContext().getString(R.string.String_Bpm));
        bpmLabel.setSpan(new AbsoluteSizeSpan(36,true), 0,  1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn_set_timer.setText(timerLabel);
        btn_set_bpm.setText(bpmLabel);

		// Splits the seconds into hours, minutes and seconds, so 190 shows as 00:03:10. Math.floor
		// receives an int quotient that is already truncated.
		int hours = (int) Math.floor(BHRVtime / 3600);
		int minutes = (int) Math.floor((BHRVtime % 3600) / 60);
		int seconds = BHRVtime % 60;
		txt_timer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

		instantHRV = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Instant_HRV", 0);

        // The arguments come from whoever opens the page. With any action other than 1 and a
        // session already running, instant mode clicks start after a second. Because modeTestStart
        // is true, that click stops the session.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int action = bundle.getInt("action");
            BHRVbpm = bundle.getDouble("frequency", BHRVbpm);
            // The pacing animation reads the rate's index, so the index follows the passed rate.
            for (int i = 0; i < BHRVbpmAry.length; i++) {
                // Exact double comparison works here because the strings parse to the same values
                // the caller passes, such as 6.0 for "6". With no match the index stays at 3.
                if (Double.parseDouble(BHRVbpmAry[i]) == BHRVbpm) {
                    BHRVbpmSelectTag = i;
                }
            }
            BHRVRatioSelectTag = bundle.getInt("ratio");
            int BHRVvalue = bundle.getInt("time");

            // In instant mode, action 1 applies the passed length and clears instantHRVfile so the
            // first export names a new file. It then starts a session by clicking start after a
            // second. A missing "time" gives 0, so that session would end on its first tick.
            if (action == 1) {
                if (instantHRV == 1) {
                    BHRVtime = BHRVvalue;
                    instantHRVfile = new ArrayList<>();
                    hrvSec = 0;
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mImport.performClick();
                        }
                    }, 1000);
                }
            } else {
                if (modeTestStart) {
                    if (instantHRV == 1) {
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                mImport.performClick();
                            }
                        }, 1000);
                    }
                }
            }
        }

		return myFragmentView;
	}
	/**
	 * Wires the five controls. It must run after findViews has filled these fields.
	 */
	private void setListeners() {
		mImport.setOnClickListener(mImportOnClickListener);
        btn_stop.setOnClickListener(stopOnClickListener);
        btn_set_bpm.setOnClickListener(mSetBPMOnClickListener);
        btn_set_timer.setOnClickListener(mSetTimerOnClickListener);
        btn_set_music.setOnClickListener(mSetMusicOnClickListener);
	}

    View.OnClickListener mSetBPMOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNumberPicker();
        }
    };

    View.OnClickListener mSetTimerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            final String[] timerAry = {"3", "5", "10", "20", "30"};
            builder.setItems(timerAry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen entry sets BHRVmin and BHRVtime = minutes * 60 + 10. For example,
                    // 5 gives 310, shown as 00:05:10. The span covers the whole number, which is
                    // two characters for "10".
                    BHRVmin = Integer.valueOf(timerAry[which]);
                    BHRVtime = BHRVmin * 60 + 10;

                    int hours = (int) Math.floor(BHRVtime / 3600);
                    int minutes = (int) Math.floor((BHRVtime % 3600) / 60);
                    int seconds = BHRVtime % 60;
                    txt_timer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                    SpannableString timerLabel = new SpannableString( timerAry[which] + "\n" + getContext().getString(R.string.String_Home_Min));
                    timerLabel.setSpan(new AbsoluteSizeSpan(36,true), 0,  timerAry[which].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    btn_set_timer.setText(timerLabel);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // The dialog's list exists once the dialog has been shown, so the divider is styled
            // after show.
            ListView listView = dialog.getListView();
            listView.setDivider(new ColorDrawable(Color.BLACK)); // set color
            listView.setDividerHeight(2); // set height
        }
    };

    View.OnClickListener mSetMusicOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");

            final String[] musicAry = {"1", "2"};
            builder.setItems(musicAry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Entry 0 selects music mode 1 and entry 1 selects mode 2, each with its
                    // matching button icon.
                    if (which == 0) {
                        btn_set_music.setBackground(getResources().getDrawable(R.drawable.music1_icon));
                        animSelMusicMode = 1;
                    } else {
                        btn_set_music.setBackground(getResources().getDrawable(R.drawable.music2_icon));
                        animSelMusicMode = 2;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            ListView listView = dialog.getListView();
            listView.setDivider(new ColorDrawable(Color.BLACK)); // set color
            listView.setDividerHeight(2); // set height
        }
    };

    View.OnClickListener stopOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
            modeTestStart = false;
            MeterConnectionService.isSavePPG = false;
            recordedSec = 0;

            //通知心律資訊
            if (MeterConnectionService.RR_IntervalAry != null) {
                uploadFile();
            } else {
                btn_set_timer.setVisibility(View.VISIBLE);
                btn_set_bpm.setVisibility(View.VISIBLE);
                btn_set_music.setVisibility(View.VISIBLE);
                mImport.setVisibility(View.VISIBLE);
                txt_timer.setVisibility(View.VISIBLE);
                tv_title_name.setVisibility(View.VISIBLE);
                txt_start_timer.setVisibility(View.INVISIBLE);
                btn_stop.setVisibility(View.INVISIBLE);
                txt_anim_mode.setVisibility(View.INVISIBLE);
            }

            if (mActivity != null) {
                mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                mActivity.btn_online_dr.setEnabled(true);
            }

            // Pending hold callbacks from AnimationStart check modeTestStart, which is already
            // false, so they start no new phase after the animation is cleared.
            img_circle.clearAnimation();
            scaleAnimation1.cancel();
            scaleAnimation2.cancel();

            tv_title_name.setText(getContext().getString(R.string.string_br));
            img_circle.setBackground(null);
            mPlayer.stop();
            bhrvInPlayer.stop();
            bhrvOutPlayer.stop();

            MeterConnectionService.otherModeTestStart = false;
            selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
            TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

            FileUtils.BLEConnectLog(getContext(),"呼吸量測關閉 MeterConnectionService");
            Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
            connect_service.putExtra("SendStartCMD", true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mActivity.startForegroundService(connect_service);
            } else {
                mActivity.startService(connect_service);
            }

            mSpo2Chart.removeAllViews();
            chart_view = new Spo2LineChart(mActivity, selectMode);
            mSpo2Chart.addView(chart_view);
        }
    };

	View.OnClickListener mImportOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the session. If one is running, this stops it. Otherwise it runs the checks
			// below in order, and any failed check returns before a session starts.
			String user_id = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_ID", "").toString();
            final Calendar c = Calendar.getInstance();
            // These fields are filled here, but exportData overwrites them from START_Record_TIME
            // before it names the file.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH) + 1;
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMin = c.get(Calendar.MINUTE);
            mSec = c.get(Calendar.SECOND);

			if (modeTestStart) {
				// Does the same steps as the stop button, in a different order, and checks mPlayer
				// for null first.
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
				modeTestStart = false;
                MeterConnectionService.isSavePPG = false;
				recordedSec = 0;

                //通知心律資訊
                if (MeterConnectionService.RR_IntervalAry != null) {
                    uploadFile();
                }

                img_circle.clearAnimation();
                tv_title_name.setText(getContext().getString(R.string.string_br));
                img_circle.setBackground(null);
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                MeterConnectionService.otherModeTestStart = false;
                selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

                FileUtils.BLEConnectLog(getContext(),"呼吸量測關閉 MeterConnectionService，UserID=" + user_id);
                Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
                connect_service.putExtra("SendStartCMD", true);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(connect_service);
                } else {
                    mActivity.startService(connect_service);
                }

                mSpo2Chart.removeAllViews();
                chart_view = new Spo2LineChart(mActivity, selectMode);
                mSpo2Chart.addView(chart_view);

                if (mActivity != null) {
                    mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                    mActivity.btn_online_dr.setEnabled(true);
                }
			} else {
                // 用戶未註冊
				if (user_id.equalsIgnoreCase("")) {
					// An empty USER_ID opens the registration page in place of this one and hides
					// the top bar.
					RegisterWebFragment RegisterFm = RegisterWebFragment.newInstance();
                    if (RegisterFm != null && mActivity != null) {
                        FragmentTransaction fmTransaction = mActivity.getSupportFragmentManager().beginTransaction();
						fmTransaction.replace(R.id.fragment_content, RegisterFm, "RegisterWebFragment");
						fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fmTransaction.addToBackStack(null);
						fmTransaction.commit();
						mActivity.maintop_layout.setVisibility(View.INVISIBLE);
					}
					return;
				}

                // 等待後台檢查帳號(code = 2)
				int returnCode = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) ;
                // When the return code is 2, a profile refresh starts and the thread waits one
                // second. The code is then read again; if it is still 2, the email-unverified
                // alert is shown and nothing starts.
                if (returnCode == 2) {
                    List<NameValuePair> parameters = new ArrayList<>(1);
                    parameters.add(new BasicNameValuePair("user_id", user_id));
                    new HttpAsyncTask(parameters, getActivity(), "UserProfileAES").execute("UserProfileAES");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 重新讀取用戶資料
                returnCode = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "return_code", 0) ;
                if (returnCode == 2) {
                    AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                    return;
                }

                // 取得會員等級
                int bhrv_member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "bhrv_member_type", 0);
                int vip_mon = (int) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "vip_mon", 0);
                int residue_count = (int) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "residue_count", 0);
                String mail_account = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "MailAccount", "").toString();

                // 檢查會員權限
                String alert_str = mContext.getString(R.string.String_Home_AlertActCheck1) + " " + vip_mon + " " + mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + mail_account + "\n" + mContext.getString(R.string.String_Home_AlertActCheck3);
                // When residue_count is above 1, the message is rebuilt without its third line.
                // vip_mon always sits between the first two strings.
                if (residue_count > 1) {
                    alert_str = mContext.getString(R.string.String_Home_AlertActCheck1) + " " + vip_mon + " " + mContext.getString(R.string.String_Home_AlertActCheck2) + "\n" + mail_account+ "\n";
                }

                // 會員未付費
                if (bhrv_member_type == 0) {
                    // A free member cannot start. The mode goes back to DEBUG_MODE and the service
                    // gets the start command. Then, if vip_mon is above 0, the serial-number alert
                    // is offered; if it is 0, the license dialog opens.
                    MeterConnectionService.otherModeTestStart = false;
                    selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                    TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;

                    FileUtils.BLEConnectLog(getContext(),"呼吸量測未付費 MeterConnectionService");
                    Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
                    connect_service.putExtra("SendStartCMD", true);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mActivity.startForegroundService(connect_service);
                    } else {
                        mActivity.startService(connect_service);
                    }

                    //導到會員購買
                    if (vip_mon > 0) {
                        showSNVIPAlert(alert_str);
                    } else {
                        LicenseFm = LicenseFragmentNew.newInstance();
                        LicenseFm.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                    }
                    return;
                }

                // 未完成藍芽配對
                if (MeterConnectionService.mMeterConnectGatt == null) {
                    // When the service has no GATT connection, the user is told that no meter is
                    // connected and nothing starts.
                    FileUtils.BLEConnectLog(getContext(),"呼吸開始但未連線 MeterConnectionService");
                    AlertDialogUtils.showOK(mContext, mActivity.getResources()
                                    .getString(R.string.String_Alert_NoConnection),
                            mActivity.getResources().getString(R.string.String_NoMetterConnection));
                    return;
                }

                // For account_type 9, an account check runs with a callback that reports the
                // serial number. If the session has started by the time the callback runs, it sets
                // ACCOUNT_ERROR_STOP and clicks start after a second to stop the session.
                // uploadFile then clears that flag and returns before exporting.
                if (bhrv_member_type == 0) {
                    HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.BHRV_MODE, null);
                } else {
                    int account_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "account_type", 0) ;
                    if (account_type == 9) {
                        HttpUtils.accountCheck(mActivity, TDLinkEnum.MeasurementMode.BHRV_MODE, new OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                String sn_number = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
                                AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertFailTilt),
                                        mActivity.getResources().getString(R.string.String_Home_AlertActMis)+ " " + sn_number);
                                if (modeTestStart) {
                                    FileUtils.BLEConnectLog(getContext(),"機器未授權 呼吸量測關閉 ，UserID=" + user_id);
                                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", true);
                                    new Handler().postDelayed(new Runnable(){
                                        @Override
                                        public void run() {
                                            mImport.performClick();
                                        }
                                    }, 1000);
                                }
                            }
                        });
                    }
                }

                // Instant mode keeps BHRVtime from the arguments. Otherwise BHRVtime is rebuilt
                // from BHRVmin, so 3 minutes gives 190 seconds.
                MeterConnectionService.isSavePPG = false;
                recordedSec = 0;

                if (instantHRV == 1) {
                    time_count = BHRVtime;
                } else {
                    BHRVtime = BHRVmin * 60 + 10;   // 10 seconds;
                    time_count = BHRVtime;
                }
				// The mode is stored here and in TDLinkConst before the service intent is sent.
				// The timer starts before the service's lists are reset, but its first tick waits
				// delay ms, so it sees the new lists.
				selectMode = TDLinkEnum.MeasurementMode.BHRV_MODE;
				TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.BHRV_MODE;
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", true);
				modeTestStart = true;

                FileUtils.BLEConnectLog(getContext(),"呼吸量測開始");
                // send cmd
                Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
                connect_service.putExtra("SendStartCMD", true);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(connect_service);
                } else {
                    mActivity.startService(connect_service);
                }

                startTimer();
                MeterConnectionService.sleepModeTestAry = new ArrayList<>();
                MeterConnectionService.otherModeTestStart = true;
				MeterConnectionService.RR_IntervalAry = new ArrayList<>();

				mSpo2Chart.removeAllViews();
				chart_view = new Spo2LineChart(mActivity, TDLinkEnum.MeasurementMode.BHRV_MODE);
				mSpo2Chart.addView(chart_view);

				// Starts the pacing loop. The online-doctor button stays disabled until the
				// session ends.
				AnimationStart();
                mImport.setSelected(true);
                if (mActivity != null) {
                    mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr_gray);
                    mActivity.btn_online_dr.setEnabled(false);
                }
			}
		}
	};

	/**
	 * Switches the screen to the session view, starts the looping background track and paces
	 * breathing with two scale animations. One grows the circle from 0.2 to full size for inhale,
	 * and the other shrinks it back for exhale. Their end listeners chain them, with a hold in
	 * between. The loop continues until a hold ends and finds modeTestStart false.
	 */
	private void AnimationStart() {
        btn_set_timer.setVisibility(View.INVISIBLE);
        btn_set_bpm.setVisibility(View.INVISIBLE);
        btn_set_music.setVisibility(View.INVISIBLE);
        mImport.setVisibility(View.INVISIBLE);
        txt_timer.setVisibility(View.INVISIBLE);
        tv_title_name.setVisibility(View.INVISIBLE);
        txt_start_timer.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.VISIBLE);
        txt_anim_mode.setVisibility(View.VISIBLE);

		// mPlayer, bhrvInPlayer and bhrvOutPlayer are created here for each session; the players of
		// an earlier session are released first. uploadFile and the start button's stop check
		// mPlayer, as a page opened again while its session ran has none.
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (bhrvInPlayer != null) {
			bhrvInPlayer.release();
			bhrvOutPlayer.release();
		}
		mPlayer = MediaPlayer.create(mContext, R.raw.healing_light);
		mPlayer.setLooping(true);
		mPlayer.start();

        bhrvInPlayer = MediaPlayer.create(mContext, R.raw.bhrv_in);
        bhrvOutPlayer = MediaPlayer.create(mContext, R.raw.bhrv_out);

        img_circle.setBackgroundResource(R.drawable.mins_icon);
        scaleAnimation1 = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation2 = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        int inhaleTime = 0, exhaleTime = 0;

        // Each value is half a breath cycle, 60000 / rate / 2 ms, at the rate with the same index
        // in BHRVbpmAry. Index 0 (4.5) gives 6666 and index 3 (6) gives 5000. Any other index
        // falls back to 5000.
        switch (BHRVbpmSelectTag) {
            case 0:
                durationTime = 6666;
                break;
            case 1:
                durationTime = 6000;
                break;
            case 2:
                durationTime = 5454;
                break;
            case 3:
                durationTime = 5000;
                break;
            case 4:
                durationTime = 4615;
                break;
            case 5:
                durationTime = 4285;
                break;
            case 6:
                durationTime = 4000;
                break;
            case 7:
                durationTime = 3750;
                break;
            default:
                durationTime = 5000;
                break;
        }

        // The ratio splits a full cycle of 2 * durationTime. For 5000 ms, 2:3 gives 4000 ms inhale
        // and 6000 ms exhale, 1:2 gives 3300 and 6600, and 1:1 gives 5000 each.
        switch (BHRVRatioSelectTag) {
            case 0: //"1:1";
                inhaleTime = durationTime;
                exhaleTime = durationTime;
                break;
            case 1: //"2:3";
                inhaleTime = (int)(durationTime * 2 * 0.4);
                exhaleTime = (int)(durationTime * 2 * 0.6);
                break;
            case 2: //"1:2";
                inhaleTime = (int)(durationTime * 2 * 0.33);
                exhaleTime = (int)(durationTime * 2 * 0.66);
                break;
        }

        // The hold is 20% of durationTime and is taken out of each phase, so the pace holds. At
        // 5000 ms and 1:1: 4000 ms inhale, 1000 hold, 4000 exhale and 1000 hold make 10000 ms per
        // breath, or six per minute. setFillAfter keeps the circle at its end size during the
        // hold.
        int stopDurationTimeStop = (int)(durationTime * 0.2);
        scaleAnimation1.setFillAfter(true);
        scaleAnimation1.setDuration(inhaleTime - stopDurationTimeStop);
        scaleAnimation1.setInterpolator(new LinearInterpolator());

        scaleAnimation2.setFillAfter(true);
        scaleAnimation2.setDuration(exhaleTime - stopDurationTimeStop);
        scaleAnimation2.setInterpolator(new LinearInterpolator());

        img_circle.startAnimation(scaleAnimation1);
        txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_in));
        anim_txt_mode = true;

        // This single main-thread Handler posts both holds. Each pending runnable checks
        // modeTestStart, so a stopped session starts no new phase.
        Handler handler = new Handler();
        scaleAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Plays the inhale cue (music mode 2 only) as the circle starts growing.
                playInOutMedia(true);
                txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_in));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of inhale the label shows hold. After stopDurationTimeStop the exhale
                // starts, if the session is still running.
                txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_hold));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (modeTestStart) {
                            img_circle.startAnimation(scaleAnimation2);
                            txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_out));
                        }
                    }
                }, stopDurationTimeStop);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Plays the exhale cue as the circle starts shrinking. The end listener below
                // hands back to inhale after the same hold.
                playInOutMedia(false);
                txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_out));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_hold));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (modeTestStart) {
                            img_circle.startAnimation(scaleAnimation1);
                            txt_anim_mode.setText(getContext().getString(R.string.string_bhrv_in));
                        }
                    }
                }, stopDurationTimeStop);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

	/**
	 * Refreshes the chart once a second while the service holds a GATT connection. Timer tasks run
	 * off the UI thread, so invalidate is posted with runOnUiThread. The receiver is registered
	 * here and removed in onStop, so broadcasts reach the page only while it is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
        sOnStart = true;
        if (mChartTimer == null) {
            mChartTimer = new Timer();
        }

        if (mChartTimerTask == null) {
            mChartTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (MeterConnectionService.mMeterConnectGatt != null) {
                            disconnectCount = 0;
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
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

        // onStop cancels and nulls both objects, so each onStart schedules a fresh Timer. A
        // cancelled java.util.Timer cannot accept new tasks.
        if (mChartTimer != null && mChartTimerTask != null) {
            mChartTimer.schedule(mChartTimerTask, delay, period);
        }
		registerMeasurementReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		// sOnStart tells whether the page is between onStart and onStop.
		sOnStart = false;
        if (mChartTimer != null) {
			mChartTimer.cancel();
			mChartTimer = null;
		}

        if (mChartTimerTask != null) {
			mChartTimerTask.cancel();
			mChartTimerTask = null;
		}
		unregisterMeasurementReceiver(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The session timer ends with the page, so it posts no upload to a page that is gone; the
		// looping background track stops with it too.
		stopTimer();
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	private void registerMeasurementReceiver() {
		// The receiver is registered as not exported, so other apps cannot deliver these actions
		// to it.
		mMeasurementReceiver = new MeasurementReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_MEASURING) ;
		intentFilter.addAction(INTENT_GETRR) ;
		ContextCompat.registerReceiver(mActivity, mMeasurementReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterMeasurementReceiver(Context context) {
		// unregisterReceiver throws for a receiver that is not registered. The null check,
		// together with resetting the field to null, keeps a repeated call from unregistering
		// twice.
		if (mMeasurementReceiver != null) {
			context.unregisterReceiver(mMeasurementReceiver);
			mMeasurementReceiver = null;
		}
	}

	public class MeasurementReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Any exception, such as missing extras in postOnReceive, is caught here, and the
				// broadcast is dropped.
				if (!intent.getAction().equalsIgnoreCase(INTENT_GETRR)) {
					mFragment.postOnReceive(intent);
				}
			}  catch (Exception e) {
			}
		}
	}

	/**
	 * Must run before setListeners and before any code that touches these views.
	 */
	private void findViews(View v) {
		mImport = (ImageButton) v.findViewById(R.id.ib_import);
        img_circle = (ImageView) v.findViewById(R.id.img_circle);
		txt_timer = (TextView) v.findViewById(R.id.txt_timer);
        tv_title_name = (TextView) v.findViewById(R.id.tv_title_name);
        mSpo2Chart = (RelativeLayout) v.findViewById(R.id.spo2Chart);
        txt_anim_mode = (TextView) v.findViewById(R.id.txt_anim_mode);
        txt_start_timer = (TextView) v.findViewById(R.id.txt_start_timer);
        btn_stop = (ImageButton) v.findViewById(R.id.btn_stop);
        btn_set_bpm = (Button) v.findViewById(R.id.btn_set_bpm);
        btn_set_timer = (Button) v.findViewById(R.id.btn_set_timer);
        btn_set_music = (Button) v.findViewById(R.id.btn_set_music);

		//for loading bhrv_bg
        ImageView imgBg = (ImageView) v.findViewById(R.id.img_bhrv_bg);
        // Up to API 28 the background image goes through Universal Image Loader, configured on
        // each call; RGB_565 uses 2 bytes per pixel, where ARGB_8888 uses 4. Later versions set
        // the image directly.
        if (Build.VERSION.SDK_INT <= 28) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs()
                    .build();
            ImageLoader.getInstance().init(config);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.mipmap.bhrv_bg)
                    .showImageOnFail(R.mipmap.bhrv_bg)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.bhrv_bg, imgBg, options);
        } else {
            imgBg.setImageResource(R.mipmap.bhrv_bg);
        }
	}

	/**
	 * Keeps the opened database for the page's lifetime. postOnReceive writes readings through
	 * mMedicalRecordDao.
	 */
	private void setInstance() {
		// create column if they don't exist
		mDbHelper = DbHelper.getDbHelper(mActivity);
		// opens db
		mDb = mDbHelper.openDb();
		// Medical Record
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	/**
	 * Handles one INTENT_MEASURING broadcast on the main thread. A non-empty sleep-time string
	 * replaces the countdown text, the circle's scale is sampled into
	 * TDLinkConst.training_pattern, and one reading is saved when the service's saveRecordFlag is
	 * set.
	 */
	private void postOnReceive(Intent intent) {
		String action = intent.getAction();
		String Spo2Value = intent.getExtras().getString(MEASUREMENT_SPO2);
		String HRValue = intent.getExtras().getString(MEASUREMENT_HR);
		String PIValue = intent.getExtras().getString(MEASUREMENT_PI);
		String sleepValue = intent.getExtras().getString(MEASUREMENT_SLEEP_TIME);

		if (!sleepValue.equalsIgnoreCase("")) {
            txt_start_timer.setText(sleepValue);
        }

        // record the circle's current scale as training pattern
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, the view's animation matrix is read when it is not null. Its X scale
            // times 100, truncated to int, becomes the pattern value.
            Matrix matrix = img_circle.getAnimationMatrix();
            if (matrix != null) {
                float[] values = new float[9];
                matrix.getValues(values);
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                TDLinkConst.training_pattern = (int)(scaleX * 100);
            }
        } else {
            // Before Q, the running animation's transformation is computed for the current time.
            // The circle scales linearly between 0.2 and 1, so values run from 20 to 100; halfway
            // through inhale gives 0.6, or 60.
            Transformation transformation = new Transformation();
            if (img_circle.getAnimation() != null) {
                img_circle.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                Matrix matrix = transformation.getMatrix();
                float[] values = new float[9];
                matrix.getValues(values);
                TDLinkConst.training_pattern = (int) (values[Matrix.MSCALE_X] * 100);
            }
        }

        // "--" means there is no reading. The flag is cleared before the insert, so a failed
        // insert or upload is only logged. Parsing happens first, so a non-numeric value throws to
        // the receiver's catch and leaves the flag set.
        if (MeterConnectionService.saveRecordFlag && !Spo2Value.equalsIgnoreCase("--")) {
            Date date = new Date();
            MedicalRecord insertRecord = new MedicalRecord();
            int intSpo2Value = Integer.valueOf(Spo2Value);
            int intHRValue = Integer.valueOf(HRValue);
            double doublePIValue = Double.valueOf(PIValue);
            insertRecord.setMeasurementType(7);
            insertRecord.setIsDemo(0);
            insertRecord.setValue1(intSpo2Value);
            insertRecord.setValue3(intHRValue);
            insertRecord.setValue4(doublePIValue);
            insertRecord.setMeasureDateTime(date.getTime());

            MeterConnectionService.saveRecordFlag = false;
            try {
                mMedicalRecordDao.insertMedicalRecord(insertRecord);
                MedicalRecordUtils.upSingleO2(getContext(), mMedicalRecordDao);
            } catch (Exception e) {
                Log.e("ERROR", Log.getStackTraceString(e));
            }
        }
	}

	@Override
	public void processFinish(Boolean responeCode, String output, String apiName) {
        mActivity.maintop_layout.setVisibility(View.VISIBLE);
        if (responeCode) {
            String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
            try {
                if (apiName.equalsIgnoreCase("SNAccountCheckAES")) {
                    JSONObject json=new JSONObject(output);
                    int code = json.getInt("ReturnCode");
                    // A successful binding unlocks the start icon, zeroes vip_mon and refreshes
                    // the profile when a user id exists.
                    if (code == 0) {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_successful), Toast.LENGTH_LONG).show();
                        mImport.setBackgroundResource(R.drawable.button_import);
                        SharePreferencesUtils.setValueToSharedPreferences(getContext(), "vip_mon", 0);
                        if (!user_id.equalsIgnoreCase("")) {
                            List<NameValuePair> parameters = new ArrayList<>(1);
                            parameters.add(new BasicNameValuePair("user_id", user_id));
                            new HttpAsyncTask(parameters, getContext(), "UserProfileAES").execute("UserProfileAES");
                        }
                    } else {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Binding_fail), Toast.LENGTH_LONG).show();
                    }
                } else {
                    JSONObject json_output = new JSONObject(output);
                    int code = json_output.getInt("ReturnCode");

                    // The meter connection state is broadcast again whatever code came back.
                    Intent connectIntent = new Intent();
                    if (MeterConnectionService.mMeterConnectGatt == null) {
                        connectIntent.setAction("MeterDisconnectAction");
                    } else {
                        connectIntent.setAction("MeterConnectAction");
                    }
                    getActivity().sendBroadcast(connectIntent);

                    if (code == 0) {
                        // A successful instant upload deletes the local file only when its name
                        // starts with "MB", which matches the mirror name "M" + a "B" name built
                        // by exportData. A successful regular upload marks the file uploaded in
                        // preferences and shows the result.
                        if (instantHRV == 1) {
                            FileUtils.BLEConnectLog(getContext(),"呼吸遠距數據上傳成功");
                            if (uplaodFileName.startsWith("MB")) {
                                FileUtils.deleteLocalFile(mContext, uplaodFileName);
                            }
                        } else {
                            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Flag_FileUpdate_" + uplaodFileName, true);
                            showBHRVResult();
                            FileUtils.BLEConnectLog(mActivity,"呼吸遠距數據上傳成功");
                        }
                    } else if (code == 2){
                        // Code 2 shows the email-unverified notice and leaves the file as it is.
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert), Toast.LENGTH_LONG).show();
                        FileUtils.BLEConnectLog(mActivity,"呼吸數據上傳失敗 code 2");
                    } else {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                        FileUtils.BLEConnectLog(mActivity,"呼吸數據上傳失敗4");
                        // rename file back
                        FileUtils.rename_PPGfile(mActivity, uplaodFileName);
                    }
                }
            }catch (Exception e){
                //即時量測上傳沒回傳或回傳失敗
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                FileUtils.rename_PPGfile(mActivity, uplaodFileName);
                FileUtils.BLEConnectLog(mActivity,"呼吸數據上傳失敗 Exception");
            }
		} else {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
            FileUtils.rename_PPGfile(mActivity, uplaodFileName);
            FileUtils.BLEConnectLog(mActivity,"呼吸數據上傳失敗5");
        }
	}

    /**
     * Static so that HRV_Handler can call it. Formats time_count as HH:MM:SS, so 70 shows as
     * 00:01:10.
     */
    private static void updateTextView() {
        int hours = (int) Math.floor(time_count / 3600);
        int minutes = (int) Math.floor((time_count % 3600) / 60);
        int seconds =  time_count % 60;
        txt_start_timer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    }

	/**
	 * Ends the session and resets the screen, then exports and uploads if the data suffice. An
	 * account-error stop, or fewer than 100 RR intervals, returns first. Otherwise the ambient
	 * track plays and exportData runs: action 1 (the final export) for instant sessions, 0 for
	 * regular ones.
	 */
	private void uploadFile() {
        mImport.setSelected(false);
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEASURE_TEST_START", false);
		// modeTestStart is cleared before stopTimer, so a tick that runs in between skips its
		// session work. stopTimer also zeroes time_count.
		modeTestStart = false;
        txt_start_timer.setText("00:00:00");
		stopTimer();

        btn_set_timer.setVisibility(View.VISIBLE);
        btn_set_bpm.setVisibility(View.VISIBLE);
        btn_set_music.setVisibility(View.VISIBLE);
        mImport.setVisibility(View.VISIBLE);
        txt_timer.setVisibility(View.VISIBLE);
        tv_title_name.setVisibility(View.VISIBLE);
        txt_start_timer.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        txt_anim_mode.setVisibility(View.INVISIBLE);

        img_circle.clearAnimation();
        // A page opened again while its session ran has no animations or players of its own.
        if (scaleAnimation1 != null) {
            scaleAnimation1.cancel();
            scaleAnimation2.cancel();
        }

        tv_title_name.setText(getContext().getString(R.string.string_br));
        img_circle.setBackground(null);
        if (mPlayer != null) {
            mPlayer.stop();
        }

        Intent connectIntent=new Intent();
        if (MeterConnectionService.mMeterConnectGatt == null) {
            connectIntent.setAction("MeterDisconnectAction");
        } else {
            connectIntent.setAction("MeterConnectAction");
        }
        getActivity().sendBroadcast(connectIntent);
        mActivity.maintop_layout.setVisibility(View.VISIBLE);

        // reset recording data
        MeterConnectionService.isSavePPG = false;
        // Recording is switched off and the service's wave data reset before the checks below, so
        // this happens even when nothing is uploaded.
        MeterConnectionService.waveReset();

        boolean account_error_stop = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false);
        if (account_error_stop) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "ACCOUNT_ERROR_STOP", false);
            return;
        }

        // Below 100 intervals, a regular session shows the HRV failure alert and clears
        // START_Record_TIME. An instant session returns without a message.
        if (MeterConnectionService.RR_IntervalAry.size() < 100) {
            if (instantHRV != 1) {
                AlertDialogUtils.showOK(mContext, mContext.getResources().getString(R.string.String_Home_AlertHRVFail),
                        mContext.getResources().getString(R.string.String_Home_HRVFail));
                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "START_Record_TIME", 0L);
            }
            return;
        }

        // The finishing track replaces the session's looping track.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = MediaPlayer.create(mContext, R.raw.ambient);
        mPlayer.start();

		if (instantHRV == 1) {
			exportData(1);
		} else {
			exportData(0);
        }
	}

    /**
     * Export PPG file to save hrv result.
     *
     */
    private void exportData(int action) {
        // Files go under Spo2File in the app's external files directory; mkdir creates only that
        // last folder. The name comes from the stored start time, not the current time. A missing
        // START_Record_TIME gives 0, the epoch, in the device time zone.
        try {
            // PPG interval times
            File fileInterval = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");
            if (!fileInterval.exists()) {
                fileInterval.mkdir();
            }
            long beginTime = (long) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "START_Record_TIME", 0L);
            Date d = new Date(beginTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mHour = cal.get(Calendar.HOUR_OF_DAY);
            mMin = cal.get(Calendar.MINUTE);
            mSec = cal.get(Calendar.SECOND);

            String uplaodMirrorFileName = null;
            String bFileName;
			// Regular sessions name the file "B" + year, month, day, hour and minute of
			// START_Record_TIME + ".txt", with no seconds. Instant sessions create that name on
			// the first export and keep it in instantHRVfile. Later interim exports (action 0) write
			// and upload a mirror named "M" + that name. The final export (action 1) uploads the base
			// file and clears the list so the next session starts fresh.
			if (instantHRV == 1) {
				if (instantHRVfile.size() == 0) {
					//B20170512084503
					uplaodFileName = String.format("B%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);
					bFileName = uplaodFileName;
					instantHRVfile.add(uplaodFileName);
					TDLinkConst.recordFileArray.add(uplaodFileName);
				} else if (action == 0) {
					uplaodFileName = "M" + instantHRVfile.get(0);
					bFileName = instantHRVfile.get(0);
					uplaodMirrorFileName = uplaodFileName;
				} else if (action == 1) {
					uplaodFileName = instantHRVfile.get(0);
					bFileName = instantHRVfile.get(0);
					instantHRVfile = new ArrayList<>();
                } else {
					bFileName = null;
				}
			} else {
                // %4d takes the year and %02d pads each other field to two digits, so month 5
                // becomes "05". Seconds are not part of the name.
                uplaodFileName = String.format("B%4d%02d%02d%02d%02d.txt", mYear, mMonth, mDay, mHour, mMin);
                bFileName = uplaodFileName;
                TDLinkConst.recordFileArray.add(uplaodFileName);
            }
            // START_Record_TIME is cleared after each export. Instant sessions keep their name in
            // instantHRVfile, so their later exports do not need it.
            SharePreferencesUtils.setValueToSharedPreferences(getContext(), "START_Record_TIME", 0L);
            // The base file is written on every export, and interim instant exports also write the
            // mirror. The read below takes whichever file uplaodFileName names.
            FileUtils.writBfile(mContext, fileInterval.getPath() + "/" + bFileName, true, BHRVbpm, BHRVtime);
            if (instantHRV == 1 && uplaodMirrorFileName != null) {
                FileUtils.writBfile(mContext, fileInterval.getPath() + "/" + uplaodMirrorFileName, false, BHRVbpm, BHRVtime);
            }

            byteArray = FileUtils.readBytesFromFile(fileInterval.getPath() + "/" + uplaodFileName);
            // uploadBHrv uses the uplaodFileName and BHRVtime set here. Any exception in the
            // export is logged and nothing is uploaded.
            mFragment.uploadBHrv(BHRVtime, BHRVbpm, action);
			MeterConnectionService.sleepModeTestAry = new ArrayList<>();
        } catch (Exception e) {
            Log.e("MYAPP", Log.getStackTraceString(e));
        }
    }

	/**
	 * Builds the upload parameters and sends them with this page as the delegate, so processFinish
	 * receives the reply.
	 */
	private void uploadBHrv(int bhrvtime, double breathRate, int action) {
        // prepare bhrv data
        File fileInterval = new File(mActivity.getExternalFilesDir(null).getPath() + "/Spo2File/");
        byteArray = FileUtils.readBytesFromFile(fileInterval.getPath() + "/" + uplaodFileName);
        // bhrvtime / 60 is integer division done before the conversion to double, so seconds are
        // cut to whole minutes: 190 gives 3, sent as windowsize "180". Interim instant uploads
        // (action 0) always send "60".
        double durationLong = bhrvtime / 60;
        // The floor and the cast leave the whole minutes unchanged, so for regular sessions
        // durationInt equals bhrvtime / 60.
        double durationDouble = Math.floor(durationLong);
        int durationInt = (int) durationDouble;

        // A final instant upload (action 1) gets the same minute count. Interim uploads use 1, so
        // they send 60 seconds.
        if (instantHRV == 1) {
			if (action == 1) {
				durationInt = (int) Math.floor(durationLong);
			} else {
				durationInt = 1;
			}
		}
		String duration = String.valueOf(durationInt * 60);     //轉換成秒

        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
        String SerialNumber = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();

        // upload Bhrv file to back office
        List<NameValuePair> parameters = new ArrayList<>(14);
        parameters.add(new BasicNameValuePair("user_id", user_id));
        parameters.add(new BasicNameValuePair("file_usetag", "0"));
        parameters.add(new BasicNameValuePair("windowsize", duration));
        parameters.add(new BasicNameValuePair("shiftsize", "10"));
		// mode is 3 for instant sessions and 1 for regular ones. The API name below differs in the
		// same way.
		if (instantHRV == 1) {
			parameters.add(new BasicNameValuePair("mode", "3"));
		} else {
			parameters.add(new BasicNameValuePair("mode", "1"));
		}
        parameters.add(new BasicNameValuePair("type", "1"));
        // breathRate receives BHRVbpm, sent with one decimal, e.g. 6.0 as "6.0".
        parameters.add(new BasicNameValuePair("breath_rate", String.format("%.1f", breathRate)));
		if (!SerialNumber.equalsIgnoreCase("")) {
			parameters.add(new BasicNameValuePair("SN", SerialNumber));
		}
		Date dt = new Date();
		// Regular sessions send the phone time in GMT, and instant sessions send it in the
		// device's default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (instantHRV != 1) {
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		parameters.add(new BasicNameValuePair("user_phone_time", df.format(dt)));
        parameters.add(new BasicNameValuePair("file_name", uplaodFileName));
        String user_name = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "user_name", "").toString();
        if (user_name.equalsIgnoreCase("")) {
            String accountName = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "account_name", "").toString();
            parameters.add(new BasicNameValuePair("user_name", accountName));
        } else {
            parameters.add(new BasicNameValuePair("user_name", user_name));
        }

		// The backup name follows the base file. For an interim instant export, uplaodFileName is
		// the mirror, so the base name from instantHRVfile is used. After the final export has
		// cleared the list, uplaodFileName is already the base name.
		String wFileName = uplaodFileName;
		if (instantHRV == 1 && instantHRVfile.size() > 0) {
			wFileName = instantHRVfile.get(0);
        }
		// prepare backup full PPG data
		FileUtils.rename_PPGfile(mActivity, wFileName);
		byte[] byteWArray = FileUtils.readBytesFromFile(fileInterval.getPath() + "/W" + wFileName);
		// Each file is added only when its bytes were read. Base64.DEFAULT wraps the output with
		// line breaks.
		if (byteWArray != null) {
			String wfileencode = Base64.encodeToString(byteWArray, Base64.DEFAULT);
			parameters.add(new BasicNameValuePair("wfile", wfileencode));
		}

		// upload the small bhrv file
		if (byteArray != null) {
			String fileencode = Base64.encodeToString(byteArray, Base64.DEFAULT);
        	parameters.add(new BasicNameValuePair("file", fileencode));
        }

        HttpAsyncTask usermodelAsync = null;
		if (instantHRV == 1) {
            usermodelAsync = new HttpAsyncTask(parameters, uplaodFileName, mActivity, "UploadHRVFileAES2");
        } else {
            usermodelAsync = new HttpAsyncTask(parameters, uplaodFileName, mActivity, "UploadHRVFileAES");
        }
        usermodelAsync.delegate = this;
        usermodelAsync.execute("UploadHRVFileAES");
    }

    /**
     * Runs timer results on the main thread. UPDATE_TEXTVIEW refreshes the countdown, UPLOAD_HRV
     * finishes the session if it is still running, and the save cases show a result dialog from
     * hrvList and write its rows to a file.
     */
    private class HRV_Handler extends Handler {
        private Context context;
        private DataBHRVFragment bhrvFragment;

        public HRV_Handler(Context context, DataBHRVFragment bhrvFragment) {
            this.context = context;
            this.bhrvFragment = bhrvFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TEXTVIEW:
                    updateTextView();
                    break;
                case UPLOAD_HRV:
                    // uploadFile runs first. Then the mode returns to DEBUG_MODE, the service gets
                    // SendStartCMD, and the chart is rebuilt in that mode.
                    if (modeTestStart) {
                        mFragment.uploadFile();
                        MeterConnectionService.otherModeTestStart = false;
                        mFragment.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
                        if (mActivity != null) {
                            mActivity.btn_online_dr.setBackgroundResource(R.drawable.btn_online_dr);
                            mActivity.btn_online_dr.setEnabled(true);
                        }

                        FileUtils.BLEConnectLog(getContext(), "呼吸量測完畢 MeterConnectionService");
                        Intent connect_service = new Intent(mActivity, MeterConnectionService.class);
                        connect_service.putExtra("SendStartCMD", true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mActivity.startForegroundService(connect_service);
                        } else {
                            mActivity.startService(connect_service);
                        }

                        mFragment.mSpo2Chart.removeAllViews();
                        mFragment.chart_view = new Spo2LineChart(mActivity, bhrvFragment.selectMode);
                        mFragment.mSpo2Chart.addView(bhrvFragment.chart_view);
                    }
                    break;
                case SAVE_HRV:
                case SAVE_BHRV:
                    // With fewer than two rows, the HRV failure alert is shown and no dialog or
                    // file is produced.
                    if (hrvList.size() < 2) {
                        AlertDialogUtils.showOK(context, context.getResources().getString(R.string.String_Home_AlertHRVFail),
                                context.getResources().getString(R.string.String_Home_HRVFail));
                    } else {
                        final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.bhrv_result_dialog_new);
                        dialog.show();

                        Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
                        btn_back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Columns 12, 13 and 14 of the first row fill the heart rate, coherence
                        // and resonance fields. bpm and duration come from columns 17 and 19 only
                        // when the row is long enough; otherwise they stay 0.
                        String[] split = hrvList.get(0).split(",");
                        double hr = Double.valueOf(split[12]);
                        double coherence = Double.valueOf(split[13]);
                        double resonance = Double.valueOf(split[14]);
                        double bpm = 0;
                        if (split.length > 17) {
                            bpm = Double.valueOf(split[17]);
                        }
                        double duration = 0;
                        if (split.length > 19) {
                            duration = Double.valueOf(split[19]);
                        }

                        TextView tv_value_duration = (TextView) dialog.findViewById(R.id.tv_value_duration);
                        TextView tv_value_bpm = (TextView) dialog.findViewById(R.id.tv_value_bpm);
                        TextView tv_value_coherence = (TextView) dialog.findViewById(R.id.tv_value_coherence);
                        TextView tv_value_resonance = (TextView) dialog.findViewById(R.id.tv_value_resonance);
                        TextView tv_value_meanhr = (TextView) dialog.findViewById(R.id.tv_value_meanhr);

                        tv_value_duration.setText(String.format("%.0f", duration));
                        tv_value_bpm.setText(String.format("%.1f", bpm));
                        // Coherence and resonance are shown as percentages, so 0.456 becomes 45.6.
                        tv_value_coherence.setText(String.format("%.1f", coherence * 100));
                        tv_value_resonance.setText(String.format("%.1f", resonance * 100));
                        tv_value_meanhr.setText(String.format("%.1f", hr));

                        EditText txt_list = (EditText) dialog.findViewById(R.id.edit_bhrv);
                        txt_list.setVisibility(View.GONE);

                        //Save file
                        File fileInterval = new File(mActivity.getExternalFilesDir(null).getPath() + "/Spo2File/");
                        FileWriter spo2Writer = null;
                        BufferedWriter bfw = null;

                        try {
                            // Rows go to the upload file name with "2" appended, one per line
                            // ending in CRLF. The finally block closes the writers even when a
                            // write fails.
                            spo2Writer = new FileWriter(fileInterval.getPath() + "/" + uplaodFileName + "2");
                            bfw = new BufferedWriter(spo2Writer);
                            Iterator iterator = hrvList.iterator();
                            while (iterator.hasNext()) {
                                bfw.write((String) iterator.next());
                                bfw.write("\r\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (bfw != null) {
                                    bfw.close();
                                }
                                if (spo2Writer != null) {
                                    spo2Writer.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case RESTART_BLE:
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Shows the result for the file just uploaded. It is called after a successful regular upload.
	 */
	public void showBHRVResult() {
        FileUtils.showBHRVResult(mContext, uplaodFileName, false, null);
	}

    /**
     * Schedules the session tick every second, after a one-second delay. Each tick runs on the
     * Timer thread and reaches views through mHandler, except for the scale sample.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (modeTestStart) {
                            recordedSec++;
                            // With 190 seconds, ticks 1 to 190 count down, and tick 191 finds 0,
                            // stops the timer and posts UPLOAD_HRV. stopTimer is called from
                            // inside the task and cancels the Timer that runs it.
                            if (time_count == 0) {
                                stopTimer();
                                mHandler.sendEmptyMessage(UPLOAD_HRV);
                            } else {
                                mHandler.sendEmptyMessage(UPDATE_TEXTVIEW);

                                int passed_sec = BHRVtime - time_count;
                                // During the first 20 seconds the service's mean heart rate is
                                // sampled, falling back to 70.0 when it is not positive. After
                                // that the last value is kept for the rest of the session.
                                if (passed_sec < 20) {
                                    if (MeterConnectionService.meanBHR > 0) {
                                        bhrvHR = MeterConnectionService.meanBHR;
                                    } else {
                                        bhrvHR = 70.0;
                                    }
                                }

                                BLEValueUtils.mBHRVtime = BHRVtime;
								BLEValueUtils.mBhrvHR = bhrvHR;
                                time_count--;
                            }

                            // record the circle's current scale as training pattern
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Matrix matrix = img_circle.getAnimationMatrix();
                                if (matrix != null) {
                                    float[] values = new float[9];
                                    matrix.getValues(values);
                                    float scaleX = values[Matrix.MSCALE_X];
                                    TDLinkConst.training_pattern = (int)(scaleX * 100);
                                }
                            } else {
                                Transformation transformation = new Transformation();
                                if (img_circle.getAnimation() != null) {
                                    img_circle.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                                    Matrix matrix = transformation.getMatrix();
                                    float[] values = new float[9];
                                    matrix.getValues(values);
                                    TDLinkConst.training_pattern  = (int)(values[Matrix.MSCALE_X]  * 100);
                                }
                            }

                            // hrvSec counts from the start and is reset only on export. The first
                            // interim export therefore comes on tick 60, when recordedSec reaches
                            // 60, and then every 10 ticks: 70, 80 and so on.
                            if (instantHRV == 1) {
                                hrvSec++;
                                if (hrvSec >= 10 && recordedSec >= 60) {
                                    hrvSec = 0;
                                    FileUtils.BLEConnectLog(getContext(),"呼吸遠距數據上傳");
                                    exportData(0);
                                }
                            }

							// PPG capture starts at tick 20 with a new list. It is saved as a
							// backup once, at tick 320 or later, because isSavePPG is cleared when
							// it saves.
							if (recordedSec == 20) {
	                            if (!MeterConnectionService.isSavePPG) {
    	                            MeterConnectionService.isSavePPG = true;
        	                        MeterConnectionService.wavePPGAry = new ArrayList<>();
            	                }
                            }

							if (recordedSec >= 320) {
								if (MeterConnectionService.isSavePPG) {
									MeterConnectionService.isSavePPG = false;
									FileUtils.savePPG_Backup(mActivity, MeterConnectionService.wavePPGAry);
								}
							}
                        }
                        // Exceptions in the tick are caught. An uncaught one would end the Timer's
                        // thread and every later tick.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            };
        }

        if (mTimer != null && mTimerTask != null) {
            mTimer.schedule(mTimerTask, delay, period);
        }
    }

    /**
     * Cancels and drops both objects so that startTimer builds new ones, and zeroes time_count.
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
     * Adds 0.5 before the int cast to round. For example, 10 dp at density 2.75 gives 27.5 + 0.5 =
     * 28.
     */
    private int dp2px(final int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The same conversion kept as a float, so the added 0.5 stays in the result: 10 dp at density
     * 2 gives 20.5.
     */
    private float dp2pxFloat(final float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Asks whether to bind the serial number. Yes sends the user id, email, serial number and
     * action 1, and processFinish reports the result.
     */
    public void showSNVIPAlert(String info) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        final String mail_account = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "MailAccount", "").toString();

        builder
                .setTitle(mContext.getString(R.string.String_Alert_Confirm))
                .setMessage(info)
                .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_ID", "").toString();
                        String SerialNumber = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "Serial_Number", "").toString();
                        // SN identity
                        List<NameValuePair> parameters = new ArrayList<>(4);
                        parameters.add(new BasicNameValuePair("user_id", user_id));
                        parameters.add(new BasicNameValuePair("user_email", mail_account));
                        parameters.add(new BasicNameValuePair("sn", SerialNumber));
                        parameters.add(new BasicNameValuePair("action", "1"));
                        HttpAsyncTask usermodelAsync = new HttpAsyncTask(parameters, getContext(), "SNAccountCheckAES1");
                        usermodelAsync.delegate = DataBHRVFragment.this;
                        usermodelAsync.execute("SNAccountCheckAES");
                    }
                })
                .setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * NumberPicker values run from 1 to n with the array strings displayed, so the selection minus
     * 1 is the array index. Value 4 shows "6" and sets BHRVbpm to 6.0. The dialog cannot be
     * cancelled with back, and Cancel keeps the earlier choices.
     */
    private void showNumberPicker() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final int numberPickerWidth = 50;

        final NumberPicker bpmPicker = new NumberPicker(mContext);
        bpmPicker.setMaxValue(BHRVbpmAry.length);
        bpmPicker.setMinValue(1);
        bpmPicker.setValue(BHRVbpmSelectTag + 1);
        bpmPicker.setWrapSelectorWheel(false);
        bpmPicker.setDisplayedValues(BHRVbpmAry);

        final NumberPicker ratioPicker = new NumberPicker(mContext);
        ratioPicker.setMaxValue(BHRVbpmRatioAry.length);
        ratioPicker.setMinValue(1);
        ratioPicker.setValue(BHRVRatioSelectTag + 1);
        ratioPicker.setWrapSelectorWheel(false);
        ratioPicker.setDisplayedValues(BHRVbpmRatioAry);

        LinearLayout.LayoutParams params_rg  = new LinearLayout.LayoutParams(numberPickerWidth, numberPickerWidth);
        params_rg.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams bpmPickerParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bpmPickerParams.weight = 1.0f;

        LinearLayout.LayoutParams ratioPickerParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratioPickerParams.weight = 1.0f;

        layout.setLayoutParams(params_rg);
        layout.addView(bpmPicker,bpmPickerParams);
        layout.addView(ratioPicker,ratioPickerParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);

        builder.setCancelable(false).setPositiveButton(R.string.String_Alert_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BHRVRatioSelectTag = ratioPicker.getValue() - 1;
                BHRVbpmSelectTag = bpmPicker.getValue() - 1;
                BHRVbpm = Double.valueOf(BHRVbpmAry[BHRVbpmSelectTag]);

                SpannableString bpmLabel = new SpannableString(BHRVbpmAry[BHRVbpmSelectTag] + "\n" + getContext().getString(R.string.String_Bpm));
                bpmLabel.setSpan(new AbsoluteSizeSpan(36, true), 0,  BHRVbpmAry[BHRVbpmSelectTag].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btn_set_bpm.setText(bpmLabel);
            }
        }).setNegativeButton(R.string.String_Alert_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Plays the inhale or exhale cue while a session runs in music mode 2. If a player is null or
     * in an invalid state, the call throws and the error is only logged.
     */
    public void playInOutMedia(boolean anim_mode) {
        try {
            if (modeTestStart && animSelMusicMode == 2) {
                if (anim_mode) {
                    bhrvInPlayer.start();
                } else {
                    bhrvOutPlayer.start();
                }
            }
        } catch (Exception e) {
            Log.e("playInOutMedia", "Error:" + e.getLocalizedMessage());
        }
    }

}
