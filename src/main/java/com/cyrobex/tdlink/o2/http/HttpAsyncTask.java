/*
 * Runs one web-service request off the main thread, then finishes the jobs named by the tag.
 * doInBackground builds the URL from the api name and hands the pairs, file name and tag to
 * HttpModleForPost. When no delegate is set, it also stores profile, range or remote_en replies.
 * onPostExecute logs, passes the reply to the delegate if there is one, and, only for a reply
 * whose ReturnCode is 0, renames and re-syncs uploaded sleep files or posts an UpdateSyncEvent.
 * mApiName is set in doInBackground and read in onPostExecute, so execute must get the api name as
 * its first argument.
 */
package com.cyrobex.tdlink.o2.http;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.dao.SummaryRangeDao;
import com.cyrobex.tdlink.o2.model.SummaryRangEvent;
import com.cyrobex.tdlink.o2.model.UpdateSyncEvent;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;

import org.apache.http.NameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One call of the web service: execute(apiName) posts the pairs, AES encrypted, to
 * api_ip_taidoc_web + "/" + apiName and hands the decrypted reply to delegate.processFinish(ok,
 * reply, apiName), where ok is false when no readable reply came back.
 *
 * The tag names the job. Jobs whose reply nobody else reads are finished here: UserProfileAES
 * stores the profile, SummaryRangeDataAES replaces the summary ranges, SNAccountCheckAES0 (sent by
 * the meter service) stores remote_en, an accepted sleep upload (UploadFileAES, AutoUploadFileAES)
 * refreshes the record list from the server, and an uploaded record list (UploadrRLocalFile) posts
 * an UpdateSyncEvent.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Profile reply fields, each stored as the setting of the same name: int ones, then text ones.
     */
    private static final String[] PROFILE_INT_FIELDS = {
            "MEMBER_TYPE", "hrv_member_type", "bhrv_member_type", "member_use_num", "account_type",
            "vip_mon", "residue_count", "order_status", "Instant_HRV",
    };
    /**
     * Each name is used verbatim as the setting key, so adding a field name here is enough for
     * storeProfile to store it.
     */
    private static final String[] PROFILE_STRING_FIELDS = {
            "member_end_date", "hrv_member_end_date", "bhrv_member_end_date",
            "account_name", "user_name", "en_user_id",
    };

    /**
     * Set before execute. While it is set, the tag-specific storing in doInBackground is skipped
     * and the caller gets the raw reply instead.
     */
    public AsyncResponse delegate = null;

    private final List<NameValuePair> mParams;
    private final String mFileName;
    private final Context mContext;
    private final String mTag;
    /**
     * Not final because the api name is only known once execute runs.
     */
    private String mApiName;

    public HttpAsyncTask(List<NameValuePair> params, Context ctx, String tag) {
        this(params, null, ctx, tag);
    }

    public HttpAsyncTask(List<NameValuePair> params, String fileName, Context ctx, String tag) {
        mParams = params;
        mFileName = fileName;
        mContext = ctx;
        mTag = tag;
    }

    @Override
    protected String doInBackground(String... apiNames) {
        // Only the first api name is used; any further arguments are ignored.
        mApiName = apiNames[0];
        String url = mContext.getResources().getString(R.string.api_ip_taidoc_web) + "/" + mApiName;
        // Null when no readable reply came; every later step treats null as failure.
        String reply = new HttpModleForPost(mContext, url, mParams, mFileName, mTag).HttpClinentAESByte();
        // Stored before the reply is delivered, so screens that wait for these settings see them
        // as soon as possible.
        if (reply != null && delegate == null) {
            // A malformed reply or a missing ReturnCode throws inside this block and is only
            // logged; the reply is still returned for onPostExecute.
            try {
                if ("UserProfileAES".equalsIgnoreCase(mTag)) {
                    storeProfile(new JSONObject(reply));
                } else if ("SummaryRangeDataAES".equalsIgnoreCase(mTag)) {
                    storeSummaryRanges(new JSONObject(reply));
                } else if ("SNAccountCheckAES0".equalsIgnoreCase(mTag)) {
                    JSONObject json = new JSONObject(reply);
                    // remote_en is stored only from a successful check that carries it; otherwise
                    // the earlier setting stays.
                    if (json.getInt("ReturnCode") == 0 && json.has("remote_en")) {
                        SharePreferencesUtils.setValueToSharedPreferences(mContext, "Remote_En", json.getInt("remote_en"));
                    }
                }
            } catch (Exception e) {
                FileUtils.BLEConnectLog(mContext, "HttpAsyncTask " + mTag + " reply not stored: " + e.getMessage());
            }
        }
        return reply;
    }

    @Override
    protected void onPostExecute(String reply) {
        boolean ok = reply != null;
        FileUtils.BLEConnectLog(mContext, "HttpAsyncTask " + mApiName + " (" + mTag + ") ok=" + ok);
        // The delegate is called even when reply is null (with ok false), so delegates must handle
        // a null body.
        if (delegate != null) {
            delegate.processFinish(ok, reply, mApiName);
        }
        if (!ok) {
            return;
        }
        try {
            JSONObject json = new JSONObject(reply);
            // Follow-up work runs only for ReturnCode 0; a non-JSON reply throws and is logged by
            // the catch below.
            if (json.getInt("ReturnCode") != 0) {
                return;
            }
            if ("UploadFileAES".equalsIgnoreCase(mTag) || "AutoUploadFileAES".equalsIgnoreCase(mTag)) {
                // Without UpFilename in the reply the sent name is used, so sleepFileUploaded sees
                // no rename.
                sleepFileUploaded(json.optString("UpFilename", mFileName));
            } else if ("UploadrRLocalFile".equalsIgnoreCase(mTag)) {
                // The uploaded file name travels as the event's message.
                EventBus.getDefault().post(new UpdateSyncEvent(mFileName));
            }
        } catch (Exception e) {
            FileUtils.BLEConnectLog(mContext, "HttpAsyncTask " + mTag + " reply not handled: " + e.getMessage());
        }
    }

    /**
     * ReturnCode goes to return_code; every profile field present in the reply is stored.
     */
    private void storeProfile(JSONObject json) throws Exception {
        // ReturnCode is stored first, whatever its value; a reply without it throws before any
        // field is stored.
        SharePreferencesUtils.setValueToSharedPreferences(mContext, "return_code", json.getInt("ReturnCode"));
        for (String field : PROFILE_INT_FIELDS) {
            // Fields absent from the reply keep their earlier stored values.
            if (json.has(field)) {
                SharePreferencesUtils.setValueToSharedPreferences(mContext, field, json.getInt(field));
            }
        }
        for (String field : PROFILE_STRING_FIELDS) {
            if (json.has(field)) {
                SharePreferencesUtils.setValueToSharedPreferences(mContext, field, json.getString(field));
            }
        }
    }

    /**
     * A successful reply carries the complete range table in Data; it replaces the stored one.
     */
    private void storeSummaryRanges(JSONObject json) throws Exception {
        // A failed reply leaves the stored table untouched.
        if (json.getInt("ReturnCode") != 0) {
            return;
        }
        Object data = json.get("Data");
        // Data may arrive either as an array or as text holding one; both cases end as a
        // JSONArray.
        JSONArray array = (data instanceof JSONArray) ? (JSONArray) data : new JSONArray(data.toString());
        List<SummaryRangEvent> items = new ArrayList<SummaryRangEvent>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject range = array.getJSONObject(i);
            SummaryRangEvent item = new SummaryRangEvent();
            // range_name is required. An entry without it throws and aborts the whole replacement
            // before the database is touched.
            item.setmRangeName(range.getString("range_name"));
            item.setmRangeColor(range.optString("range_color"));
            item.setmRangeValue(range.optString("range_value"));
            item.setmRangeMessage(range.optString("range_message"));
            item.setmRangeENMessage(range.optString("range_en_message"));
            item.setmRangeJPMessage(range.optString("range_jp_message"));
            items.add(item);
        }
        SQLiteDatabase db = DbHelper.getDbHelper(mContext).openDb();
        SummaryRangeDao dao = new SummaryRangeDao(db);
        // Delete and insert share one transaction, so a failed insert rolls back to the old table
        // instead of leaving it empty.
        db.beginTransaction();
        try {
            dao.deleteAllRecord();
            dao.insertSummaryRangItem(items);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The server may keep the sleep record under a later minute (UpFilename). The local file takes
     * that name, and the record list is fetched again, with the minutes in between reserved.
     */
    private void sleepFileUploaded(String upFileName) {
        int diffMinutes = 0;
        // Example: with mFileName "S202403150130.txt" and UpFilename "S202403150135.txt", the 12
        // digits after the type letter parse to times five minutes apart, so diffMinutes is 5. A
        // name too short or unparseable leaves it at 0.
        if (mFileName != null && !mFileName.equalsIgnoreCase(upFileName)) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
                Date local = df.parse(mFileName.substring(1, 13));
                Date server = df.parse(upFileName.substring(1, 13));
                diffMinutes = (int) ((server.getTime() - local.getTime()) / (60 * 1000));
            } catch (Exception e) {
                diffMinutes = 0;
            }
            File dir = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");
            File local = new File(dir, mFileName);
            File server = new File(dir, upFileName);
            // The rename is skipped when a file with the server name already exists, so an
            // existing file is never overwritten.
            if (local.exists() && !server.exists()) {
                local.renameTo(server);
            }
        }
        // Marks the server name as uploaded, even when no rename took place.
        SharePreferencesUtils.setValueToSharedPreferences(mContext, "Flag_FileUpdate_" + upFileName, true);
        // The list is fetched only for a signed-in user, that is, one with a non-empty USER_ID.
        if (!SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString().equalsIgnoreCase("")) {
            UploadUtil.getServerSyncList(mContext, upFileName, diffMinutes);
        }
        if ("AutoUploadFileAES".equalsIgnoreCase(mTag)) {
            // Automatic uploads also send the file on, stamped with the current local time.
            UploadUtil.uploadWSFile(mContext, upFileName, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
    }
}
