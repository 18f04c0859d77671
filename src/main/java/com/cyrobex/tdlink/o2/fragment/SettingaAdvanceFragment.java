/*
 * Shows a full-screen dialog for the SpO2 alarm settings and keeps them in shared preferences
 * under alarmEnable, alarmTrigger, alarmSpo2Value and alarmSpo2Duration. onCreateView loads the
 * stored values into the views. The enable switch and the trigger buttons save their choice on
 * each click, while the two number fields are checked and saved only when the back button or the
 * BACK key closes the dialog. The switch can be turned on only when MEMBER_TYPE is above zero.
 * processFinish takes the JSON result of an asynchronous call and copies its remote_en value into
 * the Remote_En and Remote_Mode preferences and the remote-mode button.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import org.json.JSONObject;

/**
 * The host must be a MainActivity, because onAttach and setInstance both cast to it; any other
 * host throws ClassCastException.
 */
public class SettingaAdvanceFragment extends FullScreenDialogFragmentBase implements AsyncResponse {

    public static final String TAG = "SettingaAdvanceFragment";
    /**
     * Appended after a space to the remote-failure alert text in processFinish.
     */
    String serialNumber = "";
    /**
     * Set from the MEMBER_TYPE preference in onCreateView; a value above zero is what lets the
     * alarm switch turn on.
     */
    int member_type;

    public Button btn_o2_notify_enable;
    public EditText edit_notify_o2_value, edit_notify_o2_duration;
    public Button btn_alarm_trigger5, btn_alarm_trigger1, btn_alarm_trigger0;
    public Button btn_remoteMode;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private MedicalRecordDao mMedicalRecordDao;

    private MainActivity mActivity;

