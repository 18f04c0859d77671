/*
 * Drives the app's settings, database, file and web-service code end to end under Robolectric at
 * SDK 35. setUp starts the loopback web service and empties the static record and upload lists. UI
 * tests sign in, install providers and build MainActivity; tearDown finishes whatever controller
 * the test left. Asynchronous work is awaited with waitFor on a condition, UI work with idle. The
 * rules tests call file parsing and backup helpers directly against the Spo2File folder in the
 * app's external files directory.
 */
package com.cyrobex.tdlink.o2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.dao.SummaryRangeDao;
import com.cyrobex.tdlink.o2.fragment.SettingMainFragment;
import com.cyrobex.tdlink.o2.fragment.SettingaAdvanceFragment;
import com.cyrobex.tdlink.o2.fragment.SummaryReportFragment;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.model.SummaryRangEvent;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.ShareUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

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

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import webstub.WebServiceStub;

import static com.cyrobex.tdlink.o2.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, database, files and web-service jobs run through the app's own classes. The web
 * service is the loopback stand-in (webstub.WebServiceStub), reached at the app's own base
 * address (api_ip_taidoc_web, 127.0.0.1:18080).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataJobsTest {
    /**
     * One account email is shared by sign-in and the request parameters, so the server sees the
     * same user in both.
     */
    private static final String MAIL = "user@example.com";

    private Application app;
    /**
     * Set only by tests that open MainActivity; tearDown passes it on even when it is still null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WebServiceStub.start();
        // Fresh empty lists replace the static record and upload lists, so file tests start from
        // nothing rather than from whatever an earlier test stored in these static fields.
        TDLinkConst.recordFileArray = new ArrayList<>();
        TDLinkConst.uploadFileArray = new ArrayList<>();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish(controller);
    }

    // ---- jobs ----

    /**
     * The alarm limits typed on Settings > Advanced are saved by its back button and read by the
     * alarm report; entries outside 70..95 and 0..300 are dropped and the saved ones stay.
     */
    @Test
    public void alarmSettingsReachTheAlarmReport() throws Exception {
        // Signing in gives the alarm upload a user id; the same id is used below to read the sent
        // alarm back from the server.
        String userId = AppHost.signIn(MAIL);
        AppHost.installProviders();
        PreferenceKey.BLE_ShowHelp_Type = 1;   // no meter-pairing page on the first screen
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Settings opens as a fragment tagged SettingMainFragment.TAG; Advanced is then a child
        // fragment of it.
        click(controller.get().findViewById(R.id.btn_setting));
        SettingMainFragment settings = (SettingMainFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(SettingMainFragment.TAG);

        SettingaAdvanceFragment advance = openAdvance(settings);
        advance.edit_notify_o2_value.setText("85");
        advance.edit_notify_o2_duration.setText("30");
        // The back button is what saves the typed limits, so the upload below can only carry 85
        // and 30 after this click.
        click(advance.btn_back);

        SharePreferencesUtils.setValueToSharedPreferences(app, "Serial_Number", "SN01234567");
        // Only the reading (84 and 70) comes from these arguments; the limit value and duration in
        // the sent line come from the saved settings.
        HttpUtils.uploadAlarmO2(app, "84", "70");
        waitFor(() -> !WebServiceStub.alarms(userId).isEmpty());
        // Of the parsed fields, 0, 1, 3 and 4 must be the serial set above, the reading's 84, and
        // the saved 85 and 30.
        String[] sent = WebServiceStub.alarms(userId).get(0).split(",");   // sn, spo2, hr, value, duration, datetime
        assertEquals("SN01234567", sent[0]);
        assertEquals("84", sent[1]);
        assertEquals("85", sent[3]);
        assertEquals("30", sent[4]);

        // Reopening shows the saved 85, so the field is filled from preferences.
        advance = openAdvance(settings);
        assertEquals("85", advance.edit_notify_o2_value.getText().toString());
        // 96 is above the 95 ceiling and 400 is above the 300 ceiling, so both are dropped and the
        // stored 85 and 30 remain.
        advance.edit_notify_o2_value.setText("96");
        advance.edit_notify_o2_duration.setText("400");
        click(advance.btn_back);
        assertEquals(85, SharePreferencesUtils.getValueFromSharedPreferences(app, "alarmSpo2Value", 0));
        assertEquals(30, SharePreferencesUtils.getValueFromSharedPreferences(app, "alarmSpo2Duration", 0));

        // The system BACK key closes it as its back button does
        advance = openAdvance(settings);
        advance.edit_notify_o2_value.setText("88");
        // Both the down and the up events are dispatched so the dialog sees a complete BACK press.
        // After idling, the Advanced fragment must be gone and 88 saved, just as with btn_back.
        advance.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        advance.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        assertEquals(88, SharePreferencesUtils.getValueFromSharedPreferences(app, "alarmSpo2Value", 0));
        // Closing Advanced must leave the main activity's top layout visible again.
        assertEquals(View.VISIBLE, controller.get().maintop_layout.getVisibility());
    }

    /** A single SpO2 reading is stored as a type 7 record and listed back as not uploaded. */
    @Test
    public void singleSpO2ReadingIsSavedAndListed() {
        // Records go straight into the app database through the DAO, with no activity running.
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb());
        long time = 1_700_000_000_000L;
        MedicalRecord rec = new MedicalRecord();
        // Type 7 uses value1, value3 and value4 for SpO2, heart rate and perfusion index, the
        // column order the CSV export test also shows.
        rec.setMeasurementType(7);
        rec.setIsDemo(0);
        rec.setValue1(97);
        rec.setValue3(72);
        rec.setValue4(1.5);
        rec.setMeasureDateTime(time);
        dao.insertMedicalRecord(rec);

        // The arguments are the type, the demo flag and an upload-state filter. With 0 the new
        // record counts as not uploaded, with -1 the filter is off, and with 1 nothing matches.
        // The demo flag true finds none because isDemo is 0.
        List<MedicalRecord> notUploaded = dao.findMedicalRecordByMeasureType("7", false, 0);
        assertEquals(1, notUploaded.size());
        MedicalRecord back = notUploaded.get(0);
        // Values come back as doubles, hence the delta argument.
        assertEquals(97, back.getValue1(), 0);
        assertEquals(72, back.getValue3(), 0);
        assertEquals(1.5, back.getValue4(), 1e-9);
        assertEquals(time, back.getMeasureDateTime());
        assertEquals(1, dao.findMedicalRecordByMeasureType("7", false, -1).size());
        assertEquals(0, dao.findMedicalRecordByMeasureType("7", true, -1).size());
        assertEquals(0, dao.findMedicalRecordByMeasureType("7", false, 1).size());
        assertEquals(1, notUploaded.size());
    }

    /** Demo lookups answer from the in-memory list as the database does. */
    @Test
    public void demoLookupsMatchTheDatabase() {
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb());
        // Two demo records, one of type 7 and one of type 8, with no values set.
        for (int type : new int[]{7, 8}) {
            MedicalRecord rec = new MedicalRecord();
            rec.setMeasurementType(type);
            rec.setIsDemo(1);
            dao.insertMedicalRecord(rec);
        }
        assertEquals(1, dao.findMedicalRecordByMeasureType("7", true, -1).size());
        // Takes the newest type-8 demo record and looks it up again by its id as a string.
        String id8 = String.valueOf(dao.findLastestMedicalRecordByMeasureType("8", true).get(0).getId());
        assertNotNull(dao.findMedicalRecordByMedicalRecordId(id8, true));
        // An empty type string matches both types. Asking twice gives the same count, so a lookup
        // neither consumes nor duplicates the in-memory demo entries.
        assertEquals(2, dao.findMedicalRecordByMeasureType("", true, -1).size());
        assertEquals(2, dao.findMedicalRecordByMeasureType("", true, -1).size());
        // Upload state 0 matches the fresh demo record and 1 matches none, as in the database
        // test.
        assertEquals(1, dao.findMedicalRecordByMeasureType("8", true, 0).size());
        assertEquals(0, dao.findMedicalRecordByMeasureType("8", true, 1).size());
    }

    /** A hematocrit reading goes into the BG record taken after it in both upload lists; an invalid one is not sent. */
    @Test
    public void hematocritJoinsTheNextBGRecordForUpload() {
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb());
        MedicalRecord hct = new MedicalRecord();
        // Hematocrit is inserted before BG in the same batch; its value is carried on the BG row
        // that follows.
        hct.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue());
        hct.setValue1(42.7);
        MedicalRecord bg = new MedicalRecord();
        bg.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
        bg.setValue1(110);
        dao.insertMedicalRecords(Arrays.asList(hct, bg));
        List<Object[]> shealth = dao.findNotUploadedSHealthMedicalRecord(false);
        assertEquals(1, shealth.size());
        // Column 7 of the S Health row holds the hematocrit as a whole number: 42.7 becomes 42.
        assertEquals(42, shealth.get(0)[7]);

        // The same two objects are inserted again with the hematocrit now invalid. The upload list
        // then has the invalid pair's BG row first with 0 in column 7, and the earlier valid
        // pair's row second with 42.
        hct.setValueState(PCLinkLibraryEnum.ValueState.Invalid);
        dao.insertMedicalRecords(Arrays.asList(hct, bg));
        List<Object[]> upload = dao.findNotUploadedMedicalRecord(false);
        assertEquals(2, upload.size());
        assertEquals(0, upload.get(0)[7]);
        assertEquals(42, upload.get(1)[7]);
    }

    /** The server's range table is stored, found by name, and replaced (not added to) by the next fetch. */
    @Test
    public void summaryRangesFromServerAreStoredAndReadBack() throws Exception {
        String userId = AppHost.signIn(MAIL);
        // Runs the SummaryRangeDataAES call through HttpAsyncTask; storing the reply is left to
        // the app's own handling of that call.
        fetchSummaryRanges(userId);
        SummaryRangeDao dao = new SummaryRangeDao(DbHelper.getDbHelper(app).openDb());
        // Each range name holds three bands in order. For odi3 the first band is green "< 5" and
        // the third band's English message is "Moderate or severe".
        List<SummaryRangEvent> odi3 = dao.getRangeForName("sleep_odi3");
        assertEquals(3, odi3.size());
        assertEquals("green", odi3.get(0).getmRangeColor());
        assertEquals("< 5", odi3.get(0).getmRangeValue());
        assertEquals("Moderate or severe", odi3.get(2).getmRangeENMessage());
        List<SummaryRangEvent> ct90 = dao.getRangeForName("sleep_ct90");
        assertEquals(3, ct90.size());
        assertEquals("1 ~ 10", ct90.get(1).getmRangeValue());
        assertEquals("Watch", ct90.get(1).getmRangeENMessage());
        // The row count after one fetch must not grow after the second.
        int rows = dao.findAllData().size();

        fetchSummaryRanges(userId);
        assertEquals(rows, dao.findAllData().size());
        assertEquals(3, dao.getRangeForName("sleep_odi3").size());
    }

    /**
     * The summary page shows the newest records: a value no stored range holds gets no message, a
     * sleep line without its results shows zeros, and a comma-decimal locale rates the same.
     */
    @Test
    public void summaryPageRatesTheNewestRecords() throws Exception {
        fetchSummaryRanges(AppHost.signIn(MAIL));
        SummaryRangeDao dao = new SummaryRangeDao(DbHelper.getDbHelper(app).openDb());
        List<SummaryRangEvent> kept = new ArrayList<>();
        // Keeps every range except lowest SpO2, ODI3 and CT90, so the ODI and CT90 messages below
        // have no range to rate them and come out empty.
        for (SummaryRangEvent r : dao.findAllData()) {
            if (!r.getmRangeName().matches("sleep_(lowest_spo2|odi3|ct90)")) {
                kept.add(r);
            }
        }
        dao.deleteAllRecord();
        dao.insertSummaryRangItem(kept);
        File list = new File(app.getExternalFilesDir(null), "Spo2File/RLfile_local.txt");
        list.getParentFile().mkdirs();
        // One sleep line with all nine fields, one H line and one B line. The H line's 100 is the
        // LF value the comment below refers to.
        Files.write(list.toPath(), ("S202401010100.txt,10000,63000,88,4.2,1.5,0.3,18000,95.1\r\n"
                + "H202402010900.txt,71.5,100,250.1,Ann,1.28\r\nB202402020900.txt,68.0,0.655,0.7,Bob\r\n").getBytes());
        AppHost.installProviders();
        PreferenceKey.BLE_ShowHelp_Type = 1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Switching to the summary tab puts SummaryReportFragment into fragment_content, which
        // shows the report from the newest records.
        click(controller.get().findViewById(R.id.btn_tab_summary));
        SummaryReportFragment summary = (SummaryReportFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        assertEquals("Normal", summary.tv_spo2_message.getText().toString());
        assertEquals("", summary.tv_odi_message.getText().toString());
        assertEquals("", summary.tv_ct90_message.getText().toString());
        assertEquals("L1", summary.tv_level.getText().toString());
        assertEquals("", summary.tv_lf_message.getText().toString());   // LF 100 falls between "< 100" and "> 100"
        assertEquals("Normal", summary.tv_hf_message.getText().toString());
        assertEquals("Good", summary.tv_reso_message.getText().toString());

        // Appends a newer sleep line with only six fields, lacking the trailing result columns. It
        // becomes the newest, so hours read 0 and SpO2 is rated Low.
        Files.write(list.toPath(), "S202403011230.txt,10000,63000,88,4.2,1.5\r\n".getBytes(), StandardOpenOption.APPEND);
        Locale locale = Locale.getDefault();
        // The German default locale formats decimals with a comma, so coherence prints as 65,5 and
        // must still rate Good. The old locale is restored in finally so later code formats as
        // before.
        Locale.setDefault(Locale.GERMANY);
        try {
            summary.showReport();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("0", summary.tv_hour.getText().toString());
        assertEquals("Low", summary.tv_spo2_message.getText().toString());
        assertEquals("65,5", summary.tv_cohe.getText().toString());
        assertEquals("Good", summary.tv_cohe_message.getText().toString());
    }

    /** The CSV export writes the header and one quoted line per reading, then offers to send it by its content URI. */
    @Test
    public void csvExportWritesTheReadings() throws Exception {
        AppHost.installProviders();
        // A bare Activity is enough: the export needs only a context to write the file and start
        // the chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MedicalRecord a = new MedicalRecord();
        a.setMeasurementType(7);
        a.setValue1(98);
        a.setValue3(64);
        a.setValue4(2.5);
        a.setMeasureDateTime(1_700_000_000_000L);
        MedicalRecord b = new MedicalRecord();
        b.setMeasurementType(7);
        b.setValue1(91);
        b.setValue3(80);
        b.setValue4(0);
        // b has perfusion index 0, which the export writes as "--" instead of a number.
        b.setMeasureDateTime(1_700_000_060_000L);

        assertTrue(ShareUtils.ExportToCSV(activity, null, Arrays.asList(a, b), ""));
        // The export completes asynchronously; the test waits until the SEND_CSV_FILE preference
        // is non-empty before reading the file.
        waitFor(() -> !SharePreferencesUtils.getValueFromSharedPreferences(activity, "SEND_CSV_FILE", "").toString().isEmpty());

        File csv = new File(new File(activity.getCacheDir(), "csv"), "iFora_O2.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The first line starts with a UTF-8 byte order mark, then the header. Two readings make
        // three lines.
        assertEquals("\ufeffTime,SpO2,Heart Rate,Perfusion Index", lines.get(0));
        assertEquals(3, lines.size());
        // Each value is quoted and printed as a double, so 98 becomes "98.0".
        assertTrue(lines.get(1), lines.get(1).endsWith(",\"98.0\",\"64.0\",\"2.5\""));
        assertTrue(lines.get(2), lines.get(2).endsWith(",\"91.0\",\"80.0\",\"--\""));
        // The file is offered through a chooser whose inner send intent carries the file provider
        // content URI under the cache csv path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[content://com.cyrobex.tdlink.o2.fileprovider/csv/iFora_O2.csv]",
                String.valueOf(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    /**
     * A call reaches processFinish with ok, the decrypted reply and the execute() name (not the
     * constructor's tag). With the server down, ok is false and the body null.
     */
    @Test
    public void httpAsyncTaskDeliversDecryptedReplyOrFailure() throws Exception {
        String userId = AppHost.signIn(MAIL);
        // One-element arrays hold the callback's result because a lambda can only capture
        // effectively final locals.
        Object[][] result = new Object[1][];
        // The constructor's tag is QueryGroupListAES1 while execute gets QueryGroupListAES; the
        // callback must report the latter.
        HttpAsyncTask task = new HttpAsyncTask(params("user_id", userId, "user_email", MAIL), app, "QueryGroupListAES1");
        task.delegate = (ok, body, api) -> result[0] = new Object[]{ok, body, api};
        task.execute("QueryGroupListAES");
        waitFor(() -> result[0] != null);

        assertEquals(Boolean.TRUE, result[0][0]);
        // The body handed to the callback is already decrypted JSON text, with ReturnCode 0 and
        // the group list under Data.
        JSONObject reply = new JSONObject((String) result[0][1]);
        assertEquals(0, reply.getInt("ReturnCode"));
        assertEquals("Sleep Health Community", reply.getJSONArray("Data").getJSONObject(0).getString("groupname"));
        assertEquals("QueryGroupListAES", result[0][2]);

        // With the server stopped the next call cannot connect, yet the callback still fires, with
        // ok false and a null body.
        WebServiceStub.stop();
        Object[][] failed = new Object[1][];
        HttpAsyncTask offline = new HttpAsyncTask(params("user_id", userId, "user_email", MAIL), app, "QueryGroupListAES");
        offline.delegate = (ok, body, api) -> failed[0] = new Object[]{ok, body, api};
        offline.execute("QueryGroupListAES");
        waitFor(() -> failed[0] != null);
        assertEquals(Boolean.FALSE, failed[0][0]);
        assertNull(failed[0][1]);
    }

    // ---- rules ----

    @Test
    public void recordListMergesSortsAndParses() throws Exception {
        // The rules tests work in the Spo2File folder under the external files directory, where
        // the list file RLfile_local.txt sits beside the record files.
        File dir = new File(app.getExternalFilesDir(null), "Spo2File");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "RLfile_local.txt"))) {
            // The list has an S, an H and a B line, with a blank line after the first.
            w.write("S202401010100.txt,10000,63000,88,4.2,1.5,0.3,18000,95.1\r\n\r\n"
                    + "H202402010900.txt,71.5,320.4,250.1,Ann,1.28\r\n"
                    + "B202402020900.txt,68.0,45.5,6.0,Bob\r\n");
        }
        // Data files: two S files, one of them already in the list, plus WS, NS and MH prefixed
        // files and other names that the S lookup must ignore.
        for (String name : new String[]{"S202403011230.txt", "S202401010100.txt", "WS202401010100.txt",
                "NS202401010100.txt", "MH202402010900.txt", "spo2_backup.txt", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }

        // Only plain S-prefixed files are returned, in ascending name order; the WS and NS files
        // are skipped.
        assertEquals(Arrays.asList("S202401010100.txt", "S202403011230.txt"), FileUtils.getLocalSHB(app));
        // Three list entries; the blank line adds nothing.
        assertEquals(3, FileUtils.getOfflineSync(app).size());

        // Sorting merges the unlisted S file with the listed lines, newest first by the digits
        // after the prefix, whatever the letter.
        FileUtils.recordFileArraySort(app);
        assertEquals(Arrays.asList("S202403011230.txt", "B202402020900.txt", "H202402010900.txt", "S202401010100.txt"),
                names(TDLinkConst.recordFileArray));

        // The unlisted file comes first, not uploaded, and the listed one is marked uploaded.
        // Fields map by position: the second (10000) is sleep_start, the fifth (4.2) sleep_odi3,
        // the eighth (18000) sleep_hour.
        List<Map<String, Object>> sleep = FileUtils.getSleepList(app);
        assertEquals(2, sleep.size());
        assertEquals(Boolean.FALSE, sleep.get(0).get("isupload"));
        assertEquals(Boolean.TRUE, sleep.get(1).get("isupload"));
        assertEquals("18000", sleep.get(1).get("sleep_hour"));
        assertEquals("4.2", sleep.get(1).get("sleep_odi3"));
        assertEquals("10000", sleep.get(1).get("sleep_start"));

        // Type 2 reads H lines and type 3 reads B lines. The third field is hrv_lf (320.4) for H
        // and bhrv_coherence (45.5) for B.
        List<Map<String, Object>> hrv = FileUtils.getHRVData(app, 2);
        assertEquals(1, hrv.size());
        assertEquals("320.4", hrv.get(0).get("hrv_lf"));
        assertEquals("45.5", FileUtils.getHRVData(app, 3).get(0).get("bhrv_coherence"));
        // With account type 9, account name owner and user name Bob set, the H line tagged Ann is
        // no longer returned, while Bob's B line still is.
        SharePreferencesUtils.setValueToSharedPreferences(app, "account_type", 9);
        SharePreferencesUtils.setValueToSharedPreferences(app, "account_name", "owner");
        SharePreferencesUtils.setValueToSharedPreferences(app, "user_name", "Bob");
        assertEquals(0, FileUtils.getHRVData(app, 2).size());
        assertEquals(1, FileUtils.getHRVData(app, 3).size());

        // recordFileArraySortRe orders only the given names, by the same newest-first rule.
        assertEquals(Arrays.asList("B202402020900.txt", "S202401010100.txt"),
                names(FileUtils.recordFileArraySortRe(app, Arrays.asList("S202401010100.txt", "B202402020900.txt"))));

        // Deleting the unlisted file removes it from disk and from the sleep data. deleteFileArray
        // then also drops the listed record from the list, leaving two entries.
        FileUtils.deleteLocalListFile(app, "S202403011230.txt");
        assertFalse(new File(dir, "S202403011230.txt").exists());
        assertEquals(1, FileUtils.getSleepData(app).size());
        FileUtils.deleteFileArray(app, "S202401010100.txt");
        assertEquals(0, FileUtils.getSleepData(app).size());
        assertEquals(2, FileUtils.getOfflineSync(app).size());
    }

    @Test
    public void sleepBackupContinuesAndBecomesTheRecord() {
        // One sample with SpO2 96, HR 61, PI 3 and AC gain 5, taken at 23:05:09.
        SpO2DebugVO s = new SpO2DebugVO();
        s.setSpo2(96);
        s.setHr(61);
        s.setPi(3);
        s.setAcgain(5);
        s.setTime(new java.util.GregorianCalendar(2024, 0, 1, 23, 5, 9).getTimeInMillis());
        // Both calls append to the same backup file, so the running index continues: 0 and 1 from
        // the first call, 2 from the second.
        assertTrue(FileUtils.saveSpO2_Backup(app, Arrays.asList(s, s)));
        assertTrue(FileUtils.saveSpO2_Backup(app, Collections.singletonList(s)));
        // Renaming turns the backup into the named record file, so afterwards the backup path
        // reads as null.
        FileUtils.rename_Backupfile(app, "S202401012300.txt", "spo2_backup.txt");

        String path = app.getExternalFilesDir(null).getPath() + "/Spo2File/";
        String text = new String(FileUtils.readBytesFromFile(path + "S202401012300.txt"), StandardCharsets.UTF_8);
        // Each line is the index, AC gain, 0, SpO2, HR, PI, five zeros, then the hour, minute and
        // second run together (230509).
        assertEquals("0, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n"
                + "1, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n"
                + "2, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n", text);
        assertNull(FileUtils.readBytesFromFile(path + "spo2_backup.txt"));

        // PPG samples are written one per line with CRLF, and rename_PPGfile stores them under the
        // record name with a W prefix.
        assertTrue(FileUtils.savePPG_Backup(app, Arrays.asList("1", "2")));
        FileUtils.rename_PPGfile(app, "S202401012300.txt");
        assertEquals("1\r\n2\r\n", new String(FileUtils.readBytesFromFile(path + "WS202401012300.txt"), StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** A registered user, signed in as the login page leaves it; returns the user id. */
    /** Opens Settings > Advanced from the open settings screen. */
    private static SettingaAdvanceFragment openAdvance(SettingMainFragment settings) {
        // Advanced is a child fragment of Settings tagged FRAGMENT_SETTING_METER, so the lookup
        // returns null if the click did not open it.
        click(settings.getView().findViewById(R.id.btn_advance));
        return (SettingaAdvanceFragment) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
    }

    /** Fetches the ranges as the login page does. */
    private void fetchSummaryRanges(String userId) throws Exception {
        // No delegate is set, so completion is detected by the task's FINISHED status, after the
        // app has handled the reply.
        HttpAsyncTask task = new HttpAsyncTask(params("user_id", userId, "user_email", MAIL), app, "SummaryRangeDataAES");
        task.execute("SummaryRangeDataAES");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Keeps the first comma field of each line, trimmed, so sort results compare by file name
     * alone.
     */
    private static List<String> names(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            out.add(l.split(",")[0].trim());
        }
        return out;
    }
}
