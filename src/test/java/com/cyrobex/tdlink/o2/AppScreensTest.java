package com.cyrobex.tdlink.o2;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.fragment.DataBHRVFragment;
import com.cyrobex.tdlink.o2.fragment.DataFragment;
import com.cyrobex.tdlink.o2.fragment.DataHRVFragment;
import com.cyrobex.tdlink.o2.fragment.LicenseFragmentNew;
import com.cyrobex.tdlink.o2.fragment.RecordListFragment;
import com.cyrobex.tdlink.o2.fragment.RegisterWebFragment;
import com.cyrobex.tdlink.o2.fragment.ReportFragment;
import com.cyrobex.tdlink.o2.fragment.SettingAboutFragment;
import com.cyrobex.tdlink.o2.fragment.SettingCareFragment;
import com.cyrobex.tdlink.o2.fragment.SettingExportFragment;
import com.cyrobex.tdlink.o2.fragment.SettingFAQDisplayView;
import com.cyrobex.tdlink.o2.fragment.SettingFAQDisplayView2;
import com.cyrobex.tdlink.o2.fragment.SettingFAQFragment;
import com.cyrobex.tdlink.o2.fragment.SettingMainFragment;
import com.cyrobex.tdlink.o2.fragment.SettingaAdvanceFragment;
import com.cyrobex.tdlink.o2.fragment.SummaryReportFragment;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.service.MyFirebaseService;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.GooglePay;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import webstub.WebServiceStub;

