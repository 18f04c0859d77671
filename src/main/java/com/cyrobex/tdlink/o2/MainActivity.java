/*
 * Hosts the main screen and routes everything that reaches it. onCreate builds the views, puts the
 * sleep page in the content area, registers the meter receiver, the local push-message receiver
 * and the EventBus subscriber, and starts KeepBleService; onDestroy undoes those registrations.
 * Tab clicks swap the page through showPage, which also keeps exactly one tab selected, while the
 * top-bar buttons open full-screen dialogs. Message state lives in shared preferences: showNotify
 * and the online-doctor button write HAS_NOTIFY, UNREAD_NOTIFY and ORDER_NUM, and
 * updateAccountType reads them back into the badge. The static fields sOnResume and mAct expose
 * this instance's state to other components.
 */
package com.cyrobex.tdlink.o2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.fragment.DataBHRVFragment;
import com.cyrobex.tdlink.o2.fragment.DataFragment;
import com.cyrobex.tdlink.o2.fragment.DataHRVFragment;
import com.cyrobex.tdlink.o2.fragment.OnlineDrWebFragment;
import com.cyrobex.tdlink.o2.fragment.RecordListFragment;
import com.cyrobex.tdlink.o2.fragment.RegisterWebFragment;
import com.cyrobex.tdlink.o2.fragment.SettingMainFragment;
import com.cyrobex.tdlink.o2.fragment.SummaryReportFragment;
import com.cyrobex.tdlink.o2.http.DownloadFileTask;
import com.cyrobex.tdlink.o2.http.UnzipFileTask;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.model.DownloadFileEvent;
import com.cyrobex.tdlink.o2.model.RegisterFinishEvent;
import com.cyrobex.tdlink.o2.receiver.MeterConnectReceiver;
import com.cyrobex.tdlink.o2.service.KeepBleService;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.GooglePay;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's start screen: a top bar (settings, history, online doctor with its message badge,
 * meter connection state), a content area holding one page (sleep, HRV, breathing, summary) and
 * the page tabs. Settings, history and online doctor open as full-screen dialogs over it.
 */
public class MainActivity extends AppCompatActivity implements MeterConnectReceiver.Callback {
    public static final String TAG = "MainActivity";

    /** ReportAct is started with this request code by the pages and the history list. */
    private static final int REQUEST_REPORT = 9;
    /** Purchases started from the licence page (LicenseFragmentNew) come back with this code. */
    private static final int REQUEST_GOOGLE_PAY = 10001;
    /**
     * Request code of the runtime permission request made by requestPermissions().
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /** True between onResume and onPause; the meter service reads it. */
    public static boolean sOnResume = false;
    /** The running instance (set in onCreate, cleared in onDestroy), for dialogs from receivers. */
    public static MainActivity mAct;

    public View maintop_layout;
    public ImageButton btn_online_dr;
    public ImageView img_notify;
    private ImageView btn_ble_state;
    private View btn_setting;
    private View btn_record;
    private Button btn_tab_sleep;
    private Button btn_tab_hrv;
    private Button btn_tab_bhrv;
    private Button btn_tab_summary;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; it calls back into
     * updateBleState, updateAccountType and batteryAlert on this activity.
     */
    private MeterConnectReceiver mMeterConnectReceiver;

    /** Push messages received while the app runs (sent by MyFirebaseService). */
    private final BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // newMessage is true here, so each broadcast raises the unread count by one; when the
            // extra is missing the stored order number is left as it was.
            showNotify(intent.getStringExtra("order_num"), true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAct = this;
        findViews();
        setListeners();

        // On recreation the FragmentManager restores the page that was shown, so a fresh sleep
        // page is added only on a first start.
        if (savedInstanceState == null) {
            showPage(DataFragment.newInstance(), "DataFragment", btn_tab_sleep);
        }

        // MeterStartAction is left to the receiver declared in the manifest.
        mMeterConnectReceiver = new MeterConnectReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MeterConnectReceiver.MeterConnectAction);
        filter.addAction(MeterConnectReceiver.MeterDisconnectAction);
        filter.addAction(MeterConnectReceiver.BatteryAlert);
        filter.addAction(MeterConnectReceiver.MeterAccountType);
        // Not exported: broadcasts of these actions sent by other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(this, mMeterConnectReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Local broadcasts stay inside the process; this receiver is removed again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotifyReceiver, new IntentFilter("local.notify.intent"));
        // Stays registered until onDestroy, so the MAIN-thread subscribers below also get events
        // while the activity is stopped.
        EventBus.getDefault().register(this);