    public ImageButton btn_back;

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static SettingaAdvanceFragment newInstance() {
        Bundle args = new Bundle();

        SettingaAdvanceFragment fragment = new SettingaAdvanceFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity)context;
        // The main top bar stays hidden while this dialog is attached. In this class, only the
        // back button (also reached by the BACK key) shows it again.
        mActivity.maintop_layout.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach and before onCreateView, so the database handle and DAO exist before
        // the views are built.
        setInstance();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting_advance, container, false);

        findViews(view);
        // Records the opening of this page in the BLE connection log.
        FileUtils.BLEConnectLog(getActivity(),"開啟進階頁面");
        // Defaults apply to keys never saved: trigger 0, threshold 90, duration 10, switch off.
        // Each cast requires the stored object to have the same boxed type as its default.
        int alarm_trigger = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmTrigger", 0);
        int alarmSpo2Value = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmSpo2Value", 90);
        int alarmSpo2Duration = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmSpo2Duration", 10);
        boolean alarmEnable = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmEnable", false);

        // The ints become text for the fields; for example, 90 shows as "90".
        edit_notify_o2_value.setText("" + alarmSpo2Value);
        edit_notify_o2_duration.setText("" + alarmSpo2Duration);
        // Exactly one trigger button starts selected. Any stored value other than 5 or 0, such as
        // 1 or 3, selects trigger1.
        if (alarm_trigger == 5) {
            btn_alarm_trigger5.setSelected(true);
        }else if(alarm_trigger == 0){
            btn_alarm_trigger0.setSelected(true);
        }else {
            btn_alarm_trigger1.setSelected(true);
        }

        member_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "MEMBER_TYPE", 0);
        // 開關設定
        if ( alarmEnable && member_type > 0) {
            btn_o2_notify_enable.setSelected(true);
        } else {
            btn_o2_notify_enable.setSelected(false);
        }
        btn_o2_notify_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For members each tap flips the button and the saved flag together, so the two
                // stay in step.
                if(member_type > 0) {
                    if (btn_o2_notify_enable.isSelected()) {
                        btn_o2_notify_enable.setSelected(false);
                        SharePreferencesUtils.setValueToSharedPreferences(getContext(), "alarmEnable", false);
                    } else {
                        btn_o2_notify_enable.setSelected(true);
                        SharePreferencesUtils.setValueToSharedPreferences(getContext(), "alarmEnable", true);
                    }
                }
                else{
                    // For non-members a tap forces the flag to false and opens an alert that
                    // explains why.
                    btn_o2_notify_enable.setSelected(false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "alarmEnable", false);
                    AlertDialogUtils.showOK(getActivity(),
                            getString(R.string.String_Alert_Message),
                            getString(R.string.String_Alert_Require_SleepVip)
                    );
                }
            }
        });
        // The three trigger buttons act as a radio group. Each click clears the other two, selects
        // itself and saves its number (1, 5 or 0) at once, without waiting for back.
        btn_alarm_trigger1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_alarm_trigger5.setSelected(false);
                btn_alarm_trigger1.setSelected(true);
                btn_alarm_trigger0.setSelected(false);
                SharePreferencesUtils.setValueToSharedPreferences(mActivity, "alarmTrigger", 1);
            }
        });
        btn_alarm_trigger5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_alarm_trigger5.setSelected(true);
                btn_alarm_trigger1.setSelected(false);
                btn_alarm_trigger0.setSelected(false);
                SharePreferencesUtils.setValueToSharedPreferences(mActivity, "alarmTrigger", 5);
            }
        });
        btn_alarm_trigger0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_alarm_trigger5.setSelected(false);
                btn_alarm_trigger1.setSelected(false);
                btn_alarm_trigger0.setSelected(true);
                SharePreferencesUtils.setValueToSharedPreferences(mActivity, "alarmTrigger", 0);
            }
        });
        // The BACK key closes the dialog the same way as the back button: entries saved, top bar
        // shown.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    btn_back.performClick();
                    // Returning true consumes the key, so the dialog's default cancel on BACK does
                    // not also run.
                    return true;
                }
                return false;
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries that are not numbers leave the stored values unchanged
                try {
                    int inputSpo2Value = Integer.valueOf(edit_notify_o2_value.getText().toString());
                    // Only 70 to 95 inclusive is saved. For example, 96 or 65 parses but is
                    // dropped, and the earlier stored value stays.
                    if(inputSpo2Value>=70 && inputSpo2Value<=95){
                        SharePreferencesUtils.setValueToSharedPreferences(mActivity, "alarmSpo2Value", inputSpo2Value);
                    }
                } catch (NumberFormatException e) {
                }
                try {
                    int inputSpo2Duration = Integer.valueOf( edit_notify_o2_duration.getText().toString() );
                    // The duration is accepted from 0 to 300 inclusive; 301 parses but is ignored.
                    if(inputSpo2Duration>=0 && inputSpo2Duration<=300) {
                        SharePreferencesUtils.setValueToSharedPreferences(mActivity, "alarmSpo2Duration", inputSpo2Duration);
                    }
                } catch (NumberFormatException e) {
                }

                // Reads back what is stored rather than what was typed, so the log shows a
                // rejected entry as its earlier value.
                int alarm_trigger = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmTrigger", 0);
                int alarmSpo2Value = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmSpo2Value", 90);
                int alarmSpo2Duration = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmSpo2Duration", 10);
                boolean alarmEnable = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "alarmEnable", false);
                FileUtils.BLEConnectLog(getActivity(),"返回進階頁面" + " alarm_trigger= " + alarm_trigger + " alarmSpo2Value= " + alarmSpo2Value + " alarmSpo2Duration=" + alarmSpo2Duration + " alarmEnable= " + alarmEnable);
                // Shows the top bar hidden in onAttach again before the dialog closes.
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        return view;
    }

    /**
     * Gets the DbHelper for the activity, opens its database and builds a MedicalRecordDao over
     * the handle kept in mDb.
     */
    private void setInstance(){
        mActivity = (MainActivity)getActivity();
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }

    /**
     * Must run before onCreateView sets any listener or text, since these view fields stay null
     * until assigned here.
     */
    private void findViews(View view){
        btn_o2_notify_enable = (Button) view.findViewById(R.id.btn_o2_notify_enable);
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);

        btn_alarm_trigger1 = (Button) view.findViewById(R.id.btn_alarm_trigger1);
        btn_alarm_trigger5 = (Button) view.findViewById(R.id.btn_alarm_trigger5);
        btn_alarm_trigger0 = (Button) view.findViewById(R.id.btn_alarm_trigger0);

        edit_notify_o2_value = (EditText) view.findViewById(R.id.edit_notify_o2_value);
        edit_notify_o2_duration = (EditText) view.findViewById(R.id.edit_notify_o2_duration);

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
     * The AsyncResponse callback. result tells whether the call succeeded, s holds a JSON body
     * with an integer remote_en, and y is not read.
     */
    @Override
    public void processFinish(Boolean result, String s, String y) {
        try {
            if (result) {
                // A body that is not JSON or has no remote_en throws. The catch below only logs
                // it, so the remote preferences keep their earlier values.
                JSONObject jo = new JSONObject(s);
                int Remote_En = jo.getInt("remote_en");
                FileUtils.BLEConnectLog(getContext(),"APP遠端監控開關" + " SNAccountCheckAES remote_en = " + Remote_En);
                // Saved before the branch, and each branch writes the same value again.
                SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En", Remote_En);
                // A remote_en of 0 alerts and turns remote mode off. Any other value, such as 1 or
                // 2, turns it on.
                if(Remote_En == 0){
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertFailTilt) ,
                            mActivity.getResources().getString(R.string.String_Home_AlertRemoteFail) + " " + serialNumber);
                    FileUtils.BLEConnectLog(getContext(),"APP遠端監控開關" + " 關閉 Remote_Mode = false");
                    btn_remoteMode.setSelected(false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_Mode", false);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En", Remote_En);
                }else{
                    btn_remoteMode.setSelected(true);
                    FileUtils.BLEConnectLog(getContext(),"APP遠端監控開關" + " 開啟 Remote_Mode = true");
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_Mode", true);
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Remote_En", Remote_En);
                }
            }else{
                // On failure nothing is stored or changed on screen; only the result is logged.
                FileUtils.BLEConnectLog(getContext(),"APP遠端監控開關" + " SNAccountCheckAES result = " + result);
            }
        }catch (Exception e){
            FileUtils.BLEConnectLog(getContext(),"APP遠端監控開關" + " SNAccountCheckAES Exception");
        }
    }
}
