/*
 * Backs a list of measurement records for one of four tabs chosen by recordTag. Tab 0 shows
 * MedicalRecord objects. Tabs 1, 2 and 3 show sleep, HRV and BHRV rows held as maps keyed by
 * strings such as "file_name" and "isupload". getView binds a row and attaches click handlers that
 * open a report, upload a local file, request an analysis or delete a record after a confirm
 * dialog. Each network request is an HttpAsyncTask whose delegate is this adapter, and
 * processFinish handles the replies by branching on the API name. Fields such as uplaodFileName,
 * deleteFileName, deleteTag and selFileName are written just before a request and read when its
 * reply arrives, so each holds only the latest request of its kind.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.ReportAct;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DevicesInfo;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UploadUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that it can be the delegate of the HttpAsyncTask requests it starts
 * from rows and upload methods.
 */
public class RecordListAdapter extends BaseAdapter implements AsyncResponse {
    private Context mContext;
    private Activity mAct;
    /**
     * Rows for tabs 1 to 3. Each map needs a "file_name" that contains a '.' and a Boolean
     * "isupload". Uploaded rows also carry the per-tab metric strings read in getView.
     * processFinish may replace this list with a freshly loaded one.
     */
    private ArrayList<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
    /**
     * Holder of the row bound by the latest getView call. It is overwritten on every call, so it
     * is only meaningful inside that call.
     */
    private ViewHolder holder;
    /**
     * Scratch values written while binding an HRV or BHRV row. They keep whatever the last bound
     * row held.
     */
    private double lf, hf, lfhf, sdnn, meanhr, coherence, resonance;
    int hrvscore, hrvreport;
    /**
     * Name of the file most recently sent by an upload method. processFinish reads it to open the
     * report, find the W file and set the Flag_FileUpdate_ preference. For tab 1 it may be
     * replaced with the name the server returns.
     */
    private String uplaodFileName = "";
    /**
     * Name of the record whose server-side delete was last requested. processFinish uses it to
     * delete the local copies once the server confirms.
     */
    private String deleteFileName;
    /**
     * File name of the HRV or BHRV record whose analysis was last requested. processFinish passes
     * it to the result display.
     */
    private String selFileName = "";
    private String strreport = "";
    /**
     * List position of the row whose delete was last requested. processFinish removes this row
     * after a successful reply.
     */
    private int deleteTag;
    private ConstraintLayout viewWarningMessage;
    private WebView webWarningDisplay;
    private TextView tv_date, tv_time;
    /**
     * Tab selector, 0 to 3, fixed at construction. It picks the data list, the row layout, the
     * binding branch and how replies are handled.
     */
    private int recordTag = 0;

    private FAEventUtils mFAEvent;

    /**
     * This field is static, so every instance shares the MainActivity set by the most recently
     * constructed adapter. Reports are started from it with request code 9, so their results go
     * back to that activity.
     */
    private static MainActivity mActivity;

    private Fragment mFragment;


    /**
     * Rows for tab 0 only.
     */
    private List<MedicalRecord> medicalRecords;

    /**
     * Sets only the context and the event helper. mAct, mActivity and both data lists stay unset,
     * so getView and getCount need one of the other constructors.
     */
    public RecordListAdapter(Context context) {
        super();
        this.mContext = context;
        mFAEvent = new FAEventUtils(context);
    }

    /**
     * Casts the context to Activity and to MainActivity, so a context of any other type throws
     * ClassCastException. The map list is kept by reference, so rows removed here also leave the
     * caller's list.
     */
    public RecordListAdapter(Context context, ArrayList<Map<String, Object>> data, int TabTag) {
        super();
        this.mContext = context;
        mAct = (Activity) this.mContext;
        mActivity = (MainActivity) mAct;
        this.adapterData = data;
        this.recordTag = TabTag;
        mFAEvent = new FAEventUtils(context);
    }

    /**
     * Makes the same casts. This form fills medicalRecords, which getCount reads only when TabTag
     * is 0.
     */
    public RecordListAdapter(Context context, List<MedicalRecord> data, int TabTag) {
        super();
        this.mContext = context;
        mAct = (Activity) this.mContext;
        mActivity = (MainActivity) mAct;
        this.medicalRecords = data;
        this.recordTag = TabTag;
        mFAEvent = new FAEventUtils(context);

    }

