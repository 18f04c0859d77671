/*
 * Runs the app's web-service jobs end to end under Robolectric against WebServiceStub. Each test
 * signs in, either through the sign-in page's JavaScript bridge or through AppHost.signIn. It then
 * sets off one app path (an HttpAsyncTask, UploadUtil, MedicalRecordUtils, HttpUtils or a
 * fragment's buttons) and checks both sides: what the stub stored, and what the app wrote to
 * shared preferences, the database, static lists or its views. setUp restarts the stub and resets
 * static fields in TDLinkConst and PreferenceKey, because statics outlive a single test. The work
 * is asynchronous, so every trigger is followed by waitFor or idle before anything is asserted.
 */
package com.cyrobex.tdlink.o2;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.dao.SummaryRangeDao;
import com.cyrobex.tdlink.o2.fragment.DataFragment;
import com.cyrobex.tdlink.o2.fragment.DataHRVFragment;
import com.cyrobex.tdlink.o2.fragment.RecordListFragment;
import com.cyrobex.tdlink.o2.fragment.RegisterWebFragment;
import com.cyrobex.tdlink.o2.fragment.SettingAboutFragment;
import com.cyrobex.tdlink.o2.fragment.SettingCareFragment;
import com.cyrobex.tdlink.o2.fragment.SettingMainFragment;
import com.cyrobex.tdlink.o2.http.DownloadFileTask;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.http.UnzipFileTask;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.MedicalRecordUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webstub.WebServiceStub;

