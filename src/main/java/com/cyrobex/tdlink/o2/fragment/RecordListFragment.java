/*
 * Shows a full-screen dialog of measurement history with four tabs, each of which flips a
 * ViewFlipper page and rebuilds the single ListView adapter from a different source. Sleep rows
 * and the two HRV-style lists come from FileUtils, while single-point oxygen rows come from
 * MedicalRecordDao over a database opened in onCreate, merged with TDLinkConst.singleO2List when
 * online. The sleep tab is shown first, and an asynchronous oxygen query replaces the list only if
 * the oxygen page is already showing. Attaching hides the activity's maintop_layout, and each
 * shown exit path restores it before dismissing.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.model.UpdateSyncEvent;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.InternetUtils;
import com.cyrobex.tdlink.o2.util.MedicalRecordUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordListFragment extends FullScreenDialogFragmentBase {
    public static final String TAG = "RecordListFragment";
    /**
     * Assigned twice, in onAttach from the context and again in setInstance from getActivity, and
     * used by every handler that restores maintop_layout.
     */
    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private MedicalRecordDao mMedicalRecordDao;
    private BufferedReader br;
    public LinearLayout record_layout;
    public View view_record_title;
    public Button btn_record_title1, btn_record_title2, btn_record_title3, btn_record_title4, btn_back;
    public ImageView img_line_title1, img_line_title2, img_line_title3, img_line_title4;
    private ListView record_listview;
    private ViewFlipper vf;
    private List<File> fileData;
    private RecordListAdapter recordlist_adapter;
    private List<MedicalRecord> medicalRecords;
    /**
     * Shared by the sleep and HRV tabs; each tab handler reassigns it rather than clearing it,
     * while getSleepData and getHRVData append to whatever it already holds.
     */
    private ArrayList<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private FAEventUtils mFAEvent;
    /**
     * Passes an empty argument Bundle, so the fragment reads no creation parameters.
     */
    public static RecordListFragment newInstance() {
        RecordListFragment fragment = new RecordListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity, otherwise attaching throws
        // ClassCastException; hiding maintop_layout here is undone by the back key and back button
        // handlers.
        mActivity = (MainActivity) context;
        if(mActivity!=null) {
            if (null != mActivity.maintop_layout) {
                mActivity.maintop_layout.setVisibility(View.INVISIBLE);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onCreateView installs the tab listeners and the oxygen
        // callback, because both read mMedicalRecordDao.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fm_recordlist, container,
                false);
        findViews(view);
        mFAEvent=new FAEventUtils(getContext());
        FileUtils.BLEConnectLog(getContext(), "歷史頁面顯示");

        // Consumes only the back key, restoring maintop_layout before dismiss; any other key
        // returns false so the dialog handles it normally.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override

            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    mActivity.maintop_layout.setVisibility(View.VISIBLE);

                    dismiss();

                    return true;
                }
                return  false;
            }
        });
        // 整理要排序的记录档案
        FileUtils.recordFileArraySort(getContext());
        listData = new ArrayList<Map<String, Object>>();
        listData = FileUtils.getSleepList(getContext());
        // Adapter mode 1 matches the sleep tab, which starts selected because btn_record_title2 is
        // marked selected below.
        recordlist_adapter = new RecordListAdapter(mActivity,listData,1);
        record_listview.setAdapter(recordlist_adapter);

        //取得血氧資料
        MedicalRecordUtils.qrySingleO2(mActivity, new OnCallbackListener() {
            @Override
            public void onCallback() {
                // Page 3 is the oxygen page, so the query result is applied only if the user
                // already switched to that tab; otherwise it is not shown here, and tapping the
                // tab later queries again.
                if(vf.getDisplayedChild() == 3) {
                    if(InternetUtils.isOnLine(getActivity())){
                        // Online, the query uses last argument 0 and then appends the cached
                        // TDLinkConst.singleO2List entries; offline it uses -1 with no merge. For
                        // example, 2 local rows plus 3 cached entries give a logged total of 5.
                        medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType("7",false,0);
                        FileUtils.BLEConnectLog(getContext(), "API回傳單點血氧取local未上傳 "+medicalRecords.size()+"筆");
                        if(TDLinkConst.singleO2List != null) {
                            for (MedicalRecord single : TDLinkConst.singleO2List) {
                                medicalRecords.add(single);
                            }
                        }
                    }else{
                        medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType("7",false,-1);
                        FileUtils.BLEConnectLog(getContext(), "無網路，API回傳單點血氧取app local data "+medicalRecords.size()+"筆");
                    }
                    FileUtils.BLEConnectLog(getContext(), "API回傳單點血氧取得總筆數 "+medicalRecords.size()+"筆");
                    // Oxygen records use adapter mode 0 with MedicalRecord objects rather than the
                    // map rows the other tabs use.
                    recordlist_adapter = new RecordListAdapter(mActivity,medicalRecords,0);
                    record_listview.setAdapter(recordlist_adapter);
                }
            }
        });
        btn_record_title2.setSelected(true);

        // Each of the four tab handlers selects exactly one title button and shows only its
        // underline, keeping one tab active. The mapping is title1 to page 3, title2 to page 0,
        // title3 to page 1 and title4 to page 2.
        btn_record_title1.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                FileUtils.BLEConnectLog(getContext(), "點擊血氧紀錄");
                btn_record_title1.setSelected(true);
                btn_record_title2.setSelected(false);
                btn_record_title3.setSelected(false);
                btn_record_title4.setSelected(false);
                img_line_title1.setVisibility(View.VISIBLE);
                img_line_title2.setVisibility(View.INVISIBLE);
                img_line_title3.setVisibility(View.INVISIBLE);
                img_line_title4.setVisibility(View.INVISIBLE);
                vf.setDisplayedChild(3);
                // Same online and offline branching as the initial callback, so a tap always
                // refreshes from the DAO rather than reusing the earlier list.
                if(InternetUtils.isOnLine(getActivity())){
                    medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType("7",false,0);
                    FileUtils.BLEConnectLog(getContext(), "點擊單點血氧，local未上傳 "+medicalRecords.size()+"筆");
                    if(TDLinkConst.singleO2List != null) {
                        for (MedicalRecord single : TDLinkConst.singleO2List) {
                            medicalRecords.add(single);
                        }
                    }
                }else{
                    medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType("7",false,-1);
                    FileUtils.BLEConnectLog(getContext(), "無網路，點擊單點血氧取app local data "+medicalRecords.size()+"筆");
                }
                FileUtils.BLEConnectLog(getContext(), "點擊單點血氧，取得總筆數 "+medicalRecords.size()+"筆");
                recordlist_adapter = new RecordListAdapter(mActivity,medicalRecords,0);
                record_listview.setAdapter(recordlist_adapter);
            }
        });
        // Re-reads the sleep list from FileUtils each time, so rows reflect the files as they are
        // at tap time.
        btn_record_title2.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                FileUtils.BLEConnectLog(getContext(), "點擊睡眠紀錄");
                btn_record_title1.setSelected(false);
                btn_record_title2.setSelected(true);
                btn_record_title3.setSelected(false);
                btn_record_title4.setSelected(false);
                img_line_title1.setVisibility(View.INVISIBLE);
                img_line_title2.setVisibility(View.VISIBLE);
                img_line_title3.setVisibility(View.INVISIBLE);
                img_line_title4.setVisibility(View.INVISIBLE);
                vf.setDisplayedChild(0);
                listData = new ArrayList<Map<String, Object>>();
                listData = FileUtils.getSleepList(getContext());
                recordlist_adapter = new RecordListAdapter(mActivity,listData,1);
                record_listview.setAdapter(recordlist_adapter);
            }
        });
        // HRV rows load only when USER_ID is non-empty; otherwise an empty list goes to the
        // adapter, so no rows from a previous tab remain.
        btn_record_title3.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {

                FileUtils.BLEConnectLog(getContext(), "點擊自律紀錄");
                btn_record_title1.setSelected(false);
                btn_record_title2.setSelected(false);
                btn_record_title3.setSelected(true);
                btn_record_title4.setSelected(false);
                img_line_title1.setVisibility(View.INVISIBLE);
                img_line_title2.setVisibility(View.INVISIBLE);
                img_line_title3.setVisibility(View.VISIBLE);
                img_line_title4.setVisibility(View.INVISIBLE);
                vf.setDisplayedChild(1);
                listData = new ArrayList<Map<String, Object>>();
                String user_id =  SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),"USER_ID","").toString();
                if(!user_id.equalsIgnoreCase("")) {
                    // Flag 2 selects the HRV variant, matching adapter mode 2 below.
                    listData = FileUtils.getHRVData(getContext(),2);
                }
                recordlist_adapter = new RecordListAdapter(mActivity,listData,2);
                record_listview.setAdapter(recordlist_adapter);
            }
        });
        // Same pattern as the HRV tab, but uses flag 3 and adapter mode 3 on page 2.
        btn_record_title4.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {

                FileUtils.BLEConnectLog(getContext(), "點擊呼吸紀錄");
                btn_record_title1.setSelected(false);
                btn_record_title2.setSelected(false);
                btn_record_title3.setSelected(false);
                btn_record_title4.setSelected(true);
                img_line_title1.setVisibility(View.INVISIBLE);
                img_line_title2.setVisibility(View.INVISIBLE);
                img_line_title3.setVisibility(View.INVISIBLE);
                img_line_title4.setVisibility(View.VISIBLE);
                vf.setDisplayedChild(2);
                listData = new ArrayList<Map<String, Object>>();
                String user_id =  SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),"USER_ID","").toString();
                if(!user_id.equalsIgnoreCase("")) {
                    listData = FileUtils.getHRVData(getContext(),3);
                }
                recordlist_adapter = new RecordListAdapter(mActivity,listData,3);
                record_listview.setAdapter(recordlist_adapter);
            }
        });

        // Mirrors the dialog back key handling: the top layout is restored first so the activity
        // shows it again once the dialog closes.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        return view;
    }

    /**
     * Runs on the main thread and only logs the event message; it is delivered only while the
     * fragment is registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateListEvent(UpdateSyncEvent event){
        Log.e(TAG, "onEventBus() returned: " + event.getMsg());
    }
	
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs each onStart registration, since EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().unregister(this);
    }
    /**
     * Closes on back like the dialog key listener, but returns nothing, so callers get no consumed
     * flag.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mActivity.maintop_layout.setVisibility(View.VISIBLE);
            dismiss();
        }
    }
    /**
     * Builds the DAO on the database handle opened here; the activity is taken from getActivity
     * because the fragment is already attached when onCreate runs.
     */
    private void setInstance() {
        mActivity = (MainActivity) getActivity();
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }
    /**
     * Scans TDLinkConst.recordFileArray and appends one map per trimmed line that starts with S.
     * For example, "S001,100,200" gives file_name "S001", sleep_start "100", sleep_end "200" and
     * isupload true, while "S001" alone gives zeros and isupload false.
     */
    private void getSleepData() {
        String line_data;
        String[] splitStr;
        int total_count = TDLinkConst.recordFileArray.size();
        for (int i = 0; i < total_count; i++) {
            line_data = TDLinkConst.recordFileArray.get(i).trim();

            // Splitting on S and checking that the first piece is empty tests that the line begins
            // with S and has more after it.
            splitStr = line_data.split("S");
            if (splitStr.length > 1) {
                if (splitStr[0].equalsIgnoreCase("")) {
                    //Getting Sleep Data
                    splitStr = line_data.split(",");
                    Map<String, Object> item = new HashMap<String, Object>();
                    // More than two comma fields means start and end values are present; fewer
                    // fall back to "0" strings and mark the row not uploaded.
                    if(splitStr.length>2) {
                        item.put("sleep_file", "");
                        item.put("file_name", splitStr[0]);
                        item.put("sleep_start", splitStr[1].trim());
                        item.put("sleep_end", splitStr[2].trim());
                        item.put("isupload", true);
                    }else{
                        item.put("sleep_file", "");
                        item.put("file_name", splitStr[0]);
                        item.put("sleep_start", "0");
                        item.put("sleep_end", "0");
                        item.put("isupload", false);
                    }
                    listData.add(item);

                }
            }
        }

    }
    /**
     * Same scan as getSleepData, but selects lines starting with B when flag is 3 and with H for
     * any other flag, and fills HRV keys only when flag is exactly 2. Account settings are read
     * once before the loop and decide which rows are kept.
     */
    private void getHRVData(int flag) {
        String line_data;
        String[] splitStr;
        String keyword;
        int total_count = TDLinkConst.recordFileArray.size();
        int account_type = 0;
        String account_name="";
        String user_name="";
        // The cast expects the stored value to be an Integer; the default 0 applies when nothing
        // is stored.
        account_type = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"account_type",0);
        account_name = SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"account_name","").toString();
        user_name = SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"user_name","").toString();
        for (int i = 0; i < total_count; i++) {
            line_data = TDLinkConst.recordFileArray.get(i).trim();
            keyword = "H";
            if(flag==3){  //呼吸
                keyword = "B";
            }
            splitStr = line_data.split(keyword);
            if (splitStr.length > 1) {
                if (splitStr[0].equalsIgnoreCase("")) {
                    //Getting HRV Data
                    splitStr = line_data.split(",");
                    Map<String, Object> item = new HashMap<String, Object>();
                    if(flag==2) {
                        // Four or more comma fields are needed for the three values after the file
                        // name; shorter rows get "0" values and isupload false.
                        if (splitStr.length > 3) {
                            item.put("hrv_file", "");
                            item.put("file_name", splitStr[0]);
                            item.put("hrv_meanhr", splitStr[1].trim());
                            item.put("hrv_lf", splitStr[2].trim());
                            item.put("hrv_hf", splitStr[3].trim());
                            item.put("isupload", true);
                        } else {
                            item.put("hrv_file", "");
                            item.put("file_name", splitStr[0]);
                            item.put("hrv_meanhr", "0");
                            item.put("hrv_lf", "0");
                            item.put("hrv_hf", "0");
                            item.put("isupload", false);
                        }
                    }else{
                        if (splitStr.length > 3) {
                            item.put("bhrv_file", "");
                            item.put("file_name", splitStr[0]);
                            item.put("bhrv_meanhr", splitStr[1].trim());
                            item.put("bhrv_coherence", splitStr[2].trim());
                            item.put("bhrv_resonance", splitStr[3].trim());
                            item.put("isupload", true);
                        } else {
                            item.put("hrv_file", "");
                            item.put("file_name", splitStr[0]);
                            item.put("bhrv_meanhr", "0");
                            item.put("bhrv_coherence", "0");
                            item.put("bhrv_resonance", "0");
                            item.put("isupload", false);
                        }
                    }
                    // account type 9: keep only this user's records, unless the user is the account owner
                    if (account_type == 9) {
                        // Owner names match case-insensitively, and the owner keeps every row. For
                        // anyone else, a row with five or more fields is kept only if its fifth
                        // field matches user_name, a row with fewer than three fields is always
                        // kept, and rows with exactly three or four fields are dropped. For
                        // example, with user "userA": "H1,70,1,2,userA" is kept, "H1,70,1,2" is
                        // dropped and "H1" is kept.
                        if(!user_name.equalsIgnoreCase(account_name)) {
                            if (splitStr.length > 4) {
                                if (user_name.equalsIgnoreCase(splitStr[4].trim())) {
                                    listData.add(item);
                                }
                            } else if (splitStr.length < 3) {
                                listData.add(item);
                            }
                        }else{
                            listData.add(item);
                        }
                    } else {
                        // Account types other than 9 keep every matching row with no user filter.
                        listData.add(item);
                    }
                }
            }
        }

    }
    /**
     * Binds every view the handlers use; the handlers assume these IDs exist in fm_recordlist.
     */
    private void findViews(View view) {
        record_layout = (LinearLayout) view.findViewById(R.id.record_layout);
        btn_record_title1 = (Button) view.findViewById(R.id.btn_record_title1);
        btn_record_title2 = (Button) view.findViewById(R.id.btn_record_title2);
        btn_record_title3 = (Button) view.findViewById(R.id.btn_record_title3);
        btn_record_title4 = (Button) view.findViewById(R.id.btn_record_title4);
        img_line_title1 = (ImageView) view.findViewById(R.id.img_line_title1);
        img_line_title2 = (ImageView) view.findViewById(R.id.img_line_title2);
        img_line_title3 = (ImageView) view.findViewById(R.id.img_line_title3);
        img_line_title4 = (ImageView) view.findViewById(R.id.img_line_title4);
        btn_back = (Button) view.findViewById(R.id.btn_back);
        vf = (ViewFlipper) view.findViewById(R.id.vf);
        record_listview = (ListView) view.findViewById(R.id.record_listview);
    }
    /**
     * Returns every .txt file under parentDir, depth-first, with directories visited before files
     * at each level and names in ascending order. For example, a directory "b" beside "a.txt" and
     * "c.log" yields the .txt files inside b, then a.txt; c.log is skipped.
     */
    private List<File> getListFiles(File parentDir) {
        List<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        // Arrays.asList is backed by the array, so this sort reorders files in place before the
        // loop below.
        Collections.sort(Arrays.asList(files), new Comparator<java.io.File>() {
            public int compare(java.io.File o1, java.io.File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                if (o1.isFile() && o2.isDirectory())
                    return 1;
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (File file : files) {
            if (file.isDirectory()) {
                // Results from a subdirectory are added whole before the next sibling, which keeps
                // the depth-first order.
                inFiles.addAll(getListFiles(file));
            } else {
                if (file.getName().endsWith(".txt")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }
    /**
     * Same ordering and .txt filter as getListFiles, recursing into itself for subdirectories.
     */
    private List<File> getListHRVFiles(File parentDir) {
        List<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        Collections.sort(Arrays.asList(files), new Comparator<java.io.File>() {
            public int compare(java.io.File o1, java.io.File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                if (o1.isFile() && o2.isDirectory())
                    return 1;
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListHRVFiles(file));
            } else {
                if (file.getName().endsWith(".txt")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }
}
