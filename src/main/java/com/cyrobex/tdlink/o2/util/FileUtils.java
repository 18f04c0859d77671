/*
 * Reads and writes the app's record files, record list and diagnostic log, and builds the rows the
 * list screens show. Record names carry a type letter and a yyyyMMddHHmm time, which recordName,
 * recordTime and isRecordName take apart for sorting, matching and titles. The in-memory lists in
 * TDLinkConst and RLfile_local.txt are kept in step: deletes and renames update both, and
 * mergeRecordList joins them with the files on disk, the first entry per name winning. Session
 * samples from MeterConnectionService are written as CRLF text lines, and analyses are shown
 * through AlertDialogUtils or fetched with HttpAsyncTask.
 */
package com.cyrobex.tdlink.o2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.ReportAct;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files of the app, all under getExternalFilesDir(null):
 * Spo2File/ holds the records (S/H/B + yyyyMMddHHmm + ".txt"), their W (waveform) and N (note)
 * companions, the running backups spo2_backup.txt and ppg_backup.txt, and RLfile_local.txt, the
 * record list (one line per record: bare name, or "name, value, ..." once the server has analysed
 * it). Log/ holds the diagnostic log.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    public static final String SPO2_FOLDER = "Spo2File";
    public static final String SPO2_BACKUP = "spo2_backup.txt";
    public static final String PPG_BACKUP = "ppg_backup.txt";
    public static final String RECORD_LIST = "RLfile_local.txt";
    /**
     * Relative to getExternalFilesDir(null); BLEConnectLog creates the Log folder when it is
     * missing.
     */
    private static final String LOG_FILE = "Log/BLEConnectLog.txt";

    /**
     * Creates Spo2File on demand, so callers can write into the returned folder without checking
     * it first.
     */
    private static File getSpo2Dir(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), SPO2_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Appends one time-stamped line to the diagnostic log. Failures are ignored.
     */
    public static synchronized void BLEConnectLog(Context ctx, String message) {
        // Also sent to logcat, even when the file write below fails.
        Log.d(TAG, message);
        try {
            File log = new File(ctx.getExternalFilesDir(null), LOG_FILE);
            File dir = log.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            // The file is opened in append mode for each line and closed at once, so nothing stays
            // open between calls. synchronized keeps lines from different threads whole.
            BufferedWriter bw = new BufferedWriter(new FileWriter(log, true));
            try {
                bw.write(stamp + " " + message + "\r\n");
            } finally {
                bw.close();
            }
        } catch (Exception e) {
            // Logging must never break the caller.
        }
    }

    /**
     * Whole content of the file, or null when it is missing or unreadable.
     */
    public static byte[] readBytesFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized to the length at open, and the loop repeats because one read may
            // return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int n = in.read(data, offset, data.length - offset);
                if (n < 0) {
                    break;
                }
                offset += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteFolder(File folder) {
        // listFiles gives null for a missing folder or a plain file; then only the final delete
        // runs.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children go first because a folder can only be deleted once it is empty.
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Deletes Spo2File/name.
     */
    public static void deleteLocalFile(Context ctx, String name) {
        new File(getSpo2Dir(ctx), name).delete();
    }

    /**
     * Deletes a record that only exists on the phone: its file and its entry in the record lists.
     */
    public static void deleteLocalListFile(Context ctx, String name) {
        deleteLocalFile(ctx, name);
        deleteFileArray(ctx, name);
    }

    /**
     * Removes a record from the record lists in memory and in RLfile_local.txt, and deletes its
     * local file so that it is not listed again as a record waiting for upload.
     */
    public static void deleteFileArray(Context ctx, String name) {
        // Matching uses the name before any comma and ignores case, so a line carrying analysis
        // values is removed as well as a bare name.
        removeByName(TDLinkConst.recordFileArray, name);
        removeByName(TDLinkConst.uploadFileArray, name);
        removeByName(TDLinkConst.serverFileArray, name);
        deleteLocalFile(ctx, name);
        // Mode 0 drops the line, so old and new names are simply the same name.
        syncRLFileList(ctx, name, name, 0);
    }

    /**
     * Updates the entry oldName in RLfile_local.txt: mode 0 removes it, any other mode renames it
     * to newName and keeps its values.
     */
    public static void syncRLFileList(Context ctx, String oldName, String newName, int mode) {
        File listFile = new File(getSpo2Dir(ctx), RECORD_LIST);
        // Without a list file there is nothing to update, and no file is created.
        if (!listFile.exists()) {
            return;
        }
        List<String> lines = getOfflineSync(ctx);
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            // Every matching line changes, so all duplicates of one name are removed or renamed
            // together.
            if (recordName(line).equalsIgnoreCase(oldName)) {
                if (mode == 0) {
                    continue;
                }
                int comma = line.indexOf(",");
                // Example: renaming "S202403150130.txt, 23:10, 06:40" to "S202403150135.txt" gives
                // "S202403150135.txt, 23:10, 06:40"; a bare line becomes just the new name.
                line = comma < 0 ? newName : newName + line.substring(comma);
            }
            result.add(line);
        }
        // The whole file is rewritten, so blank lines dropped by getOfflineSync are gone for good.
        writeLines(listFile, result);
    }

    /**
     * Lines of RLfile_local.txt without blank ones; empty when there is no list yet.
     */
    public static List<String> getOfflineSync(Context ctx) {
        List<String> lines = new ArrayList<String>();
        File listFile = new File(getSpo2Dir(ctx), RECORD_LIST);
        if (!listFile.exists()) {
            return lines;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(listFile));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Trimming gives callers lines without surrounding spaces or carriage returns.
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // On a read error, the lines read so far are returned.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return lines;
    }

    /**
     * Names of the sleep (S), HRV (H) and breathing (B) record files on the phone, also kept in
     * TDLinkConst.localFileArray.
     */
    public static List<String> getLocalSHB(Context ctx) {
        List<String> names = new ArrayList<String>();
        String[] files = getSpo2Dir(ctx).list();
        if (files != null) {
            for (String name : files) {
                // W and N companion files, the lowercase backups and the record list all fail
                // isRecordName and are left out.
                if (isRecordName(name)) {
                    names.add(name);
                }
            }
        }
        // Natural order puts B before H before S, and within one letter the times sort oldest
        // first.
        Collections.sort(names);
        // The shared list is replaced on each call, not merged.
        TDLinkConst.localFileArray = names;
        return names;
    }

    /**
     * Makes TDLinkConst.recordFileArray the full record list, newest first: its own entries, then
     * the entries of RLfile_local.txt and the local record files it does not name yet.
     */
    public static void recordFileArraySort(Context ctx) {
        // A new list is assigned, so code still holding the old TDLinkConst.recordFileArray
        // reference keeps the previous contents.
        TDLinkConst.recordFileArray = recordFileArraySortRe(ctx, mergeRecordList(ctx));
    }

    /**
     * A copy of the list ordered newest first by the time in the record name.
     */
    public static List<String> recordFileArraySortRe(Context ctx, List<String> list) {
        // Copied so the caller's list keeps its own order.
        List<String> sorted = new ArrayList<String>(list);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Comparing b to a gives newest first. Twelve-digit times compare as text in time
                // order and the type letter is ignored, so "H202403150900.txt" comes before
                // "S202403142300.txt"; equal times keep their merge order.
                return recordTime(recordName(b)).compareTo(recordTime(recordName(a)));
            }
        });
        return sorted;
    }

    /**
     * Sleep rows of TDLinkConst.recordFileArray, for the record list.
     */
    public static ArrayList<Map<String, Object>> getSleepList(Context ctx) {
        // Reads the list as it stands; recordFileArraySort must run first for the list file and
        // local files to be included.
        return sleepRows(TDLinkConst.recordFileArray);
    }

    /**
     * Sleep rows of every record known on the phone (list in memory, RLfile_local.txt and local
     * files), without changing the list in memory.
     */
    public static ArrayList<Map<String, Object>> getSleepData(Context ctx) {
        return sleepRows(mergeRecordList(ctx));
    }

    /**
     * HRV (tag 2) or breathing (tag 3) rows of TDLinkConst.recordFileArray. Under an account of
     * type 9, a user other than the account owner sees only the records carrying the user's name.
     */
    public static ArrayList<Map<String, Object>> getHRVData(Context ctx, int tag) {
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Stored as an int by HttpAsyncTask.storeProfile; the default 0 applies before any profile
        // reply.
        int account_type = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_type", 0);
        String account_name = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_name", "").toString();
        String user_name = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "user_name", "").toString();
        String prefix = (tag == 3) ? "B" : "H";
        String key = (tag == 3) ? "bhrv" : "hrv";
        String[] valueKeys = (tag == 3)
                ? new String[]{"bhrv_meanhr", "bhrv_coherence", "bhrv_resonance"}
                : new String[]{"hrv_meanhr", "hrv_lf", "hrv_hf"};
        // The loop runs over a copy, so the shared list can change meanwhile without breaking it.
        for (String line : new ArrayList<String>(TDLinkConst.recordFileArray)) {
            String[] fields = line.trim().split(",");
            String name = fields[0].trim();
            if (!name.startsWith(prefix)) {
                continue;
            }
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(key + "_file", "");
            item.put("file_name", name);
            // An analysed line has the name plus at least three values, e.g. "H202403150900.txt,
            // 72, 310, 280"; the first three values fill the keys, and otherwise each key gets
            // "0".
            boolean uploaded = fields.length > 3;
            for (int i = 0; i < valueKeys.length; i++) {
                item.put(valueKeys[i], uploaded ? fields[i + 1].trim() : "0");
            }
            item.put("isupload", uploaded);
            // In this case, a line with five or more fields shows only when its fifth field names
            // the user, a line with one or two fields always shows, and a line with exactly three
            // or four fields never shows.
            if (account_type == 9 && !user_name.equalsIgnoreCase(account_name)) {
                if (fields.length > 4) {
                    if (user_name.equalsIgnoreCase(fields[4].trim())) {
                        rows.add(item);
                    }
                } else if (fields.length < 3) {
                    rows.add(item);
                }
            } else {
                rows.add(item);
            }
        }
        return rows;
    }

    /**
     * Renames Spo2File/backupName to Spo2File/newName.
     */
    public static void rename_Backupfile(Context ctx, String newName, String backupName) {
        File dir = getSpo2Dir(ctx);
        File backup = new File(dir, backupName);
        // A missing backup is skipped silently; only a failed rename is logged.
        if (backup.exists() && !backup.renameTo(new File(dir, newName))) {
            BLEConnectLog(ctx, "rename_Backupfile failed: " + backupName + " -> " + newName);
        }
    }

    /**
     * Renames the waveform backup to the W file of the record name, e.g. "W" + S file name.
     */
    public static void rename_PPGfile(Context ctx, String name) {
        File dir = getSpo2Dir(ctx);
        File ppg = new File(dir, PPG_BACKUP);
        if (ppg.exists() && !ppg.renameTo(new File(dir, "W" + name))) {
            BLEConnectLog(ctx, "rename_PPGfile failed: W" + name);
        }
    }

    /**
     * Appends the samples to spo2_backup.txt in the line format of the S files. True when written.
     */
    public static boolean saveSpO2_Backup(Context ctx, List<SpO2DebugVO> samples) {
        try {
            // Appended, with line indexes going on from the lines already in the backup.
            writeSamples(new File(getSpo2Dir(ctx), SPO2_BACKUP), samples, true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Writes the captured waveform values, one per line, to ppg_backup.txt.
     */
    public static boolean savePPG_Backup(Context ctx, List<String> values) {
        if (values == null) {
            return false;
        }
        // Overwrites the backup; the list is copied first so the write works on a snapshot.
        return writeLines(new File(getSpo2Dir(ctx), PPG_BACKUP), new ArrayList<String>(values));
    }

    /**
     * Writes the samples of the HRV session (MeterConnectionService.sleepModeTestAry) to an H file.
     * The main file collects every export of the session; the other (the "M" mirror of an instant
     * session) becomes a copy of its main file.
     */
    public static void writHfile(Context ctx, String path, boolean isMain, int seconds) {
        // seconds only reaches the log.
        writeSessionFile(ctx, path, isMain);
        BLEConnectLog(ctx, "writHfile " + path + " seconds=" + seconds);
    }

    /**
     * Same as writHfile, for a breathing (B) session.
     */
    public static void writBfile(Context ctx, String path, boolean isMain, double bpm, int seconds) {
        // bpm and seconds only reach the log.
        writeSessionFile(ctx, path, isMain);
        BLEConnectLog(ctx, "writBfile " + path + " bpm=" + bpm + " seconds=" + seconds);
    }

    /**
     * Opens the sleep report of the S file. Only an Activity can open it (the reply returns to its
     * onActivityResult as request 9); from a service the record stays in the record list.
     */
    public static void showSleepResult(Context ctx, String sfile, String localTime) {
        BLEConnectLog(ctx, "showSleepResult " + sfile + " " + localTime);
        if (ctx instanceof Activity) {
            // The report gets the name without its extension, e.g. "S202403150130" for
            // "S202403150130.txt".
            String name = sfile.contains(".") ? sfile.substring(0, sfile.indexOf(".")) : sfile;
            Intent intent = new Intent(ctx, ReportAct.class);
            intent.putExtra("sleep_file_name", name);
            ((Activity) ctx).startActivityForResult(intent, 9);
        }
    }

    /**
     * Shows the analysis of an HRV record. Without resultData from the server it asks for it
     * first (AnalysisResultAES mode 5 on the "N" file).
     */
    public static void showHRVResult(Context ctx, String file, boolean fromServer, String resultData) {
        showAnalysis(ctx, file, fromServer, resultData);
    }

    /**
     * Same as showHRVResult, for a breathing record.
     */
    public static void showBHRVResult(Context ctx, String file, boolean fromServer, String resultData) {
        showAnalysis(ctx, file, fromServer, resultData);
    }

    private static void showAnalysis(final Context ctx, final String file, boolean fromServer, String resultData) {
        // This branch always ends in a dialog: the failure strings when no text came, otherwise
        // the text titled with the record time.
        if (fromServer) {
            if (resultData == null || resultData.trim().length() == 0) {
                AlertDialogUtils.showOK(ctx, ctx.getString(R.string.String_Home_AlertHRVFail), ctx.getString(R.string.String_Home_HRVFail));
            } else {
                AlertDialogUtils.showOK(ctx, recordTitle(file), resultData);
            }
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("user_id", SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString()));
        params.add(new BasicNameValuePair("email", SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MailAccount", "").toString()));
        // The analysis is looked up under the N companion of the record.
        params.add(new BasicNameValuePair("filename", "N" + file));
        params.add(new BasicNameValuePair("mode", "5"));
        HttpAsyncTask task = new HttpAsyncTask(params, ctx, "AnalysisResultAES");
        task.delegate = new AsyncResponse() {
            @Override
            public void processFinish(Boolean ok, String body, String api) {
                // Stays null for a missing or unreadable body, including the null body of a failed
                // request, so the call below shows the failure dialog.
                String text = null;
                try {
                    JSONObject reply = new JSONObject(body);
                    if (reply.getInt("ReturnCode") == 0) {
                        // resultData is text holding a JSON array of strings, joined here with no
                        // separator.
                        JSONArray parts = new JSONArray(reply.getString("resultData"));
                        text = "";
                        for (int i = 0; i < parts.length(); i++) {
                            text = text + parts.getString(i);
                        }
                    }
                } catch (Exception e) {
                    BLEConnectLog(ctx, "AnalysisResultAES reply not readable for " + file);
                }
                // Re-entering with fromServer true sends every reply through the same dialog code
                // and sends no further request.
                showAnalysis(ctx, file, true, text);
            }
        };
        task.execute("AnalysisResultAES");
    }

    /** "yyyy/MM/dd HH:mm" of a record name, or the name itself. */
    private static String recordTitle(String file) {
        // Example: "S202403150130.txt" gives "2024/03/15 01:30"; a name with fewer than twelve
        // digits is shown as it is.
        String time = recordTime(file);
        if (time.length() >= 12) {
            return time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
                    + " " + time.substring(8, 10) + ":" + time.substring(10, 12);
        }
        return file;
    }

    /** True for S/H/B + digits + ".txt". */
    private static boolean isRecordName(String name) {
        // startsWith is case-sensitive, so spo2_backup.txt is not a record; the name also needs
        // digits right after its letter.
        return name.endsWith(".txt") && (name.startsWith("S") || name.startsWith("H") || name.startsWith("B"))
                && recordTime(name).length() > 0;
    }

    /** The file name of a record-list line (text before the first comma). */
    private static String recordName(String line) {
        // A line without a comma comes back whole, trimmed.
        return line.split(",")[0].trim();
    }

    /** The digits after the type letter of a record name, e.g. "202403150130". */
    private static String recordTime(String name) {
        StringBuilder digits = new StringBuilder();
        // Stops at the first non-digit, so "WS202403150130.txt" gives "" and "S20240315.txt" gives
        // "20240315".
        for (int i = 1; i < name.length() && Character.isDigit(name.charAt(i)); i++) {
            digits.append(name.charAt(i));
        }
        return digits.toString();
    }

    private static void removeByName(List<String> list, String name) {
        if (list == null) {
            return;
        }
        // Walks backwards so removing an item does not shift the items not yet checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (recordName(list.get(i)).equalsIgnoreCase(name)) {
                list.remove(i);
            }
        }
    }

    /** Record list in memory, then the lines of RLfile_local.txt and local files it lacks. */
    private static List<String> mergeRecordList(Context ctx) {
        List<String> merged = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // This order sets precedence: a name seen in memory hides its lines in the list file and
        // on disk, so analysed values in memory win over a bare local name.
        List<String> sources = new ArrayList<String>(TDLinkConst.recordFileArray);
        sources.addAll(getOfflineSync(ctx));
        sources.addAll(getLocalSHB(ctx));
        for (String line : sources) {
            String name = recordName(line);
            // Names compare exactly here, unlike the case-insensitive matching in syncRLFileList
            // and removeByName.
            if (name.length() > 0 && !names.contains(name)) {
                names.add(name);
                merged.add(line.trim());
            }
        }
        return merged;
    }

    /**
     * Sleep rows: file_name, isupload and, for analysed records
     * ("S….txt, start, end, lowest, odi3, odi4, ct90, sleepSeconds, avg"), sleep_start, sleep_end,
     * sleep_odi3, sleep_odi4 and sleep_hour (seconds).
     */
    private static ArrayList<Map<String, Object>> sleepRows(List<String> lines) {
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String line : new ArrayList<String>(lines)) {
            String[] fields = line.trim().split(",");
            String name = fields[0].trim();
            if (!name.startsWith("S")) {
                continue;
            }
            // More than two fields marks an analysed record; missing fields read "0" through
            // field.
            boolean uploaded = fields.length > 2;
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("sleep_file", "");
            item.put("file_name", name);
            item.put("sleep_start", field(fields, 1));
            item.put("sleep_end", field(fields, 2));
            item.put("sleep_odi3", field(fields, 4));
            item.put("sleep_odi4", field(fields, 5));
            // Index 7 is the sleep time in seconds, e.g. "S….txt, 23:10, 06:40, 88, 4.1, 2.3, 0.5,
            // 27000, 95" gives 27000.
            item.put("sleep_hour", field(fields, 7));
            item.put("isupload", uploaded);
            rows.add(item);
        }
        return rows;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "0";
    }

    private static void writeSessionFile(Context ctx, String path, boolean isMain) {
        File target = new File(path);
        try {
            if (isMain) {
                // The main file is appended to, so repeated exports of one session extend it with
                // continuing indexes.
                writeSamples(target, MeterConnectionService.sleepModeTestAry, true);
            } else {
                // The main file's name is this one without its first letter, in the same folder,
                // e.g. "MH202403150130.txt" belongs to "H202403150130.txt".
                File main = new File(target.getParentFile(), target.getName().substring(1));
                byte[] data = readBytesFromFile(main.getPath());
                if (data != null) {
                    FileOutputStream out = new FileOutputStream(target, false);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } else {
                    // Without a main file, the mirror gets the samples directly, indexed from 0.
                    writeSamples(target, MeterConnectionService.sleepModeTestAry, false);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; callers get no result.
            BLEConnectLog(ctx, "write session file failed: " + path);
        }
    }

    /**
     * Writes samples as "idx, acgain, gainMode, spo2, hr, pi, isrr, rr1, rr2, conf, weighthr,
     * HHmmss" lines ended by CRLF. When appending, the index goes on from the lines already there.
     */
    private static void writeSamples(File file, List<SpO2DebugVO> samples, boolean append) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // With 120 lines already in the file, the first new line gets index 120.
        int index = append ? countLines(file) : 0;
        // The writer opens before the null check, so null samples still create the file, and empty
        // it when not appending.
        BufferedWriter bw = new BufferedWriter(new FileWriter(file, append));
        try {
            if (samples == null) {
                return;
            }
            // Copied so the session list can grow while the lines are being written.
            for (SpO2DebugVO vo : new ArrayList<SpO2DebugVO>(samples)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(vo.getTime()));
                // Time of day as one number, e.g. 01:30:05 becomes 13005, written without leading
                // zeros.
                int time = cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
                // Lines with isrr 1 carry 0 for acgain and gain mode.
                int acgain = vo.getIsrr() == 1 ? 0 : vo.getAcgain();
                int gainMode = vo.getIsrr() == 1 ? 0 : vo.getGain_adjust_mode();
                bw.write(String.format("%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d", index++, acgain, gainMode,
                        vo.getSpo2(), vo.getHr(), vo.getPi(), vo.getIsrr(), vo.getRr1(), vo.getRr2(),
                        vo.getConfidence(), vo.getWeighthr(), time));
                bw.write("\r\n");
            }
        } finally {
            bw.close();
        }
    }

    /**
     * A missing file counts as 0 lines, so a first append starts at index 0.
     */
    private static int countLines(File file) throws IOException {
        if (!file.exists()) {
            return 0;
        }
        int lines = 0;
        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            while (br.readLine() != null) {
                lines++;
            }
        } finally {
            br.close();
        }
        return lines;
    }

    /**
     * Overwrites the file with CRLF-ended lines; returns false on an I/O error, which is only
     * logged.
     */
    private static boolean writeLines(File file, List<String> lines) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
            try {
                for (String line : lines) {
                    bw.write(line);
                    bw.write("\r\n");
                }
            } finally {
                bw.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }
}