import static com.cyrobex.tdlink.o2.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens as a user reaches them: MainActivity with its pages, tabs and top-bar
 * dialogs, the sleep report and what it leads to, the licence screen with the billing stand-in,
 * and push messages. The web service is the loopback stand-in (webstub.WebServiceStub).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppScreensTest {
    private Application app;
    /**
     * Stays null for tests that never start MainActivity, and appStartsOnSleepPage sets it back to
     * null after its own destroy, so tearDown skips the lifecycle calls.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String userId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WebServiceStub.start();
        AppHost.installProviders();
        // Process-wide state of the app that outlives one test
        PreferenceKey.Login_FirstShow_Type = 0;
        PreferenceKey.BLE_ShowHelp_Type = 1;   // no meter-pairing page on the first screen
        // A GooglePay instance created in an earlier test's application is dropped here.
        GooglePay.googlePay = null;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish(controller);
    }

    // ---- jobs ----

    /** A signed-in user starts the app on the sleep page, with the top bar shown. */
    @Test
    public void appStartsOnSleepPage() {
        signIn();
        startMain();
        // The page in the content frame must also be the one registered under the tag
        // "DataFragment".
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(page instanceof DataFragment);
        assertEquals(page, main.getSupportFragmentManager().findFragmentByTag("DataFragment"));
        assertEquals(View.VISIBLE, main.maintop_layout.getVisibility());
        assertTrue(main.findViewById(R.id.btn_tab_sleep).isSelected());
        assertTrue(MainActivity.sOnResume);
        assertEquals(main, MainActivity.mAct);
        // The Boolean default true picks getBoolean, and getting false proves the activity
        // actually wrote the key rather than the default being returned.
        assertEquals(false, SharePreferencesUtils.getValueFromSharedPreferences(app, "ISBecameBackground", true));
        // BLE and notification permissions are asked for at the start
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        List<String> asked = Arrays.asList(ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertTrue(asked.toString(), asked.contains("android.permission.BLUETOOTH_SCAN"));
        assertTrue(asked.contains("android.permission.BLUETOOTH_CONNECT"));
        assertTrue(asked.contains("android.permission.POST_NOTIFICATIONS"));

        controller.pause().stop();
        assertFalse(MainActivity.sOnResume);
        // The default is now false, so true can only come from the value written when the activity
        // stopped.
        assertEquals(true, SharePreferencesUtils.getValueFromSharedPreferences(app, "ISBecameBackground", false));
        controller.destroy();
        // The controller is nulled after this test's own destroy so tearDown does not destroy the
        // activity a second time.
        controller = null;
        assertNull(MainActivity.mAct);
    }

    /** The first start without a user shows the sign-in page; back returns to the sleep page. */
    @Test
    public void firstStartWithoutUserShowsRegisterPage() {
        // There is no signIn here, and setUp left Login_FirstShow_Type at 0.
        startMain();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(page instanceof RegisterWebFragment);
        // The bar is INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.maintop_layout.getVisibility());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key only starts a fragment transaction, and idle runs it before the page is
        // checked.
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DataFragment);
    }

    /** Each tab shows its page; the sleep tab goes back to the sleep page. */
    @Test
    public void tabsShowTheirPages() {
        signIn();
        startMain();
        click(main.findViewById(R.id.btn_tab_hrv));
        assertTrue(currentPage(main) instanceof DataHRVFragment);
        assertTrue(main.findViewById(R.id.btn_tab_hrv).isSelected());
        assertEquals(View.VISIBLE, main.maintop_layout.getVisibility());

        click(main.findViewById(R.id.btn_tab_bhrv));
        assertTrue(currentPage(main) instanceof DataBHRVFragment);

        click(main.findViewById(R.id.btn_tab_summary));
        assertTrue(currentPage(main) instanceof SummaryReportFragment);
        assertNotNull(currentPage(main).getView().findViewById(R.id.btn_sleep_report));

        click(main.findViewById(R.id.btn_tab_sleep));
        assertTrue(currentPage(main) instanceof DataFragment);
        assertFalse(main.findViewById(R.id.btn_tab_summary).isSelected());
        // idleFor moves the paused looper's clock 5 s ahead and runs the delayed tasks due in that
        // time while the activity is still alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the summary's refresh went with it
    }

    /** Settings open over the page, each sub-screen opens and closes, and back restores the top bar. */
    @Test
    public void settingsAndTheirSubScreensOpenAndClose() {
        signIn();
        startMain();
        click(main.findViewById(R.id.btn_setting));
        // Settings open as a dialog that is not in the content frame, so the test finds them by
        // tag instead of by container id.
        SettingMainFragment settings = (SettingMainFragment) main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG);
        assertNotNull(settings);
        assertTrue(settings.getShowsDialog());
        assertEquals(View.INVISIBLE, main.maintop_layout.getVisibility());

        // All sub-screens share the tag "FRAGMENT_SETTING_METER" in the settings' child manager.
        // Each one is closed before the next opens, so the tag lookup only ever finds the screen
        // under test.
        openAndClose(settings, R.id.btn_pair_meter, MeterPreferenceDialog.class);
        openAndClose(settings, R.id.btn_export, SettingExportFragment.class);
        openAndClose(settings, R.id.btn_faq, SettingFAQFragment.class);
        openAndClose(settings, R.id.btn_about, SettingAboutFragment.class);
        openAndClose(settings, R.id.btn_care, SettingCareFragment.class);
        openAndClose(settings, R.id.btn_advance, SettingaAdvanceFragment.class);

        click(settings.getView().findViewById(R.id.btn_back));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG));
        assertEquals(View.VISIBLE, main.maintop_layout.getVisibility());
    }

    /** The history list opens from the top bar, switches its four tabs and closes. */
    @Test
    public void historyListOpensWithItsTabs() {
        signIn();
        startMain();
        click(main.findViewById(R.id.btn_record));
        RecordListFragment list = (RecordListFragment) main.getSupportFragmentManager().findFragmentByTag(RecordListFragment.TAG);
        assertNotNull(list);
        assertEquals(View.INVISIBLE, main.maintop_layout.getVisibility());
        View root = list.getView();
        ViewFlipper vf = root.findViewById(R.id.vf);
        // The buttons do not map to children in order: title1 shows child 3, title3 child 1,
        // title4 child 2 and title2 child 0.
        click(root.findViewById(R.id.btn_record_title1));
        assertEquals(3, vf.getDisplayedChild());
        click(root.findViewById(R.id.btn_record_title3));
        assertEquals(1, vf.getDisplayedChild());
        click(root.findViewById(R.id.btn_record_title4));
        assertEquals(2, vf.getDisplayedChild());
        click(root.findViewById(R.id.btn_record_title2));
        assertEquals(0, vf.getDisplayedChild());
        assertNotNull(((ListView) root.findViewById(R.id.record_listview)).getAdapter());

        // Back through the activity, as a hardware key the app forwards
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(RecordListFragment.TAG));
        assertEquals(View.VISIBLE, main.maintop_layout.getVisibility());
    }

    /** Without consultation the button is hidden. */
    @Test
    public void onlineDoctorHiddenWithoutConsultation() {
        signIn();
        startMain();
        // The button is GONE, not INVISIBLE, so it takes no space in the layout.
        assertEquals(View.GONE, main.btn_online_dr.getVisibility());
    }

    /**
     * The summary page's sleep report opens ReportAct for the latest record; it leads to the report
     * guide and to the record's note, and returns to the app with its result.
     */
    @Test
    public void sleepReportLeadsToGuideAndNote() throws Exception {
        signIn();
        // The record index must exist before startMain. Its single line, ended with CRLF, names
        // the file "S202403150130.txt", and the report intent later carries that name without
        // ".txt".
        File dir = new File(app.getExternalFilesDir(null), "Spo2File");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "RLfile_local.txt"));
        w.write("S202403150130.txt,2024-03-15 01:30,2024-03-15 09:00,--,1.5,0.8,0.2,27000\r\n");
        w.close();
        startMain();
        click(main.findViewById(R.id.btn_tab_summary));
        click(currentPage(main).getView().findViewById(R.id.btn_sleep_report));

        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(forResult);
        // The summary page starts ReportAct for a result with request code 9, the code that is
        // passed back in receiveResult below.
        assertEquals(9, forResult.requestCode);
        assertEquals(ReportAct.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("S202403150130", forResult.intent.getStringExtra("sleep_file_name"));

        // The recorded intent is replayed into a real ReportAct, because Robolectric only records
        // started activities and never runs them.
        ActivityController<ReportAct> reportController = Robolectric.buildActivity(ReportAct.class, forResult.intent).setup();
        ReportAct report = reportController.get();
        idle();
        Fragment web = report.getSupportFragmentManager().findFragmentById(R.id.report_content);
        assertTrue(web instanceof ReportFragment);

        click(report.findViewById(R.id.btn_guide));
        Intent guide = shadowOf(report).getNextStartedActivity();
        assertEquals(SleepGuideAct.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("contType", 0));
        SleepGuideAct guideAct = Robolectric.buildActivity(SleepGuideAct.class, guide).setup().get();
        assertEquals(View.VISIBLE, guideAct.webDisplayView.getVisibility());
        click(guideAct.btn_back);
        assertTrue(guideAct.isFinishing());

        click(report.findViewById(R.id.btn_note));
        Intent note = shadowOf(report).getNextStartedActivity();
        assertEquals(SleepNoteAct.class.getName(), note.getComponent().getClassName());
        // The note screen gets the file name with ".txt", while the report itself got it without.
        assertEquals("S202403150130.txt", note.getStringExtra("sleep_file_name"));
        SleepNoteAct noteAct = Robolectric.buildActivity(SleepNoteAct.class, note).setup().get();
        final RecyclerView questions = noteAct.findViewById(R.id.question_list);
        // The questions fill in only after background work on a real thread, so one idle is not
        // enough and the test polls instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return questions.getAdapter() != null && questions.getAdapter().getItemCount() > 0;
            }
        });
        assertTrue(questions.getAdapter() instanceof SleepQAAdapter);

        click(report.btn_back);
        assertTrue(report.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // The result is handed back by hand because Robolectric does not pass a finished
        // activity's result to the caller.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(currentPage(main) instanceof SummaryReportFragment);
        assertNotNull(currentPage(main).getView());
    }

    /** HRV without an HRV licence: start opens the licence screen and the page stays locked. */
    @Test
    public void lockedHrvOpensLicenceScreenAndStaysLocked() {
        signIn();
        // This is written as an Integer, so the reads below use the Integer default -1, which
        // cannot be confused with the stored 0.
        SharePreferencesUtils.setValueToSharedPreferences(app, "hrv_member_type", 0);
        startMain();
        click(main.findViewById(R.id.btn_tab_hrv));
        DataHRVFragment hrv = (DataHRVFragment) currentPage(main);
        assertLocked(hrv);
        click(hrv.getView().findViewById(R.id.ib_import));
        // The licence screen lives in the HRV page's child fragment manager, not the activity's.
        LicenseFragmentNew licence = (LicenseFragmentNew) hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        assertNotNull(licence);
        assertTrue(licence.getShowsDialog());

        click(licence.btn_back);
        assertNull(hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        assertEquals(0, SharePreferencesUtils.getValueFromSharedPreferences(app, "hrv_member_type", -1));
        assertLocked(hrv);

        // Opening it a second time proves that closing it left nothing behind that blocks a new
        // dialog.
        click(hrv.getView().findViewById(R.id.ib_import));
        assertNotNull(hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        assertLocked(hrv);
    }

    /**
     * Buying from the licence screen: the billing stand-in is bound, refuses the buy intent, no
     * purchase screen starts and the feature stays locked.
     */
    @Test
    public void buyingFromLicenceScreenStaysUnpaid() throws Exception {
        // The count is read on the test thread while the billing call can arrive on another
        // thread, so an atomic counter is used.
        final AtomicInteger buyRequests = new AtomicInteger();
        IInAppBillingService.StandIn billing = new IInAppBillingService.StandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                buyRequests.incrementAndGet();
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        // The binder is registered before startMain so that the app's bind request on start
        // connects to it.
        AppHost.serveBilling(billing);

        signIn();
        SharePreferencesUtils.setValueToSharedPreferences(app, "hrv_member_type", 0);
        startMain();
        click(main.findViewById(R.id.btn_tab_hrv));
        DataHRVFragment hrv = (DataHRVFragment) currentPage(main);
        click(hrv.getView().findViewById(R.id.ib_import));
        LicenseFragmentNew licence = (LicenseFragmentNew) hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        // This drains the recorded for-result starts, which include the permission request from
        // startup, so the assertNull below can only be broken by a purchase screen.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the start's permission request
        }
        click(licence.bnt_hrv_price_month);

        // The buy request comes from a background thread, so the test waits until exactly one has
        // arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buyRequests.get() == 1;
            }
        });
        // Lets any reply the app posted to the main thread run before the test checks that no
        // purchase screen started.
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, SharePreferencesUtils.getValueFromSharedPreferences(app, "hrv_member_type", -1));
        assertNotNull(hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        // A purchase result nobody asked for is not taken
        assertFalse(GooglePay.getInStance().mHelper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));

        click(licence.btn_back);
        click(hrv.getView().findViewById(R.id.ib_import));
        assertNotNull(hrv.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        assertEquals(0, SharePreferencesUtils.getValueFromSharedPreferences(app, "hrv_member_type", -1));
        assertLocked(hrv);
    }

    /** The licence activity embeds the licence page; its back button closes the activity. */
    @Test
    public void licenceActivityEmbedsLicencePage() {
        signIn();
        LicensActNew act = Robolectric.buildActivity(LicensActNew.class).setup().get();
        // This page is embedded in the activity's layout, so it is found by id, and getShowsDialog
        // is false.
        LicenseFragmentNew page = (LicenseFragmentNew) act.getSupportFragmentManager().findFragmentById(R.id.fragmentLicense);
        assertNotNull(page);
        assertFalse(page.getShowsDialog());
        assertTrue(page.bnt_hrv_price_month.isEnabled());
        click(page.btn_back);
        assertTrue(act.isFinishing());
    }

    /** A push message posts a notification that opens MainActivity with its extras, and shows the badge; a second one opens with its own. */
    @Test
    public void pushMessageShowsNotificationAndBadge() {
        signIn();
        startMain();
        assertEquals(View.GONE, main.img_notify.getVisibility());

        // The service is created through Robolectric and its callback is called directly, without
        // going through Firebase delivery.
        MyFirebaseService service = Robolectric.buildService(MyFirebaseService.class).create().get();
        Bundle push = new Bundle();
        // The gcm.n. entries make up the notification part of the message, and order_num travels
        // as a data entry.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Consultation");
        push.putString("gcm.n.body", "The doctor has answered");
        push.putString("order_num", "A123");
        service.onMessageReceived(new RemoteMessage(push));
        idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification's PendingIntent is unwrapped through its shadow to get the intent it
        // would start.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A123", open.getStringExtra("order_num"));
        // The badge appears on the MainActivity that is already running, without a restart.
        assertEquals(View.VISIBLE, main.img_notify.getVisibility());
        assertEquals(true, SharePreferencesUtils.getValueFromSharedPreferences(app, "has_notify", false));
        assertEquals(1, SharePreferencesUtils.getValueFromSharedPreferences(app, "unread_notify", 0));
        assertEquals("A123", SharePreferencesUtils.getValueFromSharedPreferences(app, "order_num", ""));

        push.putString("gcm.n.title", "Consultation 2");
        push.putString("order_num", "B456");
        service.onMessageReceived(new RemoteMessage(push));
        idle();
        // The second message does not add a notification. The only one shown now opens with the
        // new order number.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("B456", open.getStringExtra("order_num"));
    }

    /** The report guide shows the stored PDF when it is there, else the web page. */
    @Test
    public void reportGuideIsPdfWhenStoredElseWebPage() {
        signIn();
        Intent guide = new Intent(app, SleepGuideAct.class).putExtra("contType", 1).putExtra("filename", "S202403150130");
        SleepGuideAct web = Robolectric.buildActivity(SleepGuideAct.class, guide).setup().get();
        assertEquals(View.VISIBLE, web.webDisplayView.getVisibility());
        assertEquals(View.GONE, web.pdfView.getVisibility());
        // Without a stored PDF the guide loads the server copy: the api_ip string followed by
        // /HEFile/info_en.pdf.
        assertEquals(app.getString(R.string.api_ip) + "/HEFile/info_en.pdf", shadowOf(web.webDisplayView).getLastLoadedUrl());

        // The report guide looks for the stored name report_guide_en.pdf, while the FAQ guide
        // below looks for info_en.pdf.
        storePdf("report_guide_en.pdf");
        SleepGuideAct pdf = Robolectric.buildActivity(SleepGuideAct.class, guide).setup().get();
        assertEquals(View.VISIBLE, pdf.pdfView.getVisibility());
        assertEquals(View.GONE, pdf.webDisplayView.getVisibility());
    }

    /** The FAQ's report guide (settings > FAQ) shows the stored PDF when it is there, else the web page. */
    @Test
    public void faqReportGuideIsPdfWhenStoredElseWebPage() {
        signIn();
        SharePreferencesUtils.setValueToSharedPreferences(app, "MailState", 1);
        startMain();
        SettingFAQDisplayView shown = openFaqReportGuide();
        assertEquals(View.VISIBLE, shown.webDisplayView.getVisibility());
        assertEquals(View.GONE, shown.pdfView.getVisibility());
        // In the FAQ the same server file is wrapped in the docs.google.com gview viewer address
        // instead of being loaded directly.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + app.getString(R.string.api_ip) + "/HEFile/info_en.pdf",
                shadowOf(shown.webDisplayView).getLastLoadedUrl());
        closeFaqReportGuide(shown);

        storePdf("info_en.pdf");
        shown = openFaqReportGuide();
        assertEquals(View.VISIBLE, shown.pdfView.getVisibility());
        assertEquals(View.GONE, shown.webDisplayView.getVisibility());
        closeFaqReportGuide(shown);
        assertEquals(View.VISIBLE, main.maintop_layout.getVisibility());

        // The sleep-apnoea document without its local copy: the web page
        SettingFAQDisplayView2 apnoea = SettingFAQDisplayView2.newInstance(2, "");
        // This dialog goes straight into the activity's manager and is never closed. tearDown
        // destroys it along with the activity.
        apnoea.show(main.getSupportFragmentManager(), "FAQ2");
        idle();
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + app.getString(R.string.api_ip) + "/HEFile/osa_info_en.pdf",
                shadowOf(apnoea.webDisplayView).getLastLoadedUrl());
    }

    // ---- helpers ----

    private void signIn() {
        userId = AppHost.signIn("user@example.com");
    }

    private void startMain() {
        // setup takes the activity through create, start, resume and visible. The extra idle runs
        // what those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private SettingFAQDisplayView openFaqReportGuide() {
        click(main.findViewById(R.id.btn_setting));
        SettingMainFragment settings = (SettingMainFragment) main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG);
        click(settings.getView().findViewById(R.id.btn_faq));
        // The FAQ is in the settings' child manager and the guide is in the FAQ's child manager,
        // both under the shared tag.
        SettingFAQFragment faq = (SettingFAQFragment) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        click(faq.getView().findViewById(R.id.btn_report));
        SettingFAQDisplayView shown = (SettingFAQDisplayView) faq.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        assertNotNull(shown);
        return shown;
    }

    /** Back out of the guide, the FAQ and the settings. */
    private void closeFaqReportGuide(SettingFAQDisplayView shown) {
        // The parents are taken before the guide closes, because the guide is detached from them
        // afterwards.
        SettingFAQFragment faq = (SettingFAQFragment) shown.getParentFragment();
        SettingMainFragment settings = (SettingMainFragment) faq.getParentFragment();
        click(shown.btn_back);
        assertNull(faq.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        click(faq.getView().findViewById(R.id.btn_back));
        click(settings.getView().findViewById(R.id.btn_back));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG));
    }

    /** Opens a settings sub-screen with its button and closes it with its back button. */
    private void openAndClose(SettingMainFragment settings, int buttonId, Class<? extends DialogFragment> screen) {
        click(settings.getView().findViewById(buttonId));
        FragmentManager fm = settings.getChildFragmentManager();
        Fragment shown = fm.findFragmentByTag("FRAGMENT_SETTING_METER");
        assertNotNull(screen.getSimpleName(), shown);
        // The class must match exactly, so a subclass of the expected screen fails.
        assertEquals(screen, shown.getClass());
        assertTrue(shown.isAdded());
        click(shown.getView().findViewById(R.id.btn_back));
        assertNull(screen.getSimpleName() + " still open", fm.findFragmentByTag("FRAGMENT_SETTING_METER"));
    }

    /** The HRV start button shows the lock icon. */
    private static void assertLocked(DataHRVFragment hrv) {
        View start = hrv.getView().findViewById(R.id.ib_import);
        // The shadow of the drawable reports which resource it was created from, which is how the
        // lock icon is recognised.
        assertEquals(R.drawable.lock_icon, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    private void storePdf(String name) {
        Setting s = new Setting();
        s.setConfName(name);
        s.setConfValueType(4);
        // The stored bytes are a minimal PDF holding only its header and end marker.
        s.setConfByteValue("%PDF-1.4\n%%EOF\n".getBytes());
        s.setConfStrValue("");
        // The record goes into the database through DbHelper's singleton, which tearDown closes
        // and clears.
        new SettingDao(DbHelper.getDbHelper(app).openDb()).insertSettingRecords(Collections.singletonList(s));
    }

}