    @Override
    public int getCount() {
        // Tab 0 counts MedicalRecord objects, and every other tag counts the map rows.
        if (recordTag == 0) {
            return medicalRecords.size();
        } else {
            return adapterData.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // recordTag must be 0 to 3. With any other value no layout is inflated, and the
                // holder creation below fails into the catch.
                switch (recordTag) {
                    case 0:
                        convertView = inflater.inflate(R.layout.adapter_record1, null);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.adapter_record2, null);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.adapter_record3, null);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.adapter_record4, null);
                        break;
                }
                // ViewHolder looks up the ids of all four layouts. Ids absent from the inflated
                // layout come back null, and only the fields of the current tab are touched below.
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            if (recordTag == 0) {
                MedicalRecord oxyRecord = medicalRecords.get(position);
                Calendar instance = Calendar.getInstance();
                // getMeasureDateTime is treated as epoch milliseconds and split in the device's
                // default time zone. Calendar months start at 0, hence the +1 below.
                instance.setTime(new Date(oxyRecord.getMeasureDateTime()));
                int year = instance.get(Calendar.YEAR);
                int month = instance.get(Calendar.MONTH) + 1;
                int day = instance.get(Calendar.DAY_OF_MONTH);
                int hour = instance.get(Calendar.HOUR_OF_DAY);
                int minute = instance.get(Calendar.MINUTE);

                holder.tv_record1_date.setText(String.format("%4d/%02d/%02d %02d:%02d",
                        year, month, day, hour, minute));
                // Joins value1 and value3 with a slash, so 97 and 72 become "97/72".
                holder.tv_record1_spo2.setText(oxyRecord.getValue1() + "/" + oxyRecord.getValue3());
                // A value4 of exactly 0 is shown as "PI:--" instead of "PI:0".
                if (oxyRecord.getValue4() == 0) {
                    holder.tv_record1_pi.setText("PI:--");
                } else {
                    holder.tv_record1_pi.setText("PI:" + oxyRecord.getValue4());
                }
            } else if (recordTag == 1) {
                String strFileName = (String) adapterData.get(position).get("file_name");
                // The Boolean cast unboxes, so a row without "isupload" throws into the catch.
                // Uploaded rows show their stored metrics, and the rest show the unuploaded text
                // with blank cells.
                if ((Boolean) adapterData.get(position).get("isupload") == true) {
                    String sleep_start = (String) adapterData.get(position).get("sleep_start");
                    String sleep_end = (String) adapterData.get(position).get("sleep_end");
                    String sleep_odi3 = (String) adapterData.get(position).get("sleep_odi3");
                    String sleep_odi4 = (String) adapterData.get(position).get("sleep_odi4");
                    String sleep_hour = (String) adapterData.get(position).get("sleep_hour");
                    String strTimStamp = strFileName.substring(strFileName.indexOf("S") + 1, strFileName.indexOf("."));

                    int iStart = Integer.valueOf(sleep_start);
                    int iEnd = Integer.valueOf(sleep_end);
                    double iStartYear = Math.floor(iStart / 10000);
                    double iStartMonth = Math.floor((iStart % 10000) / 100);
                    double iEndYear = Math.floor(iEnd / 10000);
                    double iEndMonth = Math.floor((iEnd % 10000) / 100);

                    double sleephours = 0;
                    // Drops the first character of the name and keeps everything up to the first
                    // '.'. A stamp of at least 12 characters is split as yyyy MM dd HH mm and
                    // shown as the date over the time. A shorter stamp is shown raw.
                    String ss = strFileName.substring(1, strFileName.indexOf("."));
                    String yyyy, str_month, str_day, str_hour, str_minute;
                    if (ss.length() > 11) {
                        yyyy = ss.substring(0, 4);
                        str_month = ss.substring(4, 6);
                        str_day = ss.substring(6, 8);
                        str_hour = ss.substring(8, 10);
                        str_minute = ss.substring(10, 12);
                        holder.tv_date.setText(yyyy + "/" + str_month + "/" + str_day + "\n" + str_hour + ":" + str_minute);
                    } else {
                        holder.tv_date.setText(ss);
                    }

                    // sleep_hour holds seconds, so 27000 / 3600 gives 7.5, shown as "7.5". A zero
                    // value is kept at 0 and prints "0.0".
                    double fsleep_hour = Double.valueOf(sleep_hour);
                    if (fsleep_hour == 0d) {
                        sleephours = 0d;
                    } else {
                        sleephours = (fsleep_hour / 3600);
                    }
                    holder.tv_hour.setText(String.format("%.1f", sleephours));
                    holder.tv_odi3.setText(sleep_odi3);
                    holder.tv_odi4.setText(sleep_odi4);
                } else {
                    holder.tv_date.setText(mAct.getResources().getString(R.string.String_Record_Unupload));
                    holder.tv_hour.setText("");
                    holder.tv_odi3.setText("");
                    holder.tv_odi4.setText("");
                }

                // position is captured when the row is bound, and the row is read again from
                // adapterData at click time. Without a network only an alert is shown.
                holder.list_item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                            String strFileName = (String) adapterData.get(position).get("file_name");
                            if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                // The report gets the name without its extension plus the row's
                                // sleep_odi3. Request code 9 sends the result back to mActivity.
                                String strFile = strFileName.substring(0, strFileName.indexOf("."));
                                Intent intent_Report = new Intent(mContext, ReportAct.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("sleep_file_name", strFile);
                                bundle.putString("sleep_odi3", (String) adapterData.get(position).get("sleep_odi3"));
                                intent_Report.putExtras(bundle);
                                mActivity.startActivityForResult(intent_Report, 9);

                                FileUtils.BLEConnectLog(mContext, "點擊開啟睡眠分析結果");
                            } else {
                                // An unuploaded row is uploaded instead. The reply reaches
                                // processFinish as an upload result, which then opens the report.
                                uploadSleepFile(strFileName);
                                FileUtils.BLEConnectLog(mContext, "點擊睡眠紀錄未上傳 = " + strFileName);
                            }
                        } else {
                            FileUtils.BLEConnectLog(mContext, "點擊睡眠紀錄，提示開啟網路");
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                        }
                    }
                });

                holder.btn_mail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Mailing is offered only when MEMBER_TYPE is 1, and other members get an
                        // explanatory alert. With member type 1 but no network, the click does
                        // nothing.
                        if ((int) SharePreferencesUtils.getValueFromSharedPreferences(mContext, "MEMBER_TYPE", 0) == 1) {
                            FileUtils.BLEConnectLog(mContext, "點擊睡眠紀錄發送報告");
                            String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "USER_ID", "").toString();
                            String email = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "MailAccount", "").toString();
                            String strFileName = (String) adapterData.get(position).get("file_name");

                            if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {   //有網路
                                List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
                                postParameters.add(new BasicNameValuePair("user_id", user_id));
                                postParameters.add(new BasicNameValuePair("email", email));
                                postParameters.add(new BasicNameValuePair("filename", strFileName));
                                // Requests AnalysisResultAES with mode 3. processFinish's
                                // AnalysisResultAES switch has no case for tab 1, so the reply is
                                // only parsed for its ReturnCode.
                                postParameters.add(new BasicNameValuePair("mode", "3"));
                                HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mAct, "AnalysisResultAES");
                                httpAsyncTask.delegate = RecordListAdapter.this;
                                httpAsyncTask.execute("AnalysisResultAES");
                            }
                        } else {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.String_Record_EmailFunction));
                        }
                    }
                });

                holder.btn_remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A network is required even for unuploaded rows, because the check runs
                        // before the dialog opens.
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getString(R.string.String_Alert_Confirm))
                                    .setMessage(mContext.getResources().getString(R.string.String_Delete_Confirm))
                                    .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String strFileName = (String) adapterData.get(position).get("file_name");
                                            // Uploaded rows are deleted on the server first. Their
                                            // local files and the row are removed only in
                                            // processFinish, once SyncRLFileListAES returns 0.
                                            if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                                String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "USER_ID", "").toString();
                                                String email = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "MailAccount", "").toString();

                                                // Kept in fields because the reply handler has no
                                                // other way to tell which file and row this request
                                                // was for.
                                                deleteFileName = strFileName;
                                                deleteTag = position; //備份進度列
                                                List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
                                                postParameters.add(new BasicNameValuePair("user_id", user_id));
                                                postParameters.add(new BasicNameValuePair("email", email));
                                                postParameters.add(new BasicNameValuePair("deleteFileName", deleteFileName));
                                                HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mAct, "SyncRLFileListAES");
                                                httpAsyncTask.delegate = RecordListAdapter.this;
                                                httpAsyncTask.execute("SyncRLFileListAES");

                                                FileUtils.BLEConnectLog(mAct, "歷史清單：Sleep 刪除 SyncRLFileListAES API deleteFileName = " + deleteFileName);
                                            } else {
                                                // Unuploaded rows are removed at once: the list
                                                // entry and the "N"-prefixed file go first. When no
                                                // sleep data remains, the per-user "EXN" + user_id +
                                                // ".txt" file is deleted too.
                                                FileUtils.deleteLocalListFile(mContext, strFileName);
                                                FileUtils.deleteLocalFile(mContext, "N" + strFileName);
                                                if (FileUtils.getSleepData(mContext).size() == 0) {
                                                    String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
                                                    FileUtils.deleteLocalFile(mContext, "EXN" + user_id + ".txt");
                                                }

                                                // The row leaves the shared list before
                                                // notifyDataSetChanged, so the list redraws without
                                                // it.
                                                adapterData.remove(position);
                                                notifyDataSetChanged();
                                                FileUtils.BLEConnectLog(mContext, "點擊刪除未上傳睡眠紀錄 = " + strFileName);
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                        }
                    }
                });
            } else if (recordTag == 2) {
                String strFileName = (String) adapterData.get(position).get("file_name");
                if ((Boolean) adapterData.get(position).get("isupload") == true) {
                    // HRV names carry their stamp after the first "H", up to the first '.'. Unlike
                    // the sleep tab, the date and time stay on one line.
                    String strTimeStamp = strFileName.substring(strFileName.indexOf("H") + 1, strFileName.indexOf("."));
                    if (strTimeStamp.length() >= 12) {
                        String yyyy, str_month, str_day, str_hour, str_minute;
                        yyyy = strTimeStamp.substring(0, 4);
                        str_month = strTimeStamp.substring(4, 6);
                        str_day = strTimeStamp.substring(6, 8);
                        str_hour = strTimeStamp.substring(8, 10);
                        str_minute = strTimeStamp.substring(10, 12);
                        holder.tv_record3_date.setText(yyyy + "/" + str_month + "/" + str_day + " " + str_hour + ":" + str_minute);
                    } else {
                        holder.tv_record3_date.setText(strTimeStamp);
                    }

                    // Double.valueOf throws on a missing or non-numeric value, which drops into
                    // the catch with the row half bound.
                    lf = Double.valueOf((String) adapterData.get(position).get("hrv_lf"));
                    hf = Double.valueOf((String) adapterData.get(position).get("hrv_hf"));
                    meanhr = Double.valueOf((String) adapterData.get(position).get("hrv_meanhr"));
                    holder.tv_record3_lf.setText(String.format("%.1f", lf));
                    holder.tv_record3_hf.setText(String.format("%.1f", hf));
                    holder.tv_record3_meanhr.setText(String.format("%.1f", meanhr));
                } else {
                    holder.tv_record3_date.setText(mAct.getResources().getString(R.string.String_Record_Unupload));
                    holder.tv_record3_lf.setText("");
                    holder.tv_record3_hf.setText("");
                    holder.tv_record3_meanhr.setText("");
                }

                holder.list_item3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // An hrv_member_type of 0 only shows the no-license alert, before the
                        // network or upload state is checked.
                        int hrv_member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "hrv_member_type", 0);
                        if (hrv_member_type == 0) {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.String_Record_HRVNoLicense));
                        } else {
                            if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                                String strFileName = (String) adapterData.get(position).get("file_name");
                                if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                    FileUtils.BLEConnectLog(mContext, "點擊開啟自律分析結果");
                                    String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
                                    String email = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "MailAccount", "").toString();
                                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>(5);
                                    postParameters.add(new BasicNameValuePair("user_id", user_id));
                                    postParameters.add(new BasicNameValuePair("email", email));
                                    // Analysis is requested for the "N"-prefixed name with mode 5.
                                    // The plain name is kept in selFileName for the result
                                    // display.
                                    postParameters.add(new BasicNameValuePair("filename", "N" + strFileName));
                                    postParameters.add(new BasicNameValuePair("mode", "5"));
                                    HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mContext, "AnalysisResultAES");
                                    httpAsyncTask.delegate = RecordListAdapter.this;
                                    httpAsyncTask.execute("AnalysisResultAES");
                                    selFileName = strFileName;
                                } else {
                                    // uploadHrv with type 0 sends windowsize 0, and its reply
                                    // arrives as UploadHRVFileAES.
                                    uploadHrv(0, strFileName);
                                    FileUtils.BLEConnectLog(mContext, "點擊自律紀錄未上傳 = " + strFileName);
                                }
                            } else {
                                FileUtils.BLEConnectLog(mContext, "點擊自律紀錄，提示無網路");
                                AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                            }
                        }
                    }
                });

                holder.btn_record3_remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getString(R.string.String_Alert_Confirm))
                                    .setMessage(mContext.getResources().getString(R.string.String_Delete_Confirm))
                                    .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String strFileName = (String) adapterData.get(position).get("file_name");
                                            // Works like the sleep delete, except that an
                                            // unuploaded HRV row only loses its list entry. No N
                                            // or EXN file is touched.
                                            if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                                String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "USER_ID", "").toString();
                                                String email = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "MailAccount", "").toString();

                                                deleteFileName = strFileName;
                                                deleteTag = position; //備份進度列
                                                List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
                                                postParameters.add(new BasicNameValuePair("user_id", user_id));
                                                postParameters.add(new BasicNameValuePair("email", email));
                                                postParameters.add(new BasicNameValuePair("deleteFileName", deleteFileName));
                                                HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mAct, "SyncRLFileListAES");
                                                httpAsyncTask.delegate = RecordListAdapter.this;
                                                httpAsyncTask.execute("SyncRLFileListAES");
                                                FileUtils.BLEConnectLog(mAct, "歷史清單：HRV 刪除 SyncRLFileListAES API = " + deleteFileName);
                                            } else {
                                                FileUtils.deleteLocalListFile(mContext, strFileName);
                                                adapterData.remove(position);
                                                notifyDataSetChanged();
                                                FileUtils.BLEConnectLog(mContext, "點擊刪除未上傳自律紀錄 = " + strFileName);
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                        }
                    }
                });
            } else if (recordTag == 3) {
                String strFileName = (String) adapterData.get(position).get("file_name");
                if ((Boolean) adapterData.get(position).get("isupload") == true) {
                    // BHRV names carry their stamp after the first "B", up to the first '.'.
                    String strTimeStamp = strFileName.substring(strFileName.indexOf("B") + 1, strFileName.indexOf("."));
                    if (strTimeStamp.length() >= 12) {
                        String yyyy, str_month, str_day, str_hour, str_minute;
                        yyyy = strTimeStamp.substring(0, 4);
                        str_month = strTimeStamp.substring(4, 6);
                        str_day = strTimeStamp.substring(6, 8);
                        str_hour = strTimeStamp.substring(8, 10);
                        str_minute = strTimeStamp.substring(10, 12);
                        holder.tv_record4_date.setText(yyyy + "/" + str_month + "/" + str_day + " " + str_hour + ":" + str_minute);
                    } else {
                        holder.tv_record4_date.setText(strTimeStamp);
                    }
                    coherence = Double.valueOf((String) adapterData.get(position).get("bhrv_coherence"));
                    resonance = Double.valueOf((String) adapterData.get(position).get("bhrv_resonance"));
                    meanhr = Double.valueOf((String) adapterData.get(position).get("bhrv_meanhr"));
                    holder.tv_record4_meanhr.setText(String.format("%.1f", meanhr));
                    // Coherence and resonance are shown scaled by 100, so 0.423 prints as "42.3".
                    holder.tv_record4_coherence.setText(String.format("%.1f", coherence * 100));
                    holder.tv_record4_resonance.setText(String.format("%.1f", resonance * 100));
                } else {
                    holder.tv_record4_date.setText(mAct.getResources().getString(R.string.String_Record_Unupload));
                    holder.tv_record4_meanhr.setText("");
                    holder.tv_record4_coherence.setText("");
                    holder.tv_record4_resonance.setText("");
                }

                holder.list_item4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Gated by bhrv_member_type, the same way the HRV tab is gated by
                        // hrv_member_type.
                        int bhrv_member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "bhrv_member_type", 0);
                        if (bhrv_member_type == 0) {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.String_Record_BHRVNoLicense));
                        } else {
                            if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                                String strFileName = (String) adapterData.get(position).get("file_name");
                                if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                    FileUtils.BLEConnectLog(mContext, "點擊開啟呼吸分析結果");
                                    String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
                                    String email = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "MailAccount", "").toString();
                                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>(5);
                                    postParameters.add(new BasicNameValuePair("user_id", user_id));
                                    postParameters.add(new BasicNameValuePair("email", email));
                                    postParameters.add(new BasicNameValuePair("filename", "N" + strFileName));
                                    postParameters.add(new BasicNameValuePair("mode", "5"));
                                    HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mContext, "AnalysisResultAES");
                                    httpAsyncTask.delegate = RecordListAdapter.this;
                                    httpAsyncTask.execute("AnalysisResultAES");
                                    selFileName = strFileName;
                                } else {
                                    // Uploads with type 0 and breath rate 6.0, so the request
                                    // carries windowsize 0 and breath_rate "6.0".
                                    uploadBHrv(0, 6.0, strFileName);
                                    FileUtils.BLEConnectLog(mContext, "點擊呼吸紀錄未上傳 = " + strFileName);
                                }
                            } else {
                                FileUtils.BLEConnectLog(mContext, "點擊呼吸紀錄，提示無網路");
                                AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                            }
                        }
                    }
                });

                holder.btn_record4_remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct) == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getString(R.string.String_Alert_Confirm))
                                    .setMessage(mContext.getResources().getString(R.string.String_Delete_Confirm))
                                    .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String strFileName = (String) adapterData.get(position).get("file_name");
                                            // Same flow as the HRV delete; only the log text
                                            // differs.
                                            if ((Boolean) adapterData.get(position).get("isupload") == true) {
                                                String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "USER_ID", "").toString();
                                                String email = SharePreferencesUtils.getValueFromSharedPreferences(mAct, "MailAccount", "").toString();

                                                deleteFileName = strFileName;
                                                deleteTag = position; //備份進度列
                                                List<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
                                                postParameters.add(new BasicNameValuePair("user_id", user_id));
                                                postParameters.add(new BasicNameValuePair("email", email));
                                                postParameters.add(new BasicNameValuePair("deleteFileName", deleteFileName));
                                                HttpAsyncTask httpAsyncTask = new HttpAsyncTask(postParameters, mAct, "SyncRLFileListAES");
                                                httpAsyncTask.delegate = RecordListAdapter.this;
                                                httpAsyncTask.execute("SyncRLFileListAES");
                                                FileUtils.BLEConnectLog(mAct, "歷史清單：BHRV 刪除 SyncRLFileListAES API  = " + deleteFileName);
                                            } else {
                                                FileUtils.deleteLocalListFile(mContext, strFileName);
                                                adapterData.remove(position);
                                                notifyDataSetChanged();
                                                FileUtils.BLEConnectLog(mContext, "點擊刪除未上傳呼吸紀錄 = " + strFileName);
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialogUtils.showOK(mContext, "", mContext.getString(R.string.connet_to_internet));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("ERROR", Log.getStackTraceString(e));
        }
        return convertView;
    }

    /**
     * Builds and sends the UploadFileAES request for a sleep file read from the Spo2File folder
     * under the app's external files directory. The name is kept in uplaodFileName so that
     * processFinish can find it.
     */
    public void uploadSleepFile(String filename)
    {
        uplaodFileName = filename;
        String strPath = mContext.getExternalFilesDir(null).getPath() + "/Spo2File/";
        byte[] spo2Data = FileUtils.readBytesFromFile(strPath + uplaodFileName);

        // file_usetag is "1" for MEMBER_TYPE 1 and "3" for every other value, including the
        // default 0.
        int user_member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(mContext, "MEMBER_TYPE", 0);
        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
        String strSN = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();

        List<NameValuePair> postParameters = new ArrayList<NameValuePair>(9);
        postParameters.add(new BasicNameValuePair("user_id", user_id));
        if (user_member_type == 1) {
            postParameters.add(new BasicNameValuePair("file_usetag", "1"));
        } else {
            postParameters.add(new BasicNameValuePair("file_usetag", "3"));
        }
        // SN is sent only when a serial number is stored.
        if (strSN.equalsIgnoreCase("") == false) {
            postParameters.add(new BasicNameValuePair("SN", strSN));
        }

        //user_name
        String username = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "user_name", "").toString();
        // Falls back to account_name when user_name is empty. If both are empty, an empty
        // user_name is still sent.
        if (username.equalsIgnoreCase("")) {
            username = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "account_name", "").toString();
            postParameters.add(new BasicNameValuePair("user_name", username));
        } else {
            postParameters.add(new BasicNameValuePair("user_name", username));
        }

        //time
        Date today_date = new Date();
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The phone time is formatted in GMT on a 24-hour clock, so the sent value does not depend
        // on the device time zone.
        simpleTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String user_phone_time = simpleTimeFormat.format(today_date);
        postParameters.add(new BasicNameValuePair("user_phone_time", user_phone_time));

        // The name is sent as stored locally. The server may store the file under another name,
        // which processFinish reads back as UpFilename.
        postParameters.add(new BasicNameValuePair("file_name", uplaodFileName));

        //Add for language display
        if (mContext.getResources().getString(R.string.language_type).equalsIgnoreCase("tw")) {
            postParameters.add(new BasicNameValuePair("Lang", "tw"));
        }
        // add file byte[]
        if (spo2Data != null) {
            final String base64File = Base64.encodeToString(spo2Data, Base64.DEFAULT);
            postParameters.add(new BasicNameValuePair("file", base64File));
        }

        HttpAsyncTask upfiletask = new HttpAsyncTask(postParameters, uplaodFileName, mContext, "UploadFileAES");
        upfiletask.delegate = RecordListAdapter.this;
        upfiletask.execute("UploadFileAES");
    }

    /**
     * Sends an HRV file from the Spo2File folder to UploadHRVFileAES with mode 0 and a fixed
     * breath_rate of "6". The reply is handled in processFinish.
     */
    private void uploadHrv(int type, String filename) {
        uplaodFileName = filename;
        File file = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");
        byte[] byte_AFile = FileUtils.readBytesFromFile(file.getPath() + "/" + uplaodFileName);

        // windowsize去掉小數位取分鐘*60
        int roundwindowsize = (int)Math.floor(type/60) * 60;

        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
        String strSN = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>(13);
        postParameters.add(new BasicNameValuePair("user_id", user_id));
        // The HRV and BHRV uploads both send file_usetag "0", unlike the sleep upload's "1" or
        // "3".
        postParameters.add(new BasicNameValuePair("file_usetag", "0"));
        postParameters.add(new BasicNameValuePair("windowsize", String.valueOf(roundwindowsize)));
        postParameters.add(new BasicNameValuePair("shiftsize", "10"));
        postParameters.add(new BasicNameValuePair("mode", "0"));
        postParameters.add(new BasicNameValuePair("type", "1"));
        //呼吸率
        postParameters.add(new BasicNameValuePair("breath_rate", "6"));
        if (strSN.equalsIgnoreCase("") == false) {
            postParameters.add(new BasicNameValuePair("SN", strSN));
        }
        //file_name
        postParameters.add(new BasicNameValuePair("file_name", uplaodFileName));

        //user_name
        String username = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "user_name", "").toString();
        if (username.equalsIgnoreCase("")) {
            username = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "account_name", "").toString();
            postParameters.add(new BasicNameValuePair("user_name", username));
        } else {
            postParameters.add(new BasicNameValuePair("user_name", username));
        }

        //Add for file
        if (byte_AFile != null) {
            final String base64File = Base64.encodeToString(byte_AFile, Base64.DEFAULT);
            postParameters.add(new BasicNameValuePair("file", base64File));
        }

        HttpAsyncTask upfiletask = new HttpAsyncTask(postParameters, uplaodFileName, mContext, "UploadHRVFileAES");
        upfiletask.delegate = RecordListAdapter.this;
        upfiletask.execute("UploadHRVFileAES");
    }

    /**
     * Works like uploadHrv but sends mode 1 and the breath rate given by the caller. It also adds
     * a "wfile" field holding the "W"-prefixed companion file when that file can be read.
     */
    private void uploadBHrv(int type, double breathrate, String filename) {
        uplaodFileName = filename;
        File file = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");
        byte[] byte_AFile = FileUtils.readBytesFromFile(file.getPath() + "/" + uplaodFileName);

        // windowsize去掉小數位取分鐘*60
        int roundwindowsize = (int)Math.floor(type/60) * 60;

        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
        String strSN = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>(13);
        postParameters.add(new BasicNameValuePair("user_id", user_id));
        postParameters.add(new BasicNameValuePair("file_usetag", "0"));
        postParameters.add(new BasicNameValuePair("windowsize", String.valueOf(roundwindowsize)));
        postParameters.add(new BasicNameValuePair("shiftsize", "10"));
        postParameters.add(new BasicNameValuePair("mode", "1"));
        postParameters.add(new BasicNameValuePair("type", "1"));
        //呼吸率
        postParameters.add(new BasicNameValuePair("breath_rate", String.format("%.1f", breathrate)));
        if (strSN.equalsIgnoreCase("") == false) {
            postParameters.add(new BasicNameValuePair("SN", strSN));
        }
        //file_name
        postParameters.add(new BasicNameValuePair("file_name", uplaodFileName));

        //user_name
        String username = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "user_name", "").toString();
        if (username.equalsIgnoreCase("")) {
            username = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "account_name", "").toString();
            postParameters.add(new BasicNameValuePair("user_name", username));
        } else {
            postParameters.add(new BasicNameValuePair("user_name", username));
        }

        //Add for W file
        byte[] byte_WFile = FileUtils.readBytesFromFile(file.getPath() + "/W" + uplaodFileName);
        if (byte_WFile != null) {
            final String base64File = Base64.encodeToString(byte_WFile, Base64.DEFAULT);
            postParameters.add(new BasicNameValuePair("wfile", base64File));
        }

        //Add for file
        if (byte_AFile != null) {
            final String base64File = Base64.encodeToString(byte_AFile, Base64.DEFAULT);
            postParameters.add(new BasicNameValuePair("file", base64File));
        }

        // Unlike the other uploads, this task is given mActivity as its context.
        HttpAsyncTask upfiletask = new HttpAsyncTask(postParameters, uplaodFileName, mActivity, "UploadHRVFileAES");
        upfiletask.delegate = RecordListAdapter.this;
        upfiletask.execute("UploadHRVFileAES");
    }

    @Override   //AsyncResponse
    public void processFinish(Boolean result, String response, String api) {
        if (result) {
            try {
                JSONObject jsonObjbt = new JSONObject(response);
                int ReturnCode = jsonObjbt.getInt("ReturnCode");
                if (api.equalsIgnoreCase("SyncRLFileListAES")) {         //刪除內容
                    if (ReturnCode == 0) {
                        FileUtils.BLEConnectLog(mAct, "歷史清單：刪除 SyncRLFileListAES 回傳成功 deleteFileName=" + deleteFileName);
                        // deleteFileName is never cleared, so after the first delete request it
                        // stays non-null for every later reply.
                        if (deleteFileName != null) {
                            FileUtils.deleteFileArray(mContext, deleteFileName);
                            // Only sleep names, which start with "S" and end in ".txt", have the
                            // "N" companion and count toward the per-user EXN file. This mirrors
                            // the local delete in getView.
                            if (deleteFileName.endsWith(".txt") && deleteFileName.startsWith("S")) {
                                //刪除睡眠N、EXN檔案
                                FileUtils.deleteLocalFile(mContext, "N" + deleteFileName);
                                if (FileUtils.getSleepData(mContext).size() == 0) {
                                    String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
                                    FileUtils.deleteLocalFile(mContext, "EXN" + user_id + ".txt");
                                }
                            }
                            // The local record list is rewritten and synced before the row is
                            // removed, so the saved list and the view agree.
                            UploadUtil.updateRLlocalFile(mContext, TDLinkConst.recordFileArray);
                            FileUtils.syncRLFileList(mContext, deleteFileName, deleteFileName, 0);
                            // deleteTag is the position saved when the delete was confirmed, so
                            // the rows must not shift between the request and its reply.
                            adapterData.remove(deleteTag);
                            notifyDataSetChanged();
                        }
                    } else {
                        FileUtils.BLEConnectLog(mAct, "歷史清單：刪除 SyncRLFileListAES 回傳失敗 ");
                    }
                }
                else if (api.equalsIgnoreCase("AnalysisResultAES")) {   //分析結果
                    // Only tabs 2 and 3 act on an analysis reply here. Any other tab leaves the
                    // switch without showing anything.
                    switch (recordTag) {
                        case 2:        // HRV分析
                        {
                            String resultData = null;
                            if (ReturnCode == 0) {
                                Log.e("resultData", jsonObjbt.getString("resultData"));
                                // resultData is a JSON array held in a string, and its elements
                                // are joined with no separator. For example, ["ab","cd"] becomes
                                // "abcd". When ReturnCode is not 0, resultData stays null and is
                                // still passed on.
                                JSONArray resultArray = new JSONArray(jsonObjbt.getString("resultData"));
                                resultData = "";
                                for (int i = 0; i < resultArray.length(); i++) {
                                    resultData = resultData + resultArray.getString(i);
                                }
                            }
                            FileUtils.showHRVResult(mActivity, selFileName, true, resultData);
                        }
                        break;
                        case 3:      //bhrv report
                        {
                            // Joins the array the same way as the HRV case. A non-zero ReturnCode
                            // passes null on.
                            String resultData = null;
                            if (ReturnCode == 0) {
                                Log.e("resultData", jsonObjbt.getString("resultData"));
                                JSONArray resultArray = new JSONArray(jsonObjbt.getString("resultData"));
                                resultData = "";
                                for (int i = 0; i < resultArray.length(); i++) {
                                    resultData = resultData + resultArray.getString(i);
                                }
                            }
                            FileUtils.showBHRVResult(mContext, selFileName,true, resultData);
                        }
                        break;
                    }
                } //上傳結果
                else {
                    // Any API name other than the two above, meaning the UploadFileAES and
                    // UploadHRVFileAES uploads, is treated as an upload reply.
                    if (ReturnCode == 0) {
                        switch (recordTag) {
                            case 1:
                                // The server replies with the name it stored, which may differ
                                // from the uploaded one.
                                String strReturnFileName = jsonObjbt.getString("UpFilename");
                                int delaytime = 0;
                                if (uplaodFileName.equalsIgnoreCase(strReturnFileName) == false) {
                                    //計算分鐘差
                                    String tmpSrcFile = uplaodFileName.substring(1, uplaodFileName.indexOf("."));
                                    String tmpDestFile = strReturnFileName.substring(1, strReturnFileName.indexOf("."));
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    String strSrcFile = tmpSrcFile.substring(0, 4) + "-" + tmpSrcFile.substring(4, 6) + "-" + tmpSrcFile.substring(6, 8) + " " + tmpSrcFile.substring(8, 10) + ":" + tmpSrcFile.substring(10, 12);
                                    String strDestFile = tmpDestFile.substring(0, 4) + "-" + tmpDestFile.substring(4, 6) + "-" + tmpDestFile.substring(6, 8) + " " + tmpDestFile.substring(8, 10) + ":" + tmpDestFile.substring(10, 12);
                                    try {
                                        Date dateSrcFile = df.parse(strSrcFile);
                                        Date dateDestFile = df.parse(strDestFile);
                                        long diffInMillisec = dateSrcFile.getTime();
                                        diffInMillisec = dateDestFile.getTime() - diffInMillisec;
                                        int diffMinutes = (int) (diffInMillisec / (60 * 1000));
                                        delaytime = diffMinutes;
                                    } catch (ParseException e) {
                                    }
                                    // From here on, the server's name is used for the report, the
                                    // W file lookup and the Flag_FileUpdate_ key.
                                    uplaodFileName = strReturnFileName;
                                }
                                String strFile = uplaodFileName.substring(0, uplaodFileName.indexOf("."));
                                Intent intent_Report = new Intent(mContext, ReportAct.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("sleep_file_name", strFile);
                                intent_Report.putExtras(bundle);
                                // Unlike a click on an uploaded row, this report gets no
                                // sleep_odi3.
                                mActivity.startActivityForResult(intent_Report, 9);
                                // 更新紀錄清單
                                Handler handler = new Handler();
                                Runnable r = new Runnable() {
                                    public void run() {
                                        //list files
                                        adapterData = new ArrayList<Map<String, Object>>();
                                        // The sleep list is rebuilt from local files, and the new
                                        // list replaces the one the adapter was built with.
                                        adapterData = FileUtils.getSleepList(mContext);
                                        notifyDataSetChanged();
                                    }
                                };
                                // The reload waits (delaytime + 1) * 2500 ms. A matching name
                                // waits 2500 ms, a 5-minute gap waits 15000 ms, and a returned
                                // stamp one minute earlier gives 0.
                                handler.postDelayed(r, ((delaytime + 1) * 2500));

                                //Query W file
                                File file = new File(mContext.getExternalFilesDir(null).getPath() + "/Spo2File/");
                                // The W companion is looked up under the possibly renamed name. It
                                // is uploaded only when it exists and a user id is stored.
                                if (new File(file.getPath() + "/W" + uplaodFileName).exists() == true) {
                                    byte[] byte_WFile = FileUtils.readBytesFromFile(file.getPath() + "/" + "W" + uplaodFileName);
                                    String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_ID", "").toString();
                                    if (user_id.equalsIgnoreCase("") == false) {
                                        //postParameters
                                        List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
                                        postParameters.add(new BasicNameValuePair("user_id", user_id));
                                        // file_usetag "2" marks this upload as the W companion,
                                        // separate from the main sleep upload.
                                        postParameters.add(new BasicNameValuePair("file_usetag", "2"));
                                        postParameters.add(new BasicNameValuePair("file_name", "W" + uplaodFileName));
                                        //Add for W file
                                        if (byte_WFile != null) {
                                            final String base64File = Base64.encodeToString(byte_WFile, Base64.DEFAULT);
                                            postParameters.add(new BasicNameValuePair("file", base64File));
                                        }
                                        // Upload file
                                        HttpAsyncTask upfiletask = new HttpAsyncTask(postParameters, "W" + uplaodFileName, mContext, "UploadFile2");
                                        upfiletask.execute("UploadFileAES");
                                    }
                                }
                                break;
                            case 2:
                                // For HRV and BHRV uploads, the result display is called with
                                // false and no result data.
                                FileUtils.showHRVResult(mContext, uplaodFileName, false, null);
                            break;
                            case 3:
                                FileUtils.showBHRVResult(mContext, uplaodFileName, false, null);
                                break;
                        }

                        // Runs for every successful upload. After 3000 ms, tabs 2 and 3 reload
                        // their rows from FileUtils.getHRVData, while tab 1 only redraws. new
                        // Handler() binds to the calling thread's Looper, so this method must run
                        // on a thread that has one.
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                //list files
                                if (recordTag > 1)
                                    adapterData = FileUtils.getHRVData(mContext, recordTag);
                                notifyDataSetChanged();
                            }
                        };
                        handler.postDelayed(r, 3000);

                        // The flag is keyed by uplaodFileName, which for tab 1 may already be the
                        // server's returned name.
                        SharePreferencesUtils.setValueToSharedPreferences(mContext, "Flag_FileUpdate_" + uplaodFileName, true);
                    }
                    else if(ReturnCode == 2){   //Email認證問題
                        String errmsg = mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert);
                        Toast.makeText(mContext, errmsg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        String errmsg = mActivity.getResources().getString(R.string.String_Record_Unupload);
                        Toast.makeText(mContext, errmsg, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                String ErrMsg = mActivity.getResources().getString(R.string.String_Record_Unupload);
                Toast.makeText(mContext, ErrMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            // result is false when the request itself failed. It gets the same toast as a bad
            // reply.
            String ErrMsg = mActivity.getResources().getString(R.string.String_Record_Unupload);
            Toast.makeText(mContext, ErrMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the views of one row. The constructor looks up the ids of all four row layouts, so on
     * any one row most fields are null, and only those of the current tab may be used.
     */
    private static class ViewHolder {
        private Button btn_remove, btn_mail;
        private TextView tv_date, tv_hour, tv_odi3, tv_odi4;
        private LinearLayout list_item, list_item3, list_item4;

        private TextView tv_record1_date, tv_record1_spo2, tv_record1_pi;

        private Button btn_record3_remove;
        private TextView tv_record3_date, tv_record3_meanhr, tv_record3_lf, tv_record3_hf;

        private Button btn_record4_remove;
        private TextView tv_record4_date, tv_record4_meanhr, tv_record4_coherence, tv_record4_resonance;

        ViewHolder(View view) {
            btn_remove = (Button) view.findViewById(R.id.btn_remove);
            btn_mail = (Button) view.findViewById(R.id.btn_mail);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_hour = (TextView) view.findViewById(R.id.tv_hour);
            tv_odi3 = (TextView) view.findViewById(R.id.tv_odi3);
            tv_odi4 = (TextView) view.findViewById(R.id.tv_odi4);
            list_item = (LinearLayout) view.findViewById(R.id.list_item);
            list_item3 = (LinearLayout) view.findViewById(R.id.list_item3);
            list_item4 = (LinearLayout) view.findViewById(R.id.list_item4);

            tv_record1_date = (TextView) view.findViewById(R.id.tv_record1_date);
            tv_record1_spo2 = (TextView) view.findViewById(R.id.tv_record1_spo2);
            tv_record1_pi = (TextView) view.findViewById(R.id.tv_record1_pi);

            btn_record3_remove = (Button) view.findViewById(R.id.btn_record3_remove);
            tv_record3_date = (TextView) view.findViewById(R.id.tv_record3_date);
            tv_record3_meanhr = (TextView) view.findViewById(R.id.tv_record3_meanhr);
            tv_record3_lf = (TextView) view.findViewById(R.id.tv_record3_lf);
            tv_record3_hf = (TextView) view.findViewById(R.id.tv_record3_hf);

            btn_record4_remove = (Button) view.findViewById(R.id.btn_record4_remove);
            tv_record4_date = (TextView) view.findViewById(R.id.tv_record4_date);
            tv_record4_meanhr = (TextView) view.findViewById(R.id.tv_record4_meanhr);
            tv_record4_coherence = (TextView) view.findViewById(R.id.tv_record4_coherence);
            tv_record4_resonance = (TextView) view.findViewById(R.id.tv_record4_resonance);
        }
    }
}
