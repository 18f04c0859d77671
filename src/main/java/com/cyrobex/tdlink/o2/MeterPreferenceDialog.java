/*
 * Lets the user review, search for and save paired Bluetooth LE meters in a full-screen dialog,
 * keeping ten stored slots. Slots live in two maps keyed BLE_PAIRED_METER_NAME_i and
 * BLE_PAIRED_METER_ADDR_i. They are loaded from shared preferences on the first start and copied
 * to backup maps, and they are written back only when the user confirms the save prompt; isModify
 * compares the maps with those backups. A search drives BLEService scans whose results reach
 * DevicesInfoUpdate through DevInfo_Handler, while mScanMeterCheck polls each second, restarting
 * the scan until a candidate appears and then opening SearchMeterDialog. Choosing a candidate
 * fills the next slot and leads to the save prompt, and the search button's tag ("0" idle, "1"
 * searching) is the flag every delayed step reads before it acts.
 */
package com.cyrobex.tdlink.o2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.fragment.FullScreenDialogFragmentBase;
import com.cyrobex.tdlink.o2.fragment.SearchMeterDialog;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.interfaces.OnSearchBLEClickListener;
import com.cyrobex.tdlink.o2.model.BLEDeviceMode;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.interfaces.BleUtilsListener;
import com.taidoc.pclinklibrary.util.BleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterPreferenceDialog extends FullScreenDialogFragmentBase implements OnSearchBLEClickListener{
    private Context myContext;

    /**
     * True from the moment the save prompt is shown until any of its three buttons is pressed;
     * each button handler clears it.
     */
    public boolean mAfterShowAlertDialogFlag;

    /**
     * Working copy of the slot names, keyed by the same strings used in shared preferences; after
     * initValue it holds keys 0 to 9, with "" marking an empty slot.
     */
    private Map<String, String> mPairedMeterNames;
    private Map<String, String> mPairedMeterAddrs;
    /**
     * Index of the slot the next added meter goes into; initValue sets it to the last non-empty
     * slot plus one, so slots 0 and 2 named with 1 empty gives 3.
     */
    private int mPairedMeterCount;
    /**
     * Addresses already offered in this dialog, so a repeated advertisement from the same meter is
     * not listed twice.
     */
    private List<String> mSearchedMacAddrs;
    /**
     * Candidates passed to SearchMeterDialog; only initValue replaces this list, so candidates
     * from an earlier search in the same dialog stay in it.
     */
    private List<BLEDeviceMode> mSearchedDevices;
    private boolean mScanning;
    /**
     * Snapshot of the slot maps taken by backupData; isModify treats any difference from it as an
     * unsaved change.
     */
    private Map<String, String> mBackupPairedMeterNames;
    private Map<String, String> mBackupPairedMeterAddrs;
    private static final long SCAN_PERIOD = 10000;
    /**
     * Static, so it outlives the instance; only the two-argument factory assigns it, and the
     * one-argument factory leaves any earlier listener in place.
     */
    private static OnCallbackListener licenseCallback;

    private ImageButton mBack;
    private ProgressBar mProgress;
    private ListView mListView = null;
    private Button mSearch;
    /**
     * Number of scan restarts in the current search; mScanStart and onCreateView reset it to 0.
     */
    public int mOpenSearchCount;
    /**
     * True between onStart and onStop; only mScanMeterCheck2 reads it.
     */
    private boolean searchOnStart;
    /**
     * Records in onStop whether a search was running, so onStart can resume it on a later start.
     */
    private boolean mSearchAtStop;

    private RelativeLayout mRoot;
    private LinearLayout mLVBackground;

    private ListAdapter mListAdapter;
    private SearchMeterDialog mSearchMeterDialog;

    /**
     * Created in setContext and bound to the looper of the thread that calls it, since the
     * no-argument Handler constructor uses the current thread's looper.
     */
    private DevInfo_Handler devInfoHandler;
    private AlertDialog alertDialog;

    private FAEventUtils mFAEvent;
    private BleUtils mBleUtils;
    private SQLiteDatabase mDb;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private BLEService mBLEService;

    private final BluetoothAdapter mAdapter = BluetoothUtil.getBluetoothAdapter();
    List<ScanFilter> filters = new ArrayList<ScanFilter>();

    ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build();

    /**
     * Waits for the first layout in which the list background has a real height, then removes
     * itself so that the height update runs once.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (MeterPreferenceDialog.this.mLVBackground != null && MeterPreferenceDialog.this.mLVBackground.getHeight() > 0) {
                MeterPreferenceDialog.this.mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(MeterPreferenceDialog.this.mGlobalLayoutListener);
                MeterPreferenceDialog.this.updateListViewHeight();
            }
        }
    };

    //GET SEARCHED METER DATA AFTER THE SEARCH_METER_DIALOG SHOWED.
    private SearchMeterDialog.OnCreateViewFinished mOnCreateViewFinished = new SearchMeterDialog.OnCreateViewFinished() {
        @Override
        public void OnFinished() {
            // Runs once SearchMeterDialog has its view, because the list pushed in
            // showSearchMeterDialog may arrive before that view exists.
            mSearchMeterDialog.updateSearchedDevices(mSearchedDevices);
        }
    };

    private BleUtilsListener mBleUtilsListener = new BleUtilsListener() {
        @Override
        public void onScanned(BluetoothDevice device, int rssi) {}

        @Override
        public void onLost(BluetoothDevice device) {}
    };

    /**
     * Does no list work on the scan callback itself; each advertisement is queued to
     * devInfoHandler, so DevicesInfoUpdate runs on that handler's thread.
     */
    private BLEService.ScanCallbackEx mLeScanCallback=new BLEService.ScanCallbackEx() {
        public void onScan(BLEService.DeviecAdvInfo deviecAdvInfo) {
            if(devInfoHandler!=null) {
                // Message code 1 is the only one DevInfo_Handler acts on.
                Message msg = devInfoHandler.obtainMessage(1, deviecAdvInfo);
                devInfoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Logs the address of each single scan result; the batch and failure callbacks only defer to
     * the base class.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device != null) {
                Log.e("ScanCallback", device.getAddress());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Writes the chosen meter into slot mPairedMeterCount and advances the count, then refreshes
     * the list; this changes the working maps, so isModify reports a change afterwards.
     */
    private void addDevice(BLEDeviceMode device) {
        if (device != null) {
            // With mPairedMeterCount at 2, the keys become BLE_PAIRED_METER_NAME_2 and
            // BLE_PAIRED_METER_ADDR_2, and the count becomes 3.
            String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(mPairedMeterCount);
            String keyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(mPairedMeterCount);
            String name = device.getDevName();
            String addr = device.getDevMacAddr();
            mPairedMeterNames.put(keyName, name);
            mPairedMeterAddrs.put(keyAddr, addr);
            mPairedMeterCount++;
            updatePairedDevices();
            updateListViewHeight();
        }
    }

    /**
     * Adds an advertised device to the candidate list when it has a name from the accepted set and
     * is neither already paired nor already listed; any exception drops that advertisement without
     * effect.
     */
    private void DevicesInfoUpdate(BLEService.DeviecAdvInfo deviecAdvInfo) {
        try {
            if (deviecAdvInfo.device == null || TextUtils.isEmpty(deviecAdvInfo.DeviceName)) return;
            boolean addDev = false;
            // The comparison ignores case, so "fora o2" matches as well; any other name is
            // dropped.
            if(deviecAdvInfo.DeviceName.equalsIgnoreCase("CYROBEX PO200")||
                    deviecAdvInfo.DeviceName.equalsIgnoreCase("TNG SPO2")||
                    deviecAdvInfo.DeviceName.equalsIgnoreCase("FORA O2")||
                    deviecAdvInfo.DeviceName.equalsIgnoreCase("FORA")||
                    deviecAdvInfo.DeviceName.equalsIgnoreCase("TAIDOC TD8255")||
                    deviecAdvInfo.DeviceName.equalsIgnoreCase("FORA PO200")
            )
            {
                addDev=true;
            }

            if(!addDev) return;  //No Add
            // A meter is new only if its MacAddress is not in any paired slot and its device
            // address has not been offered yet. The stored name is the DeviceName checked above,
            // not a second device.getName(), which can be null.
            if (!mPairedMeterAddrs.containsValue(deviecAdvInfo.MacAddress) && !mSearchedMacAddrs.contains(deviecAdvInfo.device.getAddress())) {
                BLEDeviceMode device = new BLEDeviceMode(deviecAdvInfo.device.getAddress(), deviecAdvInfo.DeviceName);
                mSearchedDevices.add(device);
                mSearchedMacAddrs.add(deviecAdvInfo.device.getAddress());
            }
        } catch (Exception e) {}
    }

    /**
     * Starts a search: marks the button as searching, shows the progress bar, starts or restarts
     * the scan, may restart Bluetooth, then begins the polling loop. setContext must have run
     * first, because mBLEService is used here.
     */
    public void mScanStart() {
        try {
            // Setting "1" here is what lets the delayed restarts and mScanMeterCheck keep going;
            // processScanDeviceTimeout sets it back to "0".
            mSearch.setTag("1");
            mProgress.setVisibility(View.VISIBLE);
            mOpenSearchCount = 0;
            if (mAdapter != null) {
                // A scan already in progress is stopped first and restarted 500 ms later on the
                // calling thread's looper; if the search was stopped in between, the tag check
                // skips the restart.
                if(mBLEService.isScanning){
                    mBLEService.DeviceStopScan();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mSearch.getTag().toString().equals("0")) return;
                            mBLEService.DeviceScan(mLeScanCallback, 0);
                        }
                    }, 500);
                }
                else
                    mBLEService.DeviceScan(mLeScanCallback, 0);
            }

            // Bluetooth is restarted only when no meter GATT link is up and neither the
            // MEASURE_TEST_START nor the SLEEP_MODE_TEST_START preference is set; each outcome
            // writes a log line.
            if(BLEValueUtils.isBLEConnect(getContext(), MeterConnectionService.mMeterConnectGatt)){
                FileUtils.BLEConnectLog(getContext(), "藍芽搜尋介面藍芽連線中");
            }else{
                Boolean measureTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getContext(),"MEASURE_TEST_START",false);
                Boolean sleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "SLEEP_MODE_TEST_START", false);
                if(sleepModeTestStart || measureTestStart){
                    FileUtils.BLEConnectLog(getContext(), "藍芽搜尋介面藍芽未連線,開啟紀錄中");
                }else{
                    FileUtils.BLEConnectLog(getContext(), "藍芽搜尋介面藍芽未連線,重新開啟藍芽設定開關");
                    BLEValueUtils.restartBluetooth(getContext());
                }
            }

            if(BLEValueUtils.isBluetoothOpen(getContext())){
                FileUtils.BLEConnectLog(getContext(), "藍芽搜尋介面設定藍芽已開啟");
            }else{
                FileUtils.BLEConnectLog(getContext(), "藍芽搜尋介面設定藍芽未開啟");
            }
            FileUtils.BLEConnectLog(getContext(), "配對介面: 開啟藍芽搜尋");

            // Starts the once-per-second check that decides between showing candidates and
            // restarting the scan.
            mScanMeterCheck();
        } catch (Exception e) {
        }
    }

    /**
     * Polling loop on the main looper: one second after each call it either opens the candidate
     * dialog and stops looping, or stops the scan, waits 800 ms, starts it again, counts the
     * restart and calls itself. The loop has no retry limit and ends only when a candidate is
     * found or the tag becomes "0".
     */
    public void mScanMeterCheck() {
        if(mSearch.getTag().toString().equals("0")) return;
        new  Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A search stopped while this pass was queued ends the loop here.
                if (mSearch.getTag().toString().equals("0")) return;
                try {
                    // This branch schedules no further check, so the loop ends once the dialog is
                    // requested.
                    if (mSearchedDevices.size() > 0) {
                        if (mSearch.getTag().toString().equals("1")) {
                            showSearchMeterDialog();
                            FileUtils.BLEConnectLog(getContext(), "配對介面: 搜尋到藍牙設備跳出是否儲存列表");
                        }
                    }else{
                        FileUtils.BLEConnectLog(getContext(), "配對介面: 重啟藍芽搜尋次數_"+mOpenSearchCount);
                        if (mAdapter != null) {
                            if(mAdapter.isEnabled()){
                                // Each cycle takes about 1.8 s: 1000 ms of waiting, a stop, 800 ms
                                // more, then a fresh scan before the next check.
                                mBLEService.DeviceStopScan();
                                new  Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSearch.getTag().toString().equals("0")) return;
                                        mBLEService.DeviceScan(mLeScanCallback, 0);
                                        mOpenSearchCount++;
                                        mScanMeterCheck();
                                    }
                                }, 800);
                            }else {
                                // With Bluetooth off or no adapter, no scan is restarted, but
                                // polling goes on so a search can recover once Bluetooth comes
                                // back.
                                mScanMeterCheck();
                            }
                        } else {
                            mScanMeterCheck();
                        }

                    }
                }catch (Exception e){
                    // An exception during a check still schedules the next one, so one failure
                    // does not end the search.
                    mScanMeterCheck();
                }
            }
        }, 1000);
    }

    /**
     * A retry variant: when the restart count is a nonzero multiple of 3 it restarts Bluetooth,
     * bumps the count and schedules nothing else; otherwise, after 3000 ms, it restarts the scan
     * while fewer than 50 restarts have happened and ends the search after that.
     */
    public void mScanMeterCheck2() {
        if (mSearch.getTag().toString().equalsIgnoreCase("0")) {
            return;
        }

        // For example, a count of 3 or 6 takes this branch and becomes 4 or 7, while 0, 1 or 2 go
        // to the delayed branch.
        if (mOpenSearchCount % 3 == 0 && mOpenSearchCount != 0 ) {
            BLEValueUtils.restartBluetooth(getContext());
            mOpenSearchCount += 1;
        } else {
            new  Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // At 50 or more restarts the search is stopped, but only while no candidate
                    // dialog is showing.
                    if (mOpenSearchCount < 50) {
                        try {
                            Log.e("BLESearchProcess", "retry"+mOpenSearchCount);
                            if (mAdapter != null) {
                                if(mAdapter.isEnabled()){
                                    mBLEService.DeviceStopScan();
                                    new  Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSearch.getTag().toString().equals("0")) return;
                                            mBLEService.DeviceScan(mLeScanCallback, 0);
                                            mOpenSearchCount++;
                                            mScanMeterCheck();
                                        }
                                    }, 1000);
                                }else {
                                    mScanMeterCheck();
                                }
                            } else {
                                mScanMeterCheck();
                            }

                            if ((mSearchMeterDialog == null || !mSearchMeterDialog.isVisible()) && searchOnStart) {
                                mScanMeterCheck();
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        if (mSearchMeterDialog == null || !mSearchMeterDialog.isVisible()) {
                            processScanDeviceTimeout();
                        }
                    }
                    // The count grows again here when the adapter is on, on top of the increment
                    // made inside the restart step.
                    if(mAdapter != null && mAdapter.isEnabled()){
                        mOpenSearchCount+=1;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Must run before any search, since it creates the BLEService instance and the handler that
     * every scan result passes through.
     */
    public void setContext(Context context) {
        myContext = context;
        mBLEService = new BLEService(myContext);
        devInfoHandler = new DevInfo_Handler(myContext);
    }

    /**
     * Builds the dialog with only a context; licenseCallback keeps whatever value it already had.
     */
    public static MeterPreferenceDialog newInstance(Context applicationContext) {
        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
        dialog.setContext(applicationContext);
        return dialog;
    }

    /**
     * Stores the callback that afterShowAlertDialog runs when the dialog closes through the Back
     * state.
     */
    public static MeterPreferenceDialog newInstance(Context applicationContext, OnCallbackListener callback) {
        licenseCallback = callback;
        MeterPreferenceDialog dialog = new MeterPreferenceDialog();
        dialog.setContext(applicationContext);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here rather than taken from the base class result, and the views
        // and click listeners are wired before anything else uses them.
        super.onCreateView(inflater, container, savedInstanceState);
        View rooView = inflater.inflate(R.layout.setting_meter, container, false);
        findViews(rooView);
        setListeners();
        mFAEvent = new FAEventUtils(getContext());
        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
        mOpenSearchCount = 0;
        // The dialog does not close on its own; Back is handled by the key listener below so that
        // the save prompt can run.
        setCancelable(false);
        mProgress.setIndeterminate(false);
        mProgress.setMinimumHeight(20);
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts on the key release only, so one press of Back calls the back listener once
                // and the event is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    mBackOnClickListener.onClick(mBack);
                    return true;
                }
                return false;
            }
        });
        return rooView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter obtained here is the one the save prompt checks before starting
        // MeterConnectionService.
        mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // backupData must follow initValue so the freshly loaded slots become the baseline for
        // isModify. Both run on the first start only, so edits not yet saved outlive a stop; a
        // search that onStop ended starts again.
        if (mPairedMeterNames == null) {
            initValue();
            backupData();
        } else if (mSearchAtStop) {
            mScanStart();
        }
        // Marks the dialog as started for mScanMeterCheck2.
        searchOnStart = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        searchOnStart = false;
        // The tag must be read before processScanDeviceTimeout resets it to "0", or a running
        // search would never be seen as interrupted.
        mSearchAtStop = mSearch.getTag().toString().equals("1");
        processScanDeviceTimeout();
    }

    //Click the ADD BUTTON
    @Override
    public void OnSearchBLEClicked(BLEDeviceMode device) {
        // Called by SearchMeterDialog when a candidate is picked; a non-null device fills the next
        // slot and goes straight to the save prompt.
        if (device != null) {
            addDevice(device);
            onBackPressed(TDLinkEnum.LeavePageState.Back,null);
        }
        // Cleared so the next showSearchMeterDialog builds a fresh dialog instead of reusing the
        // old one.
        mSearchMeterDialog = null;
        if (mSearch.getTag().toString().equals("1")) {
            processScanDeviceTimeout();
        }
    }

    //Set the Back behavior
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        // While a search runs, Back only stops it; a second press, with the tag at "0", leaves the
        // page.
        @Override
        public void onClick(View v) {
            if(!mSearch.getTag().toString().equals("0")) processScanDeviceTimeout();
            else onBackPressed(TDLinkEnum.LeavePageState.Back,null);
        }
    };

    //Ask whether to save before leaving when the page was modified
    public void onBackPressed(TDLinkEnum.LeavePageState state,Object item) {
        // Unsaved slot changes open the yes, no or cancel prompt; without changes the dialog
        // closes at once, as if "no" had been chosen.
        if (isModify()) {
            showAlertDialog(state, getString(R.string.saveandleave),item);
        }else{
            afterShowAlertDialog(state,R.string.no,item);
        }
    }

    private View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same button toggles: it starts a search when idle and stops it when searching.
            if (mSearch.getTag().toString().equals("0")) {
                mScanStart();
            } else {
                processScanDeviceTimeout();
            }
        }
    };

    private void findViews(View rootView) {
        mBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        mProgress = (ProgressBar) rootView.findViewById(R.id.pb_search);
        mSearch = (Button) rootView.findViewById(R.id.btn_search);
        mListView = (ListView) rootView.findViewById(R.id.lv_content);
        mRoot = (RelativeLayout) rootView.findViewById(R.id.root);
        mLVBackground = (LinearLayout) rootView.findViewById(R.id.lv_background);
    }

    private void setListeners() {
        // The layout listener is removed again inside itself after it has run once.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        mBack.setOnClickListener(mBackOnClickListener);
        mSearch.setOnClickListener(mSearchOnClickListener);
    }

    /**
     * Loads all ten slots from preferences into the working maps, fills missing keys with "", sets
     * mPairedMeterCount, then either starts a search or, when nothing is paired, first shows a
     * pairing guide.
     */
    private void initValue() {
        mPairedMeterCount = 0;
        mSearchedMacAddrs = new ArrayList<String>();
        mSearchedDevices = new ArrayList<BLEDeviceMode>();
        mPairedMeterNames = new HashMap<String, String>();
        mPairedMeterAddrs = new HashMap<String, String>();
        for (int i = 0; i < 10; i++) {
            String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String keyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            String name = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), keyName, "").toString();
            String addr = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), keyAddr, "").toString();
            // Only slots whose key exists in preferences are copied; a stored empty name keeps its
            // slot but does not raise the count.
            if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), keyName)) {
                mPairedMeterNames.put(keyName, name);
                mPairedMeterAddrs.put(keyAddr, addr);
                if (!TextUtils.isEmpty(name)) {
                    mPairedMeterCount = i+1;
                }
            } else {
                mPairedMeterNames.put(keyName, "");
                mPairedMeterAddrs.put(keyAddr, "");
            }
        }

        // With no paired meter, the search waits until the user dismisses the full-screen guide;
        // otherwise it starts right away.
        if (mPairedMeterCount == 0) {
            //Dont Have paired device
            try {
                final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.bleconnect_dialog);
                dialog.show();
                ImageView pair_img = (ImageView) dialog.findViewById(R.id.pair_img);

                // The language_type string resource selects the guide image, and any value other
                // than jp or tw falls back to the English image.
                String language = myContext.getResources().getString(R.string.language_type);

                if(language.equalsIgnoreCase("jp")){
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.pair_jp, pair_img);
                }
                else if(language.equalsIgnoreCase("tw")){
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.pair_tw, pair_img);
                }
                else{
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.pair_en, pair_img);
                }

                Button btn = (Button) dialog.findViewById(R.id.btn_back);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mScanStart();
                    }
                });
            } catch (Exception e) {}
        } else {
            //Have paired device
            mScanStart();
        }
        updatePairedDevices();
    }

    /**
     * The adapter is created on the first call; later calls copy the current maps and count into
     * it and redraw, since the adapter keeps its own copies instead of sharing these maps.
     */
    private void updatePairedDevices() {
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter(getActivity(), mPairedMeterNames, mPairedMeterAddrs, mPairedMeterCount);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.update(mPairedMeterNames, mPairedMeterAddrs, mPairedMeterCount);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes every slot, empty ones included, to preferences under the same keys it reads, so a
     * slot emptied by removeValue is overwritten with "" rather than left behind.
     */
    private void saveValue() {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < mPairedMeterNames.size(); i++) {
            String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String keyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            String name = mPairedMeterNames.get(keyName);
            String addr = mPairedMeterAddrs.get(keyAddr);
            // Recomputes the count as the last non-empty slot plus one, the same rule initValue
            // uses.
            if (!TextUtils.isEmpty(name)) {
                mPairedMeterCount = i+1;
            }
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), keyName, name);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), keyAddr, addr);
            map.put(name, name);
            map.put(keyAddr, addr);
        }
        // After saving, the backup equals what was just stored, so isModify reports no change.
        backupData();
    }

    /**
     * Deletes slot pos and shifts each later slot down one place, so the filled slots stay packed
     * from 0; slot 9 is then set to "", keeping all ten keys present.
     */
    private void removeValue(int pos) {
        String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(pos);
        String keyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(pos);
        mPairedMeterNames.remove(keyName);
        mPairedMeterAddrs.remove(keyAddr);
        // Example: with slots A, B, C and a count of 3, removing position 0 leaves B, C and empty
        // slots, with a count of 2.
        mPairedMeterCount--;
        for (int i = pos+1; i < 10; i++) {
            String currentKeyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String currentKeyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            String preKeyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i-1);
            String preKeyAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i-1);
            String name = mPairedMeterNames.get(currentKeyName);
            String addr = mPairedMeterAddrs.get(currentKeyAddr);
            mPairedMeterNames.put(preKeyName, name);
            mPairedMeterAddrs.put(preKeyAddr, addr);
        }
        mPairedMeterNames.put("BLE_PAIRED_METER_NAME_9", "");
        mPairedMeterAddrs.put("BLE_PAIRED_METER_ADDR_9", "");
        updatePairedDevices();
        updateListViewHeight();
    }
    /**
     * Renames one slot in the working map only; the change is stored when the save prompt's yes
     * branch runs saveValue.
     */
    private void updateNameValue(int pos, String newName) {
        String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(pos);
        mPairedMeterNames.put(keyName, newName);
        updatePairedDevices();
    }

    /**
     * Takes a new snapshot of both maps by copying their entries into fresh maps, so later edits
     * to the working maps do not change the backup; a null map gives a null backup.
     */
    private void backupData() {
        if (mPairedMeterNames != null) {
            mBackupPairedMeterNames = new HashMap<String, String>();
            for (String key : mPairedMeterNames.keySet()) {
                mBackupPairedMeterNames.put(key, mPairedMeterNames.get(key));
            }
        } else {
            mBackupPairedMeterNames = null;
        }

        if (mPairedMeterAddrs != null) {
            mBackupPairedMeterAddrs = new HashMap<String, String>();

            for (String key : mPairedMeterAddrs.keySet()) {
                mBackupPairedMeterAddrs.put(key, mPairedMeterAddrs.get(key));
            }
        } else {
            mBackupPairedMeterAddrs = null;
        }
    }

    /**
     * Returns true as soon as any key of the working maps holds a value different from the backup.
     * Only keys of the working maps are visited, and any exception, such as a null value or a null
     * backup, makes it return false.
     */
    public boolean isModify() {
        try {
            if (mPairedMeterNames != null) {
                for (String key : mPairedMeterNames.keySet()) {
                    String current = mPairedMeterNames.get(key);
                    String saved = mBackupPairedMeterNames.get(key);
                    if (!current.equals(saved)) {
                        return true;
                    }
                }
            } else {
                if (mBackupPairedMeterNames != null) {
                    return true;
                }
            }
            if (mPairedMeterAddrs != null) {
                for (String key : mPairedMeterAddrs.keySet()) {
                    String current = mPairedMeterAddrs.get(key);
                    String saved = mBackupPairedMeterAddrs.get(key);
                    if (!current.equals(saved)) {
                        return true;
                    }
                }
            } else {
                if (mBackupPairedMeterAddrs != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Runs on its looper and hands each advertisement sent by mLeScanCallback, message code 1, to
     * DevicesInfoUpdate; other codes are ignored.
     */
    private class DevInfo_Handler extends Handler {
        private Context context;

        public DevInfo_Handler(Context context)
        {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        DevicesInfoUpdate((BLEService.DeviecAdvInfo) msg.obj);
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the first count slots as rows, reading names from its own copies of the slot maps; the
     * constructor and update copy entries in with putAll.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Map<String, String> mNames = new HashMap<String, String>();
        private Map<String, String> mAddrs = new HashMap<String, String>();
        private int mCount;

        public ListAdapter(Context context, Map<String, String> names, Map<String, String> addrs, int count) {
            mNames.putAll(names);
            mAddrs.putAll(addrs);
            mCount = count;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Only rows 0 to count minus 1 are shown, so the empty slots at the end never appear.
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public void update(Map<String, String> names, Map<String, String> addrs, int count) {
            // putAll overwrites the existing keys, so the copy mirrors the dialog's maps as long
            // as both keep the same ten keys.
            mNames.putAll(names);
            mAddrs.putAll(addrs);
            mCount = count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_content_delete, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_sleep_title);
                holder.btnDel = (Button) convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String keyName = "BLE_PAIRED_METER_NAME_" + String.valueOf(position);
            String name = mNames.get(keyName);
            holder.tvTitle.setText(name);
            // The delete listener is set again on every bind, so a recycled row removes the slot
            // it now shows, not the one it was first created for.
            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeValue(position);
                }
            });

            holder.tvTitle.setOnClickListener(mTvTitleOnClickListener);

            return convertView;
        }

        View.OnClickListener mTvTitleOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping a title makes it focusable and gives it focus on the first tap.
                if (!v.isFocused()) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                }
            }
        };

        private class ViewHolder {
            TextView tvTitle;
            Button btnDel;
        }
    }

    //Show the Searched Meter Dialog after search over and show.
    private void showSearchMeterDialog() {
        if (getActivity() == null) return;
        try{
            // Fragment work is posted to the UI thread, because mScanMeterCheck calls this from a
            // delayed runnable.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSearchMeterDialog == null) {
                        mSearchMeterDialog = SearchMeterDialog.newInstance(getActivity(), mOnCreateViewFinished);
                        mSearchMeterDialog.setCancelable(false);
                        mSearchMeterDialog.setOnSearchBLEClickListener(MeterPreferenceDialog.this);
                        mSearchMeterDialog.show(getFragmentManager(), SearchMeterDialog.TAG);
                    }

                    if (!mSearchedDevices.isEmpty()) {
                        mSearchMeterDialog.updateSearchedDevices(mSearchedDevices);
                    }
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stops a running search. The progress bar's visibility stands for "searching", so when it is
     * already hidden this call changes nothing, the tag included.
     */
    private void processScanDeviceTimeout() {
        if (getActivity() == null) return;
        if (mProgress.getVisibility() == View.VISIBLE) {
            mBLEService.DeviceStopScan();
            mSearch.setTag("0");
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    //Show the Alert Dialog
    private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object item_data) {
        // Builds the leave prompt: yes saves and may start the meter service, no drops the edits
        // and leaves, and cancel stays on the page.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setting_home_meter).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveValue();
                backupData();
                // The count is read back from preferences through BLEValueUtils, so the service
                // starts only if at least one meter is really stored.
                mPairedMeterCount= BLEValueUtils.getPairedMeterCount(getActivity());
                if(mPairedMeterCount>0){
                    FileUtils.BLEConnectLog(getContext(), "配對介面: 設定儲存並離開");
                    SharePreferencesUtils.setValueToSharedPreferences(getContext(), "Consult_En", 0);
                    if(mBluetoothAdapter.isEnabled()){
                        TDLinkConst.isPairDeviceComplete = true;
                        FileUtils.BLEConnectLog(getContext(), "配對介面離開 MeterConnectionService");
                        Intent intent = new Intent();
                        intent.setClass(getContext(), MeterConnectionService.class);
                        // Android O and later needs startForegroundService to start this service,
                        // while older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(intent);
                        } else {
                            getContext().startService(intent);
                        }
                    }else{
                        FileUtils.BLEConnectLog(getContext(), "配對介面: 藍芽尚未開啟");
                    }
                }
                afterShowAlertDialog(state,R.string.yes,item_data);
                mAfterShowAlertDialogFlag = false;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
            }
        });

        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Setting the backup to the unsaved edits makes isModify report no change, so
                // leaving does not ask again.
                backupData();
                afterShowAlertDialog(state,R.string.no,item_data);
                mAfterShowAlertDialogFlag = false;
            }
        });
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * Only the Back state does anything: it closes the dialog and then runs licenseCallback if one
     * is set; yesOrNo and item_data do not affect the result.
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int yesOrNo, Object item_data) {
        switch(state) {
            case Back:
                dismiss(); // Close dialog
                if (licenseCallback != null) licenseCallback.onCallback(); // Run the callback
                break;
            default:

                break;
        }
    }

    private void updateListViewHeight() {}
}