import static com.cyrobex.tdlink.o2.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web-service jobs, run through the app's own classes against the web-service stand-in
 * (webstub.WebServiceStub on 127.0.0.1:18080, the address of the app's string resources).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebJobsTest {
    /**
     * The one account every test uses; the stub's per-user lookups are keyed by the id registered
     * for it.
     */
    private static final String MAIL = "sleeper@example.com";
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by signIn, or by WebServiceStub.registerUser in the two sign-in tests, and passed to
     * every stub query.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stopping before starting frees the port when an earlier test left the stub running, and
        // makes a stop by a previous test harmless.
        WebServiceStub.stop();
        WebServiceStub.start(18080);
        // The record and upload lists are static, so a fresh empty list keeps one test's file
        // names out of the next.
        TDLinkConst.recordFileArray = new ArrayList<>();
        TDLinkConst.uploadFileArray = new ArrayList<>();
        // These static values are fixed here on every run, because a test that changes them would
        // otherwise leave them changed for later tests.
        PreferenceKey.Login_FirstShow_Type = 0;
        PreferenceKey.BLE_ShowHelp_Type = 1;
        AppHost.installProviders();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish(controller);
    }

    /** Sign-in page -> weibo.userid -> USER_ID, profile and summary ranges; logout in About clears them. */
    @Test
    public void logInThroughTheWebPageAndLogOut() throws Exception {
        // Nobody is signed in yet, so the first content fragment is expected to be the
        // RegisterWebFragment page.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        RegisterWebFragment page = (RegisterWebFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        WebView web = page.getView().findViewById(R.id.webDisplayView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the service's web root from the string resources plus the sign-in page path.
        assertEquals(app.getString(R.string.api_ip_taidoc_web) + "/index_fora.jsp", url);

        // What the page hands to the bridge after the e-mail is submitted (the WebView runs no script here)
        String html = get(url + "?email=" + MAIL.replace("@", "%40"));
        // Group 1 is the object literal between the braces; the non-greedy .*? stops at the first
        // brace closing the stringify call, e.g. weibo.userid(JSON.stringify({"body":"u1"}))
        // yields {"body":"u1"}.
        Matcher m = Pattern.compile("weibo\\.userid\\(JSON\\.stringify\\((\\{.*?\\})\\)\\)").matcher(html);
        // The page body is the failure message, so a mismatch shows what the stub served.
        assertTrue(html, m.find());
        // The page-start callback is fired first, as a real load would fire it, before the bridge
        // object is used.
        shadowOf(web).getWebViewClient().onPageStarted(web, url + "?email=x", null);
        Object bridge = shadowOf(web).getJavascriptInterface("weibo");
        ((RegisterWebFragment.WeiboJsInterface) bridge).userid(m.group(1));
        idle();

        // The assertion that follows needs this to return the same id that the page handed over.
        userId = WebServiceStub.registerUser(MAIL);
        assertEquals(userId, pref("USER_ID", ""));
        assertEquals(MAIL, pref("MailAccount", ""));
        // Three follow-up jobs run after the handover: the profile reply stores return_code, the
        // summary ranges fill sleep_odi3, and the app posts app_version to the stub's profile.
        waitFor(() -> SharePreferencesUtils.checkSharedPreferencesKey(app, "return_code")
                && !ranges().getRangeForName("sleep_odi3").isEmpty()
                && WebServiceStub.profile(userId).containsKey("app_version"));
        assertEquals(0, (int) pref("return_code", -1));
        assertEquals(MAIL, pref("account_name", ""));
        assertEquals(0, (int) pref("MEMBER_TYPE", -1));

        click(main.findViewById(R.id.btn_setting));
        SettingMainFragment settings = (SettingMainFragment) main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG);
        click(settings.getView().findViewById(R.id.btn_about));
        SettingAboutFragment about = (SettingAboutFragment) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        // With the check on, starting an activity that nothing resolves would throw, so the click
        // passing shows that no activity was started; the check is then switched off again.
        shadowOf(app).checkActivities(true);   // no mail app: the contact line does nothing
        click(about.tv_contact);
        shadowOf(app).checkActivities(false);
        click(about.getView().findViewById(R.id.btn_logout));
        // Logout only goes ahead once the confirmation dialog's positive button is pressed.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("", pref("USER_ID", "x"));
        assertEquals("", pref("MailAccount", "x"));
        // Logout also clears the push token on the server, and that happens asynchronously.
        waitFor(() -> "".equals(WebServiceStub.profile(userId).get("push_token")));
    }

    /** A new account, not yet confirmed, handed over on the WebView's bridge thread: the sleep page follows and the e-mail notice shows. */
    @Test
    public void unconfirmedSignInOnTheBridgeThread() throws Exception {
        // The account exists on the stub before MainActivity starts, so the bridge can hand over
        // its id.
        userId = WebServiceStub.registerUser(MAIL);
        startMain();
        WebView web = currentPage(main).getView().findViewById(R.id.webDisplayView);
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        RegisterWebFragment.WeiboJsInterface bridge = (RegisterWebFragment.WeiboJsInterface) shadowOf(web).getJavascriptInterface("weibo");
        // MailState "0" marks the account as not yet confirmed; the call runs on its own thread,
        // like the WebView's bridge thread, and join waits until it returns.
        Thread t = new Thread(() -> bridge.userid("{\"body\":\"" + userId + "\",\"MailState\":\"0\",\"MailAccount\":\"" + MAIL + "\"}"));
        t.start();
        t.join();
        // Three seconds of main-looper time let the work posted from the bridge thread run,
        // including any delayed page switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(currentPage(main) instanceof DataFragment);
        assertEquals(app.getString(R.string.String_Home_AlertCheckEmail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * A sleep record is uploaded from the history list: the server keeps it with its report numbers, and the sync
     * list that follows brings them into the list at once, in one row, also when the list is opened again.
     */
    @Test
    public void sleepRecordUploadSyncReportAndDelete() throws Exception {
        signIn();
        String name = "S202401012300.txt";
        // The record is written before MainActivity starts, so the history list picks it up at its
        // first load.
        Files.write(new File(spo2Dir(), name).toPath(), sleepFile().getBytes(StandardCharsets.UTF_8));
        startMain();
        ListView list = openHistory();
        View row = list.getAdapter().getView(0, null, list);
        // An unuploaded record shows this label in the date field instead of its date.
        assertEquals(app.getString(R.string.String_Record_Unupload), text(row, R.id.tv_date));
        click(row.findViewById(R.id.list_item));   // a tap on a record not uploaded uploads it

        // The upload job fetches the sync list and uploads the merged list (RLfile_local.txt)
        waitFor(() -> WebServiceStub.syncList(userId).stream().anyMatch(l -> l.startsWith(name + ",")));
        // The per-file upload flag in preferences is set only after the upload succeeds.
        assertEquals(true, pref("Flag_FileUpdate_" + name, false));
        // The result line is comma-separated, with the file name first; 230000 is the first
        // sample's time, 88 the file's lowest reading and 7199 its last sample number (see
        // sleepFile).
        String[] v = WebServiceStub.results(userId).get(0).split(",");
        assertEquals(name, v[0]);
        assertEquals("230000", v[1]);
        assertEquals("88", v[3]);
        assertEquals("7199", v[7]);
        assertTrue(Double.parseDouble(v[4]) > 0);

        // The list refreshes itself after the upload, then it is opened again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first pass reads the refreshed list, the second reads it after closing and
        // reopening; both must show one row, so the sync merge adds no duplicate.
        for (int open = 0; open < 2; open++) {
            if (open > 0) {   // back closes the list
                main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                list = openHistory();
            }
            assertEquals(1, list.getAdapter().getCount());
            row = list.getAdapter().getView(0, null, list);
            assertEquals("2024/01/01\n23:00", text(row, R.id.tv_date));
            // 7200 one-second samples give 2.0 hours.
            assertEquals("2.0", text(row, R.id.tv_hour));
            assertEquals(v[4], text(row, R.id.tv_odi3));
        }

        // Delete as the record list does
        JSONObject[] del = new JSONObject[1];
        // Delete is the sync-list call with deleteFileName set; the reply lands in a one-slot
        // array because a lambda can only assign into an effectively final holder.
        HttpAsyncTask rm = new HttpAsyncTask(params("user_id", userId, "email", MAIL, "deleteFileName", name), app, "SyncRLFileListAES");
        rm.delegate = (ok, body, api) -> { try { del[0] = new JSONObject(body); } catch (Exception e) { fail(); } };
        rm.execute("SyncRLFileListAES");
        waitFor(() -> del[0] != null);
        assertEquals(0, del[0].getInt("ReturnCode"));
        // After the delete, the sync line, the report result and the stored file are all gone on
        // the server.
        assertTrue(WebServiceStub.syncList(userId).isEmpty());
        assertTrue(WebServiceStub.results(userId).isEmpty());
        assertNull(WebServiceStub.storedFile(userId, name));
    }

    /** An HRV record is uploaded as DataHRVFragment does and its result text is read back (mode 5). */
    @Test
    public void hrvUploadAndResult() throws Exception {
        signIn();
        String name = "H202401020800.txt";
        StringBuilder h = new StringBuilder();
        // 300 beats; columns 8 and 9 cycle through 95..101 and 100..96, e.g. i=8 gives 96 and 97;
        // at about 100 units of 10 ms each beat lasts near 1 s, which puts mean HR in the 60s.
        for (int i = 0; i < 300; i++) {
            h.append(String.format("%d, 0, 0, 0, 0, 0, 1, %d, %d, 0, 0, 0800%02d\r\n", i, 95 + i % 7, 100 - i % 5, i % 60));
        }
        byte[] data = h.toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(spo2Dir(), name).toPath(), data);
        Boolean[] ok = new Boolean[1];
        // Mode "0" is the HRV upload; the breathing test sends "1" on the same call, and the file
        // name is also passed separately as the task's second argument.
        HttpAsyncTask up = new HttpAsyncTask(params("user_id", userId, "file_usetag", "0", "windowsize", "300", "shiftsize", "10",
                "mode", "0", "type", "1", "breath_rate", "6", "file_name", name, "user_name", "Ann",
                "file", Base64.encodeToString(data, Base64.DEFAULT)), name, app, "UploadHRVFileAES");
        up.delegate = (res, body, api) -> { try { ok[0] = res && new JSONObject(body).getInt("ReturnCode") == 0; } catch (Exception e) { ok[0] = false; } };
        up.execute("UploadHRVFileAES");
        waitFor(() -> ok[0] != null);
        assertTrue(ok[0]);
        String line = WebServiceStub.results(userId).get(0);
        // Expected line: file name, mean HR between 60.0 and 69.9 with one decimal, two numbers,
        // the user name, and one more number.
        assertTrue(line, line.matches("H202401020800\\.txt,6\\d\\.\\d,[0-9.]+,[0-9.]+,Ann,[0-9.]+"));

        // The result is fetched from the service and shown as a toast, so the test waits for a
        // toast to appear.
        FileUtils.showHRVResult(app, name, false, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String shown = ShadowToast.getTextOfLatestToast();
        // The mean HR shown must be the same text as field 1 of the stored result line.
        assertTrue(shown, shown.contains("Mean HR (bpm): " + line.split(",")[1]) && shown.contains("LF/HF"));
    }

    /**
     * A breathing record uploaded as the history list does: the service's fractions are shown as percentages in
     * the history list and on the summary page, which rates them.
     */
    @Test
    public void breathingResultShownAsPercentages() throws Exception {
        signIn();
        String name = "B202401030700.txt";
        StringBuilder b = new StringBuilder();
        // seconds adds up the elapsed beat lengths, so the sine follows real time with a 10 s
        // period, i.e. 6 per minute, matching breath_rate 6.0; at start rr1=100, seconds becomes
        // 1.0, and rr2 is round(100+10*sin(0.2π)), which is 106.
        double seconds = 0;   // beats of about 1 s (10 ms units), slower and faster 6 times a minute
        for (int i = 0; i < 300; i++) {
            // rr2 is only declared here; it is filled once seconds has moved past rr1.
            long rr1 = Math.round(100 + 10 * Math.sin(2 * Math.PI * seconds / 10)), rr2;
            seconds += rr1 / 100.0;
            rr2 = Math.round(100 + 10 * Math.sin(2 * Math.PI * seconds / 10));
            seconds += rr2 / 100.0;
            b.append(String.format("%d, 0, 0, 0, 0, 0, 1, %d, %d, 0, 0, 0700%02d\r\n", i, rr1, rr2, i % 60));
        }
        byte[] data = b.toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(spo2Dir(), name).toPath(), data);
        // The summary ranges are fetched alongside the upload because the summary page rates the
        // values against them; the test waits for both tasks to finish.
        HttpAsyncTask ranges = new HttpAsyncTask(params("user_id", userId, "user_email", MAIL), app, "SummaryRangeDataAES");
        ranges.execute("SummaryRangeDataAES");
        HttpAsyncTask up = new HttpAsyncTask(params("user_id", userId, "file_usetag", "0", "windowsize", "300", "shiftsize", "10",
                "mode", "1", "type", "1", "breath_rate", "6.0", "file_name", name, "user_name", MAIL,
                "file", Base64.encodeToString(data, Base64.DEFAULT)), name, app, "UploadHRVFileAES");
        up.execute("UploadHRVFileAES");
        waitFor(() -> ranges.getStatus() == AsyncTask.Status.FINISHED && up.getStatus() == AsyncTask.Status.FINISHED);
        TDLinkConst.recordFileArray.add(name);   // as the breathing page lists a new record
        // This pulls the server's list into the offline sync store, where the history list and
        // summary page read their values.
        UploadUtil.getServerFileList(app);
        waitFor(() -> FileUtils.getOfflineSync(app).stream().anyMatch(l -> l.startsWith(name + ",")));
        String[] v = WebServiceStub.results(userId).get(0).split(",");
        // The service returns fractions, shown as percentages with one decimal, e.g. 0.734 becomes
        // "73.4".
        String coherence = String.format("%.1f", 100 * Double.parseDouble(v[2]));
        String resonance = String.format("%.1f", 100 * Double.parseDouble(v[3]));
        assertTrue(coherence + " " + resonance, Double.parseDouble(coherence) > 60 && Double.parseDouble(resonance) > 50
                && Double.parseDouble(coherence) <= 100 && Double.parseDouble(resonance) <= 100);

        startMain();
        ListView list = openHistory();
        // This title button switches the list to its breathing columns.
        click(list.getRootView().findViewById(R.id.btn_record_title4));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(coherence, text(row, R.id.tv_record4_coherence));
        assertEquals(resonance, text(row, R.id.tv_record4_resonance));

        // Back closes the history list, so the summary tab can be opened from the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(main.findViewById(R.id.btn_tab_summary));
        View summary = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        assertEquals(coherence, text(summary, R.id.tv_cohe));
        assertEquals(resonance, text(summary, R.id.tv_reso));
        // "Good" depends on the ranges fetched above.
        assertEquals("Good", text(summary, R.id.tv_cohe_message));
        assertEquals("Good", text(summary, R.id.tv_reso_message));
    }

    /** Single SpO2 readings are uploaded, marked as sent, and read back from the cloud. */
    @Test
    public void singleSpO2UploadAndQuery() throws Exception {
        signIn();
        SharePreferencesUtils.setValueToSharedPreferences(app, "Serial_Number", "0123456789abcdef");
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb());
        MedicalRecord rec = new MedicalRecord();
        // Type 7 is the type the later local query filters on.
        rec.setMeasurementType(7);
        rec.setIsDemo(0);
        rec.setValue1(97);
        rec.setValue3(72);
        rec.setValue4(1.5);
        // One hour ago, cut to whole seconds, so the time survives the round trip exactly; e.g.
        // 1700000000123 becomes 1700000000000.
        long when = (System.currentTimeMillis() - 3_600_000L) / 1000 * 1000;
        rec.setMeasureDateTime(when);
        dao.insertMedicalRecord(rec);

        MedicalRecordUtils.upSingleO2(app, dao);
        // Once the reading is marked as sent, the type-7 query for unsent records returns nothing.
        waitFor(() -> WebServiceStub.singleO2Count(userId) == 1 && dao.findMedicalRecordByMeasureType("7", false, 0).isEmpty());

        // Nulling the static list ensures that the assertions read the list the query built, not a
        // leftover one.
        TDLinkConst.singleO2List = null;
        boolean[] done = new boolean[1];
        MedicalRecordUtils.qrySingleO2(app, () -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals(1, TDLinkConst.singleO2List.size());
        MedicalRecord back = TDLinkConst.singleO2List.get(0);
        assertEquals(97, back.getValue1(), 0);
        assertEquals(72, back.getValue3(), 0);
        assertEquals(1.5, back.getValue4(), 1e-9);
        assertEquals(when, back.getMeasureDateTime());
    }

    /** Care groups in SettingCareFragment: list, join by code with confirmation, cancel. */
    @Test
    public void careGroupsJoinByCodeAndCancel() throws Exception {
        signIn();
        startMain();
        click(main.findViewById(R.id.btn_setting));
        SettingMainFragment settings = (SettingMainFragment) main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG);
        click(settings.getView().findViewById(R.id.btn_care));
        SettingCareFragment care = (SettingCareFragment) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        ListView joined = care.getView().findViewById(R.id.group_listview);
        // The adapter is only set once the group list reply has arrived.
        waitFor(() -> joined.getAdapter() != null);
        assertEquals(0, joined.getAdapter().getCount());

        click(care.getView().findViewById(R.id.btn_joincode));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.edit_joincode)).setText("CARE01");
        click(codeDialog.findViewById(R.id.btn_send));
        // The confirmation dialog only opens after the code lookup replies, so the test waits
        // until a dialog other than the code dialog is the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != codeDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Clinic Care Team", ((TextView) confirm.findViewById(R.id.tv_name)).getText().toString());
        click(confirm.findViewById(R.id.btn_send));
        waitFor(() -> joined.getAdapter().getCount() == 1);
        View row = joined.getAdapter().getView(0, null, joined);
        assertEquals("Sleep Clinic Care Team", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // An open group is joined and, before that reply, removal of the coded group is asked; the
        // reload that follows the join does not change which group the answer removes
        click(care.getView().findViewById(R.id.btn_open_goup));
        ListView open = ShadowDialog.getLatestDialog().findViewById(R.id.group_open_listview);
        open.getAdapter().getView(0, null, open).findViewById(R.id.btn_add).performClick();
        // row is the coded group's row, rendered before the open group was joined, so its remove
        // button still belongs to that group.
        row.findViewById(R.id.btn_remove).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        waitFor(() -> joined.getAdapter().getCount() == 2);
        // Confirming after the reload must still remove the coded group, leaving only the open
        // one.
        click(cancel.findViewById(R.id.btn_send));
        waitFor(() -> joined.getAdapter().getCount() == 1);
        assertEquals("Sleep Health Community", text(joined.getAdapter().getView(0, null, joined), R.id.tv_name));
    }

    /** SleepNoteAct reads the question list, an answer is picked, and the note and answers are uploaded. */
    @Test
    public void questionnaireListAndAnswersUpload() throws Exception {
        signIn();
        // The extra names the sleep record the note belongs to; the note file takes that name with
        // N in front.
        Intent intent = new Intent(app, SleepNoteAct.class).putExtra("sleep_file_name", "S202401012300.txt");
        SleepNoteAct note = Robolectric.buildActivity(SleepNoteAct.class, intent).setup().get();
        RecyclerView list = note.findViewById(R.id.question_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getItemCount());
        // The RecyclerView is measured and laid out by hand; without a layout pass no view holders
        // exist and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Tapping the third question opens its answer dialog, and choosing item 2 records 3:2,
        // while unanswered questions stay -1.
        click(list.findViewHolderForAdapterPosition(2).itemView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        click(note.findViewById(R.id.btn_back));

        waitFor(() -> WebServiceStub.storedFile(userId, "NS202401012300.txt") != null
                && WebServiceStub.storedFile(userId, "EXN" + userId + ".txt") != null);
        String answers = new String(WebServiceStub.storedFile(userId, "EXN" + userId + ".txt"), StandardCharsets.UTF_8);
        // Answers are stored as question:choice pairs joined by commas.
        assertEquals("1:-1,2:-1,3:2,4:-1", answers.trim());

        // Without the question list (server down) a typed note is still saved, and the stored answers stay
        WebServiceStub.stop();
        SleepNoteAct offline = Robolectric.buildActivity(SleepNoteAct.class, intent).setup().get();
        ((EditText) offline.findViewById(R.id.edit_sleep)).setText("woke twice");
        click(offline.findViewById(R.id.btn_back));
        // The local note file holds the stored answers line, a CRLF, then the typed note.
        assertEquals("1:-1,2:-1,3:2,4:-1\r\nwoke twice",
                new String(Files.readAllBytes(new File(spo2Dir(), "NS202401012300.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** The remote-monitoring stream reaches the server (the alarm report: DataJobsTest). */
    @Test
    public void remoteStream() throws Exception {
        signIn();
        // The serial number leads every streamed line, as the assertions below show.
        SharePreferencesUtils.setValueToSharedPreferences(app, "Serial_Number", "0123456789abcdef");
        // a is a plain reading; b sets isrr to 1 and carries the two interval values and weighthr
        // instead.
        SpO2DebugVO a = new SpO2DebugVO();
        a.setSpo2(95);
        a.setHr(66);
        a.setPi(4);
        a.setTime(1_700_000_000_000L);
        SpO2DebugVO b = new SpO2DebugVO();
        b.setIsrr(1);
        b.setRr1(90);
        b.setRr2(92);
        b.setWeighthr(65);
        b.setTime(1_700_000_001_000L);
        HttpUtils.uploadO2Data(app, Arrays.asList(a, b));
        waitFor(() -> WebServiceStub.remoteData(userId).size() == 2);
        // The second field is the isrr flag; the plain reading then sends spo2, hr and pi, and the
        // interval reading sends rr1, rr2 and weighthr.
        assertTrue(WebServiceStub.remoteData(userId).get(0).startsWith("0123456789abcdef,0,95,66,4,0,"));
        assertTrue(WebServiceStub.remoteData(userId).get(1).startsWith("0123456789abcdef,1,90,92,65,0,"));
    }

    /** The first start fetches the documents bundle from /HEFile/ (DownloadFileTask) and MainActivity unpacks it into the settings (UnzipFileTask). */
    @Test
    public void firstStartFetchesTheDocumentsBundle() throws Exception {
        // No sign-in is needed: the documents bundle is fetched on the first start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SQLiteDatabase db = DbHelper.getDbHelper(app).openDb();
        // The bundle is downloaded and unpacked asynchronously; the first document appearing in
        // the settings table marks the unpack as done.
        waitFor(() -> new SettingDao(db).getSettingForName("info_en.pdf") != null);
        for (String doc : new String[]{"info_en.pdf", "app_qsg_fora_en.pdf", "report_guide_en.pdf", "bhrv_info_tw.pdf"}) {
            Setting s = new SettingDao(db).getSettingForName(doc);
            assertNotNull(doc, s);
            // ISO_8859_1 maps each byte to one char, so the PDF header is checked on the raw
            // bytes.
            assertTrue(doc, new String(s.getConfByteValue(), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        }
        assertEquals(7, (int) pref("app_manual_ver", 0));
        assertFalse(new File(app.getExternalFilesDir(null), "FAQFile_6").exists());

        // An unpack that finds neither its zip nor its folder fails: no version is recorded.
        UnzipFileTask again = new UnzipFileTask(app, new SettingDao(db), 3);
        again.execute("FAQFile.zip");
        waitFor(() -> again.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(7, (int) pref("app_manual_ver", 0));
    }

    /** The SN licence bind and the purchase receipt are refused; the profile stays unpaid and HRV stays locked. */
    @Test
    public void licenceAndReceiptAreRefusedAndHrvStaysLocked() throws Exception {
        signIn();
        SharePreferencesUtils.setValueToSharedPreferences(app, "Serial_Number", "0123456789abcdef");
        // A profile refresh has to overwrite this local value with the server's.
        SharePreferencesUtils.setValueToSharedPreferences(app, "hrv_member_type", 1);   // a stale local value

        JSONObject[] bind = new JSONObject[1];
        HttpAsyncTask sn = new HttpAsyncTask(params("user_id", userId, "user_email", MAIL, "sn", "0123456789abcdef", "action", "1"),
                app, "SNAccountCheckAES1");
        sn.delegate = (ok, body, api) -> { try { bind[0] = new JSONObject(body); } catch (Exception e) { fail(); } };
        sn.execute("SNAccountCheckAES");
        HttpAsyncTask receipt = new HttpAsyncTask(params("user_id", userId, "packageName", app.getPackageName(),
                "subscriptionId", "hrv_analysis_monthly", "token", "t0k3n"), app, "VerifyReceiptAndroidForaAES");
        receipt.execute("VerifyReceiptAndroidForaAES");
        HttpAsyncTask use = new HttpAsyncTask(params("user_id", userId, "member_type", "0", "member_use_type", "1",
                "member_use_num", "1"), app, "UpdateMemberUseDataAES");
        use.execute("UpdateMemberUseDataAES");
        // The three calls run at the same time; all three must finish before the counts are read.
        waitFor(() -> bind[0] != null && receipt.getStatus() == AsyncTask.Status.FINISHED && use.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, bind[0].getInt("ReturnCode"));
        // The stub keeps a log of the calls it refused, one per request made above.
        assertEquals(3, WebServiceStub.refusedCalls().size());

        // The profile reply rewrites the local member fields, including the stale hrv_member_type.
        HttpAsyncTask profile = new HttpAsyncTask(params("user_id", userId), app, "UserProfileAES");
        profile.execute("UserProfileAES");
        waitFor(() -> profile.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, (int) pref("hrv_member_type", -1));
        assertEquals(0, (int) pref("MEMBER_TYPE", -1));
        assertEquals(0, (int) pref("vip_mon", -1));

        startMain();
        click(main.findViewById(R.id.btn_tab_hrv));
        Fragment hrv = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(hrv instanceof DataHRVFragment);
        View start = hrv.getView().findViewById(R.id.ib_import);
        // The lock drawable on the import button shows that HRV is still locked.
        assertEquals(R.drawable.lock_icon, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    /** With the server down the upload job reports failure and marks nothing as uploaded. */
    @Test
    public void serverDownReportsFailure() throws Exception {
        signIn();
        // The stub is stopped after sign-in, so only the upload itself meets a dead server.
        WebServiceStub.stop();
        String name = "S202401012300.txt";
        // Holds [ok, body] from the delegate, which can only assign into an effectively final
        // array.
        Object[][] result = new Object[1][];
        HttpAsyncTask up = new HttpAsyncTask(params("user_id", userId, "file_usetag", "3", "file_name", name,
                "file", Base64.encodeToString(sleepFile().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)), name, app, "UploadFileAES");
        up.delegate = (ok, body, api) -> result[0] = new Object[]{ok, body};
        up.execute("UploadFileAES");
        waitFor(() -> result[0] != null);
        // On a connection failure the delegate gets false and a null body.
        assertEquals(Boolean.FALSE, result[0][0]);
        assertNull(result[0][1]);
        assertEquals(false, pref("Flag_FileUpdate_" + name, false));
    }

    // ---- helpers ----

    private void signIn() {
        userId = AppHost.signIn(MAIL);
        // MailState 1, unlike the "0" handed over in the unconfirmed test, marks the account as
        // confirmed.
        SharePreferencesUtils.setValueToSharedPreferences(app, "MailState", 1);
    }

    private void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Idling runs the start-up work MainActivity posts, before a test touches its views.
        idle();
    }

    /** Opens the history list on its sleep records. */
    private ListView openHistory() {
        // The record button opens RecordListFragment, which is then found by its TAG.
        click(main.findViewById(R.id.btn_record));
        Fragment list = main.getSupportFragmentManager().findFragmentByTag(RecordListFragment.TAG);
        return list.getView().findViewById(R.id.record_listview);
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing or is not a TextView, so a layout change fails loudly here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Two hours at 1 Hz from 23:00:00: SpO2 97 with a 91 dip every 10 minutes and one minute at 88. */
    private static String sleepFile() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 7200; i++) {
            // The time wraps at midnight: i=3600 gives (82800+3600)%86400=0, written as 000000.
            int sec = (23 * 3600 + i) % 86400;
            // e.g. i=520 gives 520%600=520, inside 501..539, so 91; i=3030 is then overridden to
            // 88 by the next line.
            int spo2 = (i % 600 > 500 && i % 600 < 540) ? 91 : 97;
            if (i > 3000 && i < 3060) spo2 = 88;
            // Columns: sample number, 5, 0, SpO2, 60, 3, six zeros, then HHMMSS.
            s.append(String.format("%d, 5, 0, %d, 60, 3, 0, 0, 0, 0, 0, %02d%02d%02d\r\n", i, spo2, sec / 3600, sec / 60 % 60, sec % 60));
        }
        return s.toString();
    }

    private File spo2Dir() {
        File dir = new File(app.getExternalFilesDir(null), "Spo2File");
        // mkdirs returns false when the folder already exists; the result is ignored because only
        // its existence matters.
        dir.mkdirs();
        return dir;
    }

    private SummaryRangeDao ranges() {
        return new SummaryRangeDao(DbHelper.getDbHelper(app).openDb());
    }

    @SuppressWarnings("unchecked")
    private <T> T pref(String key, T def) {
        // The unchecked cast takes its type from the default, so a stored value of another type
        // only fails where the caller uses it, e.g. when unboxing (int) pref("return_code", -1).
        return (T) SharePreferencesUtils.getValueFromSharedPreferences(app, key, def);
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream even when reading throws; the whole body is read as
        // UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
