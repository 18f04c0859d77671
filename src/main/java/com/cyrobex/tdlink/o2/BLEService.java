/*
 * Runs Bluetooth LE scans and opens GATT connections through the system BluetoothAdapter.
 * DeviceScan starts a low-latency scan with no filters. Each result from mLeScanCallback is posted
 * as a message to scanHandler. The handler copies the device, name, address and RSSI into a
 * DeviecAdvInfo and passes it to the ScanCallbackEx stored by the last DeviceScan call. A delayed
 * timeout message ends the scan through DeviceStopScan, which also clears isScanning. connect
 * holds at most one BluetoothGatt and closes the previous one before opening another.
 */
package com.cyrobex.tdlink.o2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class BLEService {

     //-- Define ble connect
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt = null;
    ArrayList<BluetoothDevice> mConnectlist;
    BluetoothDevice lastDevice; //上次連接的裝置
    /**
     * Set true by DeviceScan and false by DeviceStopScan, so it reflects those calls rather than
     * whether the system scanner is actually running.
     */
    public boolean isScanning = false;

    /**
     * Per-result data passed to ScanCallbackEx.onScan. scanHandler fills only device, RSSI,
     * MacAddress and DeviceName, and the other fields keep their initial values.
     */
    public class DeviecAdvInfo {
        public BluetoothDevice device;
        public int RSSI;
        public byte DeviceType;
        public byte[] VendorID = new byte[2];
        public boolean PairFlag = false;
        public boolean[] LightStatus = new boolean[3];
        public String MacAddress = "00:00:00:00:00:00";
        public String DeviceName = "";
    }
    /**
     * An address that is not a valid MAC string makes getRemoteDevice throw
     * IllegalArgumentException, which is not caught here.
     */
    public final BluetoothDevice GetDevice(String address) {
        return mBluetoothAdapter.getRemoteDevice(address);
    }



    private byte _SendBuffer[];
    private byte _SendCount = 0;
    private byte _SendIndex = 0;

    private LightSetCallback _lightSetCallback;
    public interface LightSetCallback {
        public void onDone(boolean Success);
    }

    /**
     * Field initializers run before this body, including the scan settings, the filter list and
     * both callbacks. scanHandler uses the no-argument Handler constructor, so it is bound to the
     * Looper of the thread calling this constructor, not to scanThread. That thread must already
     * have a Looper, or creating the handler throws.
     */
    public BLEService(Context context) {
        mContext = context;
        scanThread = new Scan_Thread();
        scanHandler = new Scan_Handler(mContext);
        scanThread.start();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mConnectlist = new ArrayList<>();


    }

    /**
     * autoConnect is false, so this makes one direct connection attempt. The returned
     * BluetoothGatt is kept, and the one from the previous call is closed first. True means only
     * that the attempt was started.
     */
    public boolean connect(String deviceAddress) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
    };



    // ////////////////////////////////////////////////////////////////////////////////
    // -- function relative about BLE thread
    // ////////////////////////////////////////////////////////////////////////////////

    //-- Define ble scan
    private class Scan_Thread extends Thread {
        @Override
        public void run() {
            // prepare gives this thread a message queue, and loop then blocks while processing it.
            // Nothing in this class quits the loop, so the thread keeps running after
            // construction.
            Looper.prepare();
            Looper.loop();
        }
    }

    private class Scan_Handler extends Handler {
        private Context context;

        public Scan_Handler(Context c) {
            context = c;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only timeout and scan-result messages are acted on; any other what value falls
            // through the switch and is ignored.
            switch (msg.what) {
                case (MSG_WHAT_TIMEOUT):
                    DeviceStopScan();
                    break;
                // msg.obj is the ScanResult posted by mLeScanCallback.onScanResult.
                case (MSG_WHAT_ON_SCAN):
                    try {
                        DeviecAdvInfo devAdv = new DeviecAdvInfo();
                        ScanResult scanResult = (ScanResult) msg.obj;

                        BluetoothDevice dev = scanResult.getDevice();
                        if(dev==null)
                            return;

                        devAdv.device = dev;

                        // getName can return null when the device name is not known, so DeviceName
                        // may end up null rather than the empty default.
                        devAdv.DeviceName = devAdv.device.getName();

                        devAdv.RSSI = scanResult.getRssi();

                        devAdv.MacAddress = devAdv.device.getAddress();

                        // Any exception in this case is caught below and the result is dropped
                        // without notice, for example when DeviceScan was given a null
                        // ScanCallback.
                        _scanCallback.onScan(devAdv);

                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    public interface ScanCallbackEx {
        public void onScan(DeviecAdvInfo DeviceInfo);

    }

    private ScanCallbackEx _scanCallback;

    /**
     * Values for Message.what on scanHandler. handleMessage acts only on MSG_WHAT_TIMEOUT and
     * MSG_WHAT_ON_SCAN.
     */
    private final static int MSG_WHAT_TIMEOUT = 1;
    private final static int MSG_WHAT_RETRY= 2;
    private final static int MSG_WHAT_ON_SERV_DISC = 3;
    private final static int MSG_WHAT_ON_CHAR_WRITE = 4;
    private final static int MSG_WHAT_ON_SCAN = 5;

    private Scan_Thread scanThread;
    private Scan_Handler scanHandler;
    private Handler mHandler;

    /**
     * Each result reaches ScanCallback through scanHandler. isScanning is set before startScan, so
     * it stays true even when startScan throws and the exception is swallowed. A Period above 0
     * stops the scan after that many milliseconds; 0 scans until DeviceStopScan.
     */
    public void DeviceScan(final ScanCallbackEx ScanCallback, final long Period) {
        try {
            _scanCallback = ScanCallback;

            isScanning = true;

            // Clearing a pending timeout means only the latest call's Period applies. A call with
            // 10000 followed by one with 3000 stops the scan 3000 ms after the second call, and a
            // further call with 0 cancels the stop entirely.
            scanHandler.removeMessages(MSG_WHAT_TIMEOUT);
            if (Period > 0) {
                scanHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, Period);
            }
            // getBluetoothLeScanner returns null while Bluetooth is off, so the call throws there
            // and no scan starts.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mLeScanCallback);
        } catch (Exception e) {
        }
    }

    /**
     * A report delay of 0 makes the system deliver each result at once to onScanResult instead of
     * in batches to onBatchScanResults.
     */
    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
    /**
     * An empty filter list means every advertising device in range is reported.
     */
    List<ScanFilter> filters = new ArrayList<>();

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Posting the result hands it to scanHandler, which builds the DeviecAdvInfo and calls
            // onScan on that handler's thread.
            Message msg = scanHandler.obtainMessage();
            msg.what = MSG_WHAT_ON_SCAN;
            msg.obj = result;
            scanHandler.sendMessage(msg);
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

    public void DeviceStopScan() {
        try {
            // The flag is cleared first, so it reads false even if stopScan throws. A pending
            // timeout stays in the queue, and if it fires later it just calls this method again.
            isScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        } catch (Exception e) {
        }
    }
}