        // The watchdog that restarts the meter service while a sleep recording runs.
        startService(new Intent(this, KeepBleService.class));
        // First start: the documents bundle (guides, FAQ) is fetched into the settings table.
        if (!SharePreferencesUtils.checkSharedPreferencesKey(this, "app_manual_ver")) {
            // Runs only while the key app_manual_ver is absent from shared preferences; the
            // finished download comes back as a DownloadFileEvent to onDownloadFileEvent.
            new DownloadFileTask(this, 6).execute("FAQFile.zip");
        }

        // The badge and the online-doctor button first follow the stored values; checkConsultEn in
        // onResume refreshes them from the server.
        updateAccountType();
        // A start from a notification carries its extras in the launch intent; later ones arrive
        // through onNewIntent.
        handleExtras(getIntent());
        requestPermissions();
    }

    private void findViews() {
        maintop_layout = findViewById(R.id.maintop_layout);
        btn_online_dr = (ImageButton) findViewById(R.id.btn_online_dr);
        img_notify = (ImageView) findViewById(R.id.img_notify);
        btn_ble_state = (ImageView) findViewById(R.id.btn_ble_state);
        btn_setting = findViewById(R.id.btn_setting);
        btn_record = findViewById(R.id.btn_record);
        btn_tab_sleep = (Button) findViewById(R.id.btn_tab_sleep);
        btn_tab_hrv = (Button) findViewById(R.id.btn_tab_hrv);
        btn_tab_bhrv = (Button) findViewById(R.id.btn_tab_bhrv);
        btn_tab_summary = (Button) findViewById(R.id.btn_tab_summary);
    }

    private void setListeners() {
        btn_tab_sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab of the page already shown does nothing, so that page and its
                // state are not rebuilt; the other tabs follow the same rule.
                if (!(currentPage() instanceof DataFragment)) {
                    showPage(DataFragment.newInstance(), "DataFragment", btn_tab_sleep);
                }
            }
        });
        btn_tab_hrv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(currentPage() instanceof DataHRVFragment)) {
                    showPage(DataHRVFragment.newInstance(), "DataHRVFragment", btn_tab_hrv);
                }
            }
        });
        btn_tab_bhrv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(currentPage() instanceof DataBHRVFragment)) {
                    showPage(DataBHRVFragment.newInstance(), "DataBHRVFragment", btn_tab_bhrv);
                }
            }
        });
        btn_tab_summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SummaryReportFragment.TAG is "RegisterWebFragment", so the class name is the tag.
                if (!(currentPage() instanceof SummaryReportFragment)) {
                    showPage(SummaryReportFragment.newInstance(), "SummaryReportFragment", btn_tab_summary);
                }
            }
        });
        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingMainFragment.newInstance().show(getSupportFragmentManager(), SettingMainFragment.TAG);
            }
        });
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown under RecordListFragment.TAG, which onKeyDown looks up to hand the back
                // key to this list.
                RecordListFragment.newInstance().show(getSupportFragmentManager(), RecordListFragment.TAG);
            }
        });
        btn_online_dr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the consultation page reads the messages: the badge is cleared.
                SharePreferencesUtils.setValueToSharedPreferences(MainActivity.this, PreferenceKey.IS_FR_ONLINE_DR_EXIST, true);
                SharePreferencesUtils.setValueToSharedPreferences(MainActivity.this, PreferenceKey.HAS_NOTIFY, false);
                SharePreferencesUtils.setValueToSharedPreferences(MainActivity.this, PreferenceKey.UNREAD_NOTIFY, 0);
                // The badge is hidden at once; since HAS_NOTIFY is now false, updateAccountType
                // keeps it hidden on later resumes too.
                img_notify.setVisibility(View.GONE);
                OnlineDrWebFragment.newInstance().show(getSupportFragmentManager(), OnlineDrWebFragment.TAG);
            }
        });
    }

    private Fragment currentPage() {
        // commit() is asynchronous, so right after showPage this can still return the previous
        // page, or null on a first start.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private void showPage(Fragment page, String tag, Button tab) {
        // replace removes the page shown before, so only one page lives in the content area.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, page, tag)
                .commit();
        // Exactly one tab ends selected, the one passed in; for example showPage(..., btn_tab_hrv)
        // leaves only btn_tab_hrv selected.
        btn_tab_sleep.setSelected(tab == btn_tab_sleep);
        btn_tab_hrv.setSelected(tab == btn_tab_hrv);
        btn_tab_bhrv.setSelected(tab == btn_tab_bhrv);
        btn_tab_summary.setSelected(tab == btn_tab_summary);
    }

    /**
     * Extras of a start from a notification: MyFirebaseService's (title, content, order_num) show
     * the message badge; MeasurementService's (START_BY_MEASUREMENT_SERVICE, STATE) bring back the
     * sleep page.
     */
    private void handleExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        // hasExtra("title") counts even when its value is null, and order_num alone also
        // qualifies; newMessage is false, so opening from a notification does not raise the unread
        // count.
        if (intent.hasExtra("title") || intent.getStringExtra("order_num") != null) {
            showNotify(intent.getStringExtra("order_num"), false);
        }
        // Only a start by the service while another page is shown swaps pages; a sleep page
        // already shown is kept.
        if (intent.getBooleanExtra(MeasurementService.START_BY_MEASUREMENT_SERVICE, false)
                && !(currentPage() instanceof DataFragment)) {
            showPage(DataFragment.newInstance(), "DataFragment", btn_tab_sleep);
        }
    }

    /** Stores the message state (order number for the consultation page) and shows the badge. */
    private void showNotify(String orderNum, boolean newMessage) {
        // A null or empty order number keeps the one stored before.
        if (orderNum != null && !orderNum.equalsIgnoreCase("")) {
            SharePreferencesUtils.setValueToSharedPreferences(this, PreferenceKey.ORDER_NUM, orderNum);
        }
        SharePreferencesUtils.setValueToSharedPreferences(this, PreferenceKey.HAS_NOTIFY, true);
        if (newMessage) {
            // Example: UNREAD_NOTIFY 2 becomes 3 for a broadcast, while a launch from a
            // notification (newMessage false) leaves it at 2.
            int unread = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.UNREAD_NOTIFY, 0);
            SharePreferencesUtils.setValueToSharedPreferences(this, PreferenceKey.UNREAD_NOTIFY, unread + 1);
        }
        img_notify.setVisibility(View.VISIBLE);
    }

    /** Asks for the permissions BLE scanning/connecting and notifications need. */
    private void requestPermissions() {
        // Example: on Android 13 with nothing granted, all four permissions are asked for in one
        // request; on Android 11 only fine location is asked for; when everything is granted, no
        // request is made.
        List<String> wanted = new ArrayList<String>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /** Asks the server whether online consultation is enabled (Consult_En), then updates the top bar. */
    private void checkConsultEn() {
        String userId = SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.USER_ID, "").toString();
        // With no logged-in user (empty USER_ID), no request is sent and the top bar stays as
        // stored.
        if (userId.equalsIgnoreCase("")) {
            return;
        }
        HttpUtils.accountCheckConsultEn(this, new OnCallbackListener() {
            @Override
            public void onCallback() {
                // Posted to the UI thread because updateAccountType changes views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAccountType();
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sOnResume and IsBecameBackground are reset here and set back in onPause and onStop, so
        // together they follow the foreground state.
        sOnResume = true;
        SharePreferencesUtils.setValueToSharedPreferences(this, PreferenceKey.IsBecameBackground, false);
        // Example: with a GATT connection open the meter icon is drawn at full opacity (1),
        // otherwise at 0.2.
        updateBleState(MeterConnectionService.mMeterConnectGatt != null ? 1f : 0.2f);
        updateAccountType();
        // Runs on every resume, so each return to the screen asks the server again when a user is
        // logged in.
        checkConsultEn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sOnResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set in onStop rather than onPause, so a dialog or partial cover that only pauses the
        // activity does not count as background.
        SharePreferencesUtils.setValueToSharedPreferences(this, PreferenceKey.IsBecameBackground, true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the three registrations from onCreate; KeepBleService, started in onCreate, is
        // not stopped here.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotifyReceiver);
        unregisterReceiver(mMeterConnectReceiver);
        // Another instance created meanwhile may own mAct, so it is cleared only while it still
        // points to this one.
        if (mAct == this) {
            mAct = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code counts here; ReportAct always answers RESULT_OK.
        if (requestCode == REQUEST_REPORT) {
            // Back from a sleep report: the page is rebuilt so it shows the current records.
            Fragment page = currentPage();
            if (page != null) {
                // Detaching destroys the page's view and attaching creates it again, so the page
                // reloads its data; commitNow runs each step at once and in this order.
                getSupportFragmentManager().beginTransaction().detach(page).commitNow();
                getSupportFragmentManager().beginTransaction().attach(page).commitNow();
            }
        } else if (requestCode == REQUEST_GOOGLE_PAY) {
            // When GooglePay has no helper, the purchase result is dropped.
            if (GooglePay.getInStance().mHelper != null) {
                GooglePay.getInStance().mHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back goes to the web pages first (their own history), then to the history list; otherwise
     * the default handling (back stack, then leave).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment web = fm.findFragmentByTag(RegisterWebFragment.TAG);
            // The web page gets the key only while it is visible, and the key counts as handled
            // whatever the page does with it.
            if (web instanceof RegisterWebFragment && web.isVisible()) {
                ((RegisterWebFragment) web).onKeyDown(keyCode, event);
                return true;
            }
            Fragment record = fm.findFragmentByTag(RecordListFragment.TAG);
            // The history list is checked with isAdded, so it takes the key for as long as it is
            // in the fragment manager.
            if (record instanceof RecordListFragment && record.isAdded()) {
                ((RecordListFragment) record).onKeyDown(keyCode, event);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A meter connected (1) or disconnected (0.2): shown as the opacity of the meter icon. */
    @Override
    public void updateBleState(float bleState) {
        btn_ble_state.setAlpha(bleState);
    }

    /** The account changed (login, logout, synced records): the top bar follows the stored state. */
    @Override
    public void updateAccountType() {
        int consultEn = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.Consult_En, 0);
        // Any Consult_En other than 1, including the default 0 when nothing is stored, hides the
        // online-doctor button.
        btn_online_dr.setVisibility(consultEn == 1 ? View.VISIBLE : View.GONE);
        boolean hasNotify = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.HAS_NOTIFY, false);
        img_notify.setVisibility(hasNotify ? View.VISIBLE : View.GONE);
    }

    @Override
    public void batteryAlert() {
        // Called by the receiver on a BatteryAlert broadcast; the dialog is shown over this
        // activity.
        AlertDialogUtils.showOK(this, getString(R.string.String_Alert_Warning), getString(R.string.String_Alert_LowBattery));
    }

    /** Posted by RegisterWebFragment after a login or registration. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFinishEvent(RegisterFinishEvent event) {
        // checkConsultEn asks the server only when USER_ID is not empty, so this refresh follows a
        // login.
        checkConsultEn();
    }

    /** Posted by DownloadFileTask when a content bundle was downloaded: it is unpacked into the settings table. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFileEvent(DownloadFileEvent event) {
        // A new SettingDao is made on the opened database for each event; the event's category and
        // file name choose what UnzipFileTask unpacks.
        SettingDao settingDao = new SettingDao(DbHelper.getDbHelper(this).openDb());
        new UnzipFileTask(this, settingDao, event.getCategory()).execute(event.getFileName());
    }
}
