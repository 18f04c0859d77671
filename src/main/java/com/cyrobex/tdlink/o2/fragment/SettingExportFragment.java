/*
 * Shows a settings dialog that exports stored measurement records to CSV and holds two switches,
 * auto upload and remote monitoring, both kept in shared preferences. onCreate runs setInstance to
 * open the database and DAO. onCreateView then loads the records once, resets the export period to
 * 7 days and wires the buttons. The mail button filters that snapshot by the stored period into
 * mVosOut and hands it to ShareUtils. Switching remote mode on sends an SNAccountCheckAES request,
 * and processFinish sets the button and preferences from the server's remote_en value.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DateUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.ShareUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingExportFragment extends FullScreenDialogFragmentBase implements AsyncResponse{

    public static final String TAG = "SettingExportFragment";

    //View
    public Button btn_mail;
    public ImageButton btn_back;

    public Button btn_week;
    public Button btn_month;
    public Button btn_all;
    public Button btn_auto_upload;
    public Button btn_remoteMode;
    private TextView tv_remoteMode;

    /**
     * Snapshot filled once in onCreateView and never reloaded, so a later export filters this list
     * rather than the current database.
     */
    private List<MedicalRecord> medicalRecords;
    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Reused output list; createTimePreidData clears it before each export so earlier selections
     * do not pile up.
     */
    private List<MedicalRecord> mVosOut = new ArrayList<>();

    /**
     * Read in onCreateView and used by the remote-mode request and by the failure alert in
     * processFinish.
     */
    String serialNumber = "";

    public SettingExportFragment() {

    }

    public static SettingExportFragment newInstance() {
        SettingExportFragment fragment = new SettingExportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be MainActivity. The top layout hidden here is made visible
        // again by the back button handler.
        this.mActivity = (MainActivity)context;
        mActivity.maintop_layout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads records through mMedicalRecordDao.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting_export, container, false);
        findViews(view);


        //Serial_Number
        serialNumber = SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"Serial_Number","").toString();

        // Defaults to true when the key was never stored, so auto upload starts on for new
        // installs.
        boolean btn_auto_upload_SW = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"AUTO_UPLOAD_SW", true);
        if (btn_auto_upload_SW) {
            btn_auto_upload.setSelected(true);
        } else {
            btn_auto_upload.setSelected(false);
        }
        btn_auto_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the selection and writes the new value at once, with no server
                // call.
                if (btn_auto_upload.isSelected()) {
                    btn_auto_upload.setSelected(false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "AUTO_UPLOAD_SW", false);
                }else{
                    btn_auto_upload.setSelected(true);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "AUTO_UPLOAD_SW", true);
                }
            }
        });

        //APP遠端監控開關
        boolean btn_remoteMode_SW = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"Remote_Mode", false);
        // Defaults to false; the stored value only sets the initial look of the button.
        FileUtils.BLEConnectLog(getContext() ,"onCreate APP遠端監控開關 remoteMode = "+btn_remoteMode_SW);
        if (btn_remoteMode_SW) {
            btn_remoteMode.setSelected(true);
        } else {
            btn_remoteMode.setSelected(false);
        }
        btn_remoteMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off is local. Turning on does not select the button here; it waits for
                // processFinish to confirm with the server.
                if (btn_remoteMode.isSelected()) {
                    btn_remoteMode.setSelected(false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_Mode", false);
                    FileUtils.BLEConnectLog(getContext() ,"APP遠端監控，按下關閉 remoteMode = false");
                }else{
                    //呼叫 SNAccountCheckAES API 查詢
                    String CurrentUserId =  SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "USER_ID", "").toString();
                    // With a serial number of 9 characters or fewer, the tap sends no request and
                    // the button stays unselected.
                    if (serialNumber.length() > 9) {
                        String MailAccount = SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "MailAccount", "").toString();
                        List<NameValuePair> para = new ArrayList<NameValuePair>(4);
                        para.add(new BasicNameValuePair("user_id", CurrentUserId));
                        para.add(new BasicNameValuePair("user_email", MailAccount));
                        para.add(new BasicNameValuePair("sn", serialNumber));
                        para.add(new BasicNameValuePair("action", "2"));
                        HttpAsyncTask SNAccountCheckAES = new HttpAsyncTask(para, getContext(), "SNAccountCheckAES");
                        // The delegate is set before execute so the response is delivered to
                        // processFinish.
                        SNAccountCheckAES.delegate = SettingExportFragment.this;
                        SNAccountCheckAES.execute(new String[]{"SNAccountCheckAES"});

                        FileUtils.BLEConnectLog(getContext(), "APP遠端監控，按下關閉 SNAccountCheckAES API 查詢 Sn="+ serialNumber+",action=2");

                    }
                }
            }
        });

        // The arguments are passed through unchanged. The result is held as the source for every
        // export from this dialog.
        medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType("7", false, -1);

        // Every opening resets the period to 7 days, whatever was stored before, so the buttons
        // and the preference always start out in agreement.
        btn_week.setSelected(true);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),"EXPORT_TIME_PEROID",7);

        btn_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_week.setSelected(true);
                btn_month.setSelected(false);
                btn_all.setSelected(false);
                SharePreferencesUtils.setValueToSharedPreferences(mActivity,"EXPORT_TIME_PEROID",7);
            }
        });
        btn_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_week.setSelected(false);
                btn_month.setSelected(true);
                btn_all.setSelected(false);
                // This button stores 14 days, not a month.
                SharePreferencesUtils.setValueToSharedPreferences(mActivity,"EXPORT_TIME_PEROID",14);//兩週
            }
        });
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_week.setSelected(false);
                btn_month.setSelected(false);
                btn_all.setSelected(true);
                // 0 means every record; createTimePreidData turns 0 into a window of 3650 days.
                SharePreferencesUtils.setValueToSharedPreferences(mActivity,"EXPORT_TIME_PEROID",0);//全部
            }
        });

        btn_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePreidData();
                // Filtering must come first because ExportToCSV receives mVosOut. This assumes the
                // dialog was shown from inside a parent fragment.
                ShareUtils.ExportToCSV(getActivity(), getParentFragment().getChildFragmentManager(),mVosOut, "");

            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the layout hidden in onAttach before closing.
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        // This local hides the field; both read the same preference.
        String serialNumber = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "Serial_Number", "").toString();
        int memberType = (int)SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),"MEMBER_TYPE", 0);
        // The switch shows only for members (type > 0) who have a serial number or already have
        // remote mode on. For example, member type 1 with no serial and remote on still shows it,
        // so it can be switched off.
        if (memberType > 0 && (serialNumber.length() > 9 || btn_remoteMode_SW)){
            btn_remoteMode.setVisibility(View.VISIBLE);
            tv_remoteMode.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the layout space, so the rest of the screen does not move.
            btn_remoteMode.setVisibility(View.INVISIBLE);
            tv_remoteMode.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Sets up the activity, database handle and DAO that the record query in onCreateView needs.
     */
    private void setInstance() {
        this.mActivity = (MainActivity) getActivity();
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }


    private void findViews(View view) {
        btn_mail = (Button) view.findViewById(R.id.btn_mail);
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        btn_week = (Button) view.findViewById(R.id.btn_week);
        btn_month = (Button) view.findViewById(R.id.btn_month);
        btn_all = (Button) view.findViewById(R.id.btn_all);

        //自動雲端上傳
        btn_auto_upload = (Button) view.findViewById(R.id.btn_auto_upload);
        btn_remoteMode = (Button) view.findViewById(R.id.btn_remoteMode);
        tv_remoteMode = (TextView) view.findViewById(R.id.tv_remoteMode);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Keeps the records whose measure time lies inside the chosen window, which ends at the end of
     * today. Example: period 7 at 14:00 on the 10th gives an end of the 10th's day-end and a start
     * 7 days earlier, on the 3rd at the same clock time. Both bounds are inclusive.
     */
    private void createTimePreidData() {
        mVosOut.clear();

        //「時間」區間
        int perioid_time = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(this.mActivity, "EXPORT_TIME_PEROID", 0);//7,14,全部(-3650)
        // 7 becomes -7, 14 becomes -14, and 0 becomes -3650, about ten years back.
        int timeStartRangeDays = perioid_time == 0 ? -3650 : perioid_time * -1;

        //現在的時間
        Calendar myCalendar = Calendar.getInstance();
        //timeEndRangeDays = 23:59:59
        Date endDate = DateUtils.getDayEndToDateObj(myCalendar.getTime());
        // A fresh calendar is set to endDate so the days are counted back from the end of the day,
        // not from the current time.
        myCalendar = Calendar.getInstance();
        myCalendar.setTime(endDate);
        //開始日期
        myCalendar.add(Calendar.DATE, timeStartRangeDays);
        Date startDate = myCalendar.getTime();

        for(int i = 0; i < medicalRecords.size(); i++){
            MedicalRecord medicalRecord = medicalRecords.get(i);
            //measureDateTime
            Date current_measureDateTime = new Date(medicalRecord.getMeasureDateTime());
            // Records after the end of today, such as future-dated ones, fall outside and are
            // dropped.
            if(current_measureDateTime.getTime() >= startDate.getTime() && current_measureDateTime.getTime() <= endDate.getTime() ) {
                mVosOut.add(medicalRecord);
            }
        }
     }


    @Override
    public void processFinish(Boolean result, String output, String apiName) {
        try {
            // If the request failed, only a log entry is made, and the button stays unselected as
            // the tap left it.
            if (result) {
                JSONObject jsonRoot = new JSONObject(output);
                //remote_en遠端監控開關
                int remote_en = jsonRoot.getInt("remote_en");
                FileUtils.BLEConnectLog(getContext(), "APP遠端監控開關 SNAccountCheckAES remote_en = "+remote_en);
                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En",remote_en);//遠端開關。
                // 0 means the serial number cannot be monitored remotely, so the user is alerted
                // and remote mode is stored as off. Any other value turns it on.
                if(remote_en == 0 ){
                    //---------------------------------------------------------------------------
                    //無效的遠端, RemoteMode = false, Remote_En = 0
                    //---------------------------------------------------------------------------
                    AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertFailTilt),  mActivity.getResources().getString(R.string.String_Home_AlertRemoteFail)+" "+ serialNumber);
                    FileUtils.BLEConnectLog(getContext() ,"APP遠端監控開關 關閉 Remote_Mode = false");
                    btn_remoteMode.setSelected(false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_Mode",false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En",remote_en);//遠端開關。
                }else{
                    //---------------------------------------------------------------------------
                    //有效的遠端, RemoteMode = true, Remote_En != 0
                    //---------------------------------------------------------------------------
                    btn_remoteMode.setSelected(true);
                    FileUtils.BLEConnectLog(getContext() ,"APP遠端監控開關 開啟 Remote_Mode = true");
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_Mode",true);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En",remote_en);//遠端開關。
                }
            } else{
                FileUtils.BLEConnectLog(getContext() ,"APP遠端監控開關 SNAccountCheckAES result = "+result);
            }
        }catch (Exception ex) {
            FileUtils.BLEConnectLog(getContext() ,"APP遠端監控開關 SNAccountCheckAES Exception");
        }
    }

}
