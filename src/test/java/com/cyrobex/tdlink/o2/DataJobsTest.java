package com.cyrobex.tdlink.o2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.dao.SummaryRangeDao;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.model.SummaryRangEvent;
import com.cyrobex.tdlink.o2.util.AES128Utils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.HttpUtils;
import com.cyrobex.tdlink.o2.util.ShareUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.cyrobex.tdlink.o2.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, database, files and web-service jobs run through the app's own classes. The web
 * service is a loopback server that speaks the app's transport (AES-128 ECB, zero padded, both
 * ways). It listens on a free port, which the calls reach through a context whose
 * api_ip_taidoc_web string names that port (the resource's own 127.0.0.1:18080 may be taken).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataJobsTest {
    private static final byte[] KEY = "placeholder_key0".getBytes(StandardCharsets.US_ASCII);

    private Application app;
    /** The application with api_ip_taidoc_web pointing at the test server. */
    private Context web;
    private HttpServer server;
    /** Decrypted request bodies by API name. */
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    /** Plain replies by API name; the server encrypts them. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TDLinkConst.recordFileArray = new ArrayList<>();
        TDLinkConst.uploadFileArray = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String api = exchange.getRequestURI().getPath().substring(1);
            byte[] body = readAll(exchange.getRequestBody());
            try {
                if ("aes-128".equals(exchange.getRequestHeaders().getFirst("x-encryption"))) {
                    requests.put(api, new JSONObject(AES128Utils.doDecrypt(KEY, body)));
                }
            } catch (Exception e) {
                // An unreadable request gets the usual reply; the assertions find it missing.
            }
            byte[] out = AES128Utils.doEncrypt(KEY, replies.getOrDefault(api, "{\"ReturnCode\":1}"));
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        web = withBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        AppHost.closeDb();
    }

    // ---- jobs ----

    /** The alarm settings saved under the advanced-settings keys are what the alarm report sends. */
    @Test
    public void alarmSettingsReachTheAlarmReport() throws Exception {
        SharePreferencesUtils.setValueToSharedPreferences(app, "alarmSpo2Value", 85);
        SharePreferencesUtils.setValueToSharedPreferences(app, "alarmSpo2Duration", 30);
        SharePreferencesUtils.setValueToSharedPreferences(app, "Serial_Number", "0123456789abcdef");
        SharePreferencesUtils.setValueToSharedPreferences(app, "USER_ID", "u1");
        replies.put("UploadAlarmO2AES", "{\"ReturnCode\":0}");

        HttpUtils.uploadAlarmO2(web, "84", "70");

        waitFor(() -> requests.containsKey("UploadAlarmO2AES"));
        JSONObject sent = requests.get("UploadAlarmO2AES");
        assertEquals("85", sent.getString("alarm_spo2_value"));
        assertEquals("30", sent.getString("alarm_min_duration"));
        assertEquals("84", sent.getString("spo2"));
        assertEquals("0123456789abcdef", sent.getString("sn"));
    }

    /** A single SpO2 reading is stored as a type 7 record and listed back as not uploaded. */
    @Test
    public void singleSpO2ReadingIsSavedAndListed() {
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb());
        long time = 1_700_000_000_000L;
        MedicalRecord rec = new MedicalRecord();
        rec.setMeasurementType(7);
        rec.setIsDemo(0);
        rec.setValue1(97);
        rec.setValue3(72);
        rec.setValue4(1.5);
        rec.setMeasureDateTime(time);
        dao.insertMedicalRecord(rec);

        List<MedicalRecord> notUploaded = dao.findMedicalRecordByMeasureType("7", false, 0);
        assertEquals(1, notUploaded.size());
        MedicalRecord back = notUploaded.get(0);
        assertEquals(97, back.getValue1(), 0);
        assertEquals(72, back.getValue3(), 0);
        assertEquals(1.5, back.getValue4(), 1e-9);
        assertEquals(time, back.getMeasureDateTime());
        assertEquals(1, dao.findMedicalRecordByMeasureType("7", false, -1).size());
        assertEquals(0, dao.findMedicalRecordByMeasureType("7", false, 1).size());
    }

    /** The range table sent by SummaryRangeDataAES replaces the stored one and is found by name. */
    @Test
    public void summaryRangesFromServerAreStoredAndReadBack() throws Exception {
        SummaryRangeDao dao = new SummaryRangeDao(DbHelper.getDbHelper(app).openDb());
        SummaryRangEvent old = range("sleep_odi3", "blue", "> 99");
        dao.insertSummaryRangItem(Collections.singletonList(old));
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("range_name", "sleep_odi3").put("range_color", "green").put("range_value", "< 5")
                        .put("range_message", "m").put("range_en_message", "Normal").put("range_jp_message", "j"))
                .put(new JSONObject().put("range_name", "sleep_odi3").put("range_color", "red").put("range_value", "> 15")
                        .put("range_message", "m").put("range_en_message", "Severe").put("range_jp_message", "j"))
                .put(new JSONObject().put("range_name", "sleep_ct90").put("range_color", "yellow").put("range_value", "1 ~ 10")
                        .put("range_message", "m").put("range_en_message", "Watch").put("range_jp_message", "j"));
        replies.put("SummaryRangeDataAES", new JSONObject().put("ReturnCode", 0).put("Data", data).toString());

        HttpAsyncTask task = new HttpAsyncTask(params("user_id", "u1", "user_email", "a@b.c"), web, "SummaryRangeDataAES");
        task.execute("SummaryRangeDataAES");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        List<SummaryRangEvent> odi3 = dao.getRangeForName("sleep_odi3");
        assertEquals(2, odi3.size());
        assertEquals("green", odi3.get(0).getmRangeColor());
        assertEquals("< 5", odi3.get(0).getmRangeValue());
        assertEquals("Severe", odi3.get(1).getmRangeENMessage());
        assertEquals(1, dao.getRangeForName("sleep_ct90").size());
    }

    /** The profile reply is stored in the settings the screens read. */
    @Test
    public void profileReplyIsStoredInSettings() throws Exception {
        replies.put("UserProfileAES", new JSONObject().put("ReturnCode", 2).put("MEMBER_TYPE", 1)
                .put("hrv_member_type", 0).put("account_type", 9).put("vip_mon", 12).put("Instant_HRV", 1)
                .put("member_end_date", "2030-01-01").put("user_name", "Ann").put("account_name", "ann@x.y").toString());

        HttpAsyncTask task = new HttpAsyncTask(params("user_id", "u1"), web, "UserProfileAES");
        task.execute("UserProfileAES");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(2, (int) SharePreferencesUtils.getValueFromSharedPreferences(app, "return_code", 0));
        assertEquals(1, (int) SharePreferencesUtils.getValueFromSharedPreferences(app, "MEMBER_TYPE", 0));
        assertEquals(9, (int) SharePreferencesUtils.getValueFromSharedPreferences(app, "account_type", 0));
        assertEquals(12, (int) SharePreferencesUtils.getValueFromSharedPreferences(app, "vip_mon", 0));
        assertEquals(1, (int) SharePreferencesUtils.getValueFromSharedPreferences(app, "Instant_HRV", 0));
        assertEquals("2030-01-01", SharePreferencesUtils.getValueFromSharedPreferences(app, "member_end_date", ""));
        assertEquals("Ann", SharePreferencesUtils.getValueFromSharedPreferences(app, "user_name", ""));
        assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(app, "bhrv_member_type"));
    }

    /** The CSV export writes the header and one quoted line per reading, then offers to send it. */
    @Test
    public void csvExportWritesTheReadings() throws Exception {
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
        b.setMeasureDateTime(1_700_000_060_000L);

        assertTrue(ShareUtils.ExportToCSV(activity, null, Arrays.asList(a, b), ""));
        waitFor(() -> !SharePreferencesUtils.getValueFromSharedPreferences(activity, "SEND_CSV_FILE", "").toString().isEmpty());

        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "iFora_O2.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals("\ufeffTime,SpO2,Heart Rate,Perfusion Index", lines.get(0));
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).endsWith(",\"98.0\",\"64.0\",\"2.5\""));
        assertTrue(lines.get(2), lines.get(2).endsWith(",\"91.0\",\"80.0\",\"--\""));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    /**
     * A call reaches processFinish with the decrypted reply and the execute() name; the request
     * arrives encrypted with every pair. With no server listening, ok is false.
     */
    @Test
    public void httpAsyncTaskDeliversDecryptedReplyOrFailure() throws Exception {
        replies.put("QueryGroupListAES", "{\"ReturnCode\":0,\"Data\":[{\"groupname\":\"g\"}]}");
        Object[][] result = new Object[1][];
        HttpAsyncTask task = new HttpAsyncTask(params("user_id", "u1", "user_email", "a@b.c"), web, "QueryGroupListAES1");
        task.delegate = (ok, body, api) -> result[0] = new Object[]{ok, body, api};
        task.execute("QueryGroupListAES");
        waitFor(() -> result[0] != null);

        assertEquals(Boolean.TRUE, result[0][0]);
        assertEquals("{\"ReturnCode\":0,\"Data\":[{\"groupname\":\"g\"}]}", result[0][1]);
        assertEquals("QueryGroupListAES", result[0][2]);
        assertEquals("a@b.c", requests.get("QueryGroupListAES").getString("user_email"));

        int port = server.getAddress().getPort();
        server.stop(0);
        server = null;
        Object[][] failed = new Object[1][];
        HttpAsyncTask offline = new HttpAsyncTask(params("user_id", "u1"), withBaseUrl("http://127.0.0.1:" + port), "QueryGroupListAES");
        offline.delegate = (ok, body, api) -> failed[0] = new Object[]{ok, body, api};
        offline.execute("QueryGroupListAES");
        waitFor(() -> failed[0] != null);
        assertEquals(Boolean.FALSE, failed[0][0]);
        assertNull(failed[0][1]);
    }

    // ---- rules ----

    @Test
    public void aesRoundTripAndKeyLength() throws Exception {
        String text = "{\"user_id\":\"u1\",\"name\":\"Zoë 睡眠\"}";
        byte[] cipher = AES128Utils.doEncrypt(KEY, text);
        assertEquals(0, cipher.length % 16);
        assertEquals(text, AES128Utils.doDecrypt(KEY, cipher));
        try {
            AES128Utils.doEncrypt("short_key".getBytes(StandardCharsets.US_ASCII), text);
            fail("a key that is not 16 bytes must be refused");
        } catch (RuntimeException expected) {
        }
        assertNull(AES128Utils.Encrypt("a@b.c", "fifteen_chars__"));
        assertNotNull(AES128Utils.Encrypt("a@b.c", TDLinkConst.AESUserIDKey));
    }

    @Test
    public void recordListMergesSortsAndParses() throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "Spo2File");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "RLfile_local.txt"))) {
            w.write("S202401010100.txt,10000,63000,88,4.2,1.5,0.3,18000,95.1\r\n\r\n"
                    + "H202402010900.txt,71.5,320.4,250.1,Ann,1.28\r\n"
                    + "B202402020900.txt,68.0,45.5,6.0,Bob\r\n");
        }
        for (String name : new String[]{"S202403011230.txt", "S202401010100.txt", "WS202401010100.txt",
                "NS202401010100.txt", "MH202402010900.txt", "spo2_backup.txt", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }

        assertEquals(Arrays.asList("S202401010100.txt", "S202403011230.txt"), FileUtils.getLocalSHB(app));
        assertEquals(3, FileUtils.getOfflineSync(app).size());

        FileUtils.recordFileArraySort(app);
        assertEquals(Arrays.asList("S202403011230.txt", "B202402020900.txt", "H202402010900.txt", "S202401010100.txt"),
                names(TDLinkConst.recordFileArray));

        List<Map<String, Object>> sleep = FileUtils.getSleepList(app);
        assertEquals(2, sleep.size());
        assertEquals(Boolean.FALSE, sleep.get(0).get("isupload"));
        assertEquals(Boolean.TRUE, sleep.get(1).get("isupload"));
        assertEquals("18000", sleep.get(1).get("sleep_hour"));
        assertEquals("4.2", sleep.get(1).get("sleep_odi3"));
        assertEquals("10000", sleep.get(1).get("sleep_start"));

        List<Map<String, Object>> hrv = FileUtils.getHRVData(app, 2);
        assertEquals(1, hrv.size());
        assertEquals("320.4", hrv.get(0).get("hrv_lf"));
        assertEquals("45.5", FileUtils.getHRVData(app, 3).get(0).get("bhrv_coherence"));
        SharePreferencesUtils.setValueToSharedPreferences(app, "account_type", 9);
        SharePreferencesUtils.setValueToSharedPreferences(app, "account_name", "owner");
        SharePreferencesUtils.setValueToSharedPreferences(app, "user_name", "Bob");
        assertEquals(0, FileUtils.getHRVData(app, 2).size());
        assertEquals(1, FileUtils.getHRVData(app, 3).size());

        assertEquals(Arrays.asList("B202402020900.txt", "S202401010100.txt"),
                names(FileUtils.recordFileArraySortRe(app, Arrays.asList("S202401010100.txt", "B202402020900.txt"))));

        FileUtils.deleteLocalListFile(app, "S202403011230.txt");
        assertFalse(new File(dir, "S202403011230.txt").exists());
        assertEquals(1, FileUtils.getSleepData(app).size());
        FileUtils.deleteFileArray(app, "S202401010100.txt");
        assertEquals(0, FileUtils.getSleepData(app).size());
        assertEquals(2, FileUtils.getOfflineSync(app).size());
    }

    @Test
    public void sleepBackupContinuesAndBecomesTheRecord() {
        SpO2DebugVO s = new SpO2DebugVO();
        s.setSpo2(96);
        s.setHr(61);
        s.setPi(3);
        s.setAcgain(5);
        s.setTime(new java.util.GregorianCalendar(2024, 0, 1, 23, 5, 9).getTimeInMillis());
        assertTrue(FileUtils.saveSpO2_Backup(app, Arrays.asList(s, s)));
        assertTrue(FileUtils.saveSpO2_Backup(app, Collections.singletonList(s)));
        FileUtils.rename_Backupfile(app, "S202401012300.txt", "spo2_backup.txt");

        String path = app.getExternalFilesDir(null).getPath() + "/Spo2File/";
        String text = new String(FileUtils.readBytesFromFile(path + "S202401012300.txt"), StandardCharsets.UTF_8);
        assertEquals("0, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n"
                + "1, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n"
                + "2, 5, 0, 96, 61, 3, 0, 0, 0, 0, 0, 230509\r\n", text);
        assertNull(FileUtils.readBytesFromFile(path + "spo2_backup.txt"));

        assertTrue(FileUtils.savePPG_Backup(app, Arrays.asList("1", "2")));
        FileUtils.rename_PPGfile(app, "S202401012300.txt");
        assertEquals("1\r\n2\r\n", new String(FileUtils.readBytesFromFile(path + "WS202401012300.txt"), StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private static SummaryRangEvent range(String name, String color, String value) {
        SummaryRangEvent e = new SummaryRangEvent();
        e.setmRangeName(name);
        e.setmRangeColor(color);
        e.setmRangeValue(value);
        return e;
    }

    private static List<String> names(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            out.add(l.split(",")[0].trim());
        }
        return out;
    }

    private Context withBaseUrl(final String url) {
        final Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.api_ip_taidoc_web ? url : base.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
