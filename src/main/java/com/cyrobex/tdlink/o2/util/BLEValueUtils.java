/*
 * Static helpers and shared state for the Bluetooth meter link. The public static arrays and
 * counters hold SpO2 waveform samples and related values shared by whatever code fills and reads
 * them. monitorConfig records the mode value last chosen by sendConfigCmd. The class also offers
 * byte helpers (unsigned conversion, a one-byte additive checksum, a hex string) and checks and
 * toggles the phone's Bluetooth adapter. It runs the meter configuration handshake and reads
 * paired meter addresses stored in shared preferences under BLE_PAIRED_METER_ADDR_0 to
 * BLE_PAIRED_METER_ADDR_9.
 */
package com.cyrobex.tdlink.o2.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.vo.MeterCommandVO;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.interfaces.BleUtilsListener;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLEValueUtils {
    public static long[] SpO2_IR_AC;
    public static long[] SpO2_R_AC;
    public static int[] SpO2_IR_DC;
    public static int[] SpO2_R_DC;
    public static int[] WaveIndex;
    public static byte[] acgain_realtime;
    public static byte[] mode_realtime;
    public static byte[] SpO2_RR_max;
    public static byte[] SpO2_RR_min;
    /**
     * Overwritten by every sendConfigCmd call, even when the meter isn't connected.
     */
    public static byte monitorConfig = 0x04;//default 血氧波型監測
    public static int MAX_BUFFSIZE = 2000;
    /**
     * The arrays below are sized once, when the class loads, from MAX_BUFFSIZE; changing
     * MAX_BUFFSIZE or bufferSize later doesn't resize them, so indexes must stay below 2000.
     */
    public static int bufferSize = MAX_BUFFSIZE;
    public static int SpO2_Point_Count = 0;
    public static int RR_acc = 0;
    public static double mBhrvHR = 0.0D;
    public static int mBHRVtime = 0;
    /**
     * Both callbacks have empty bodies, so scan results and lost devices passed to this listener
     * are ignored.
     */
    public static BleUtilsListener mBleUtilsListener = new BleUtilsListener() {
        @Override
        public void onScanned(BluetoothDevice device, int rssi) {
        }

        @Override
        public void onLost(BluetoothDevice device) {
        }
    };

    static {
        SpO2_IR_AC = new long[MAX_BUFFSIZE];
        SpO2_R_AC = new long[MAX_BUFFSIZE];
        SpO2_IR_DC = new int[MAX_BUFFSIZE];
        SpO2_R_DC = new int[MAX_BUFFSIZE];
        WaveIndex = new int[MAX_BUFFSIZE];
        acgain_realtime = new byte[MAX_BUFFSIZE];
        mode_realtime = new byte[MAX_BUFFSIZE];
        SpO2_RR_max = new byte[MAX_BUFFSIZE];
        SpO2_RR_min = new byte[MAX_BUFFSIZE];
    }

    public static int unsignedInt(byte value) {
        // Masks off sign extension: the byte 0xFF, which Java reads as -1, becomes 255.
        return value & 0xFF;
    }

    public static byte calculateCheckSum(byte[] packet, int cmdLength) {

        byte checksum = 0x00;

        for (int i = 0; i < cmdLength; i++) {
            // The sum is kept in a byte, so it wraps modulo 256: 0x80 + 0x90 = 0x110 gives 0x10. A
            // cmdLength larger than packet.length throws ArrayIndexOutOfBoundsException.
            checksum += packet[i];
        }

        return checksum;
    }

    public static String convertToString(int[] arr) {

        StringBuilder stringBuilder = new StringBuilder();

        for (int j : arr) {
            // Each value becomes at least two lowercase hex digits, so {0x51, 0x0A} gives "510a".
            // Values above 0xFF give more digits and negative values give eight, so the text
            // splits evenly into bytes only when every element is 0 to 255. An empty array gives
            // "".
            stringBuilder.append(String.format("%02x", j));
        }
        return stringBuilder.toString();
    }

    //android 藍芽有沒有開啟
    public static Boolean isBluetoothOpen(Context context) {
        try {
            // A missing BluetoothManager or adapter causes a NullPointerException, which the catch
            // turns into false, the same answer as a switched-off adapter.
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter.isEnabled()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            FileUtils.BLEConnectLog(context, "isBluetoothOpen 藍芽Exception");
            return false;
        }
    }

    //ble 是否已連線成功
    public static Boolean isBLEConnect(Context context, BluetoothGatt mBluetoothGatt) {
        try {
            if (mBluetoothGatt == null) return false;
            boolean isBleConnected = false;
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                // Compares addresses against the devices that BluetoothManager reports as
                // connected for the GATT_SERVER profile. A null gatt or any exception gives false.
                List<BluetoothDevice> gattServer = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                for (BluetoothDevice device : gattServer) {
                    if (TextUtils.equals(device.getAddress(), mBluetoothGatt.getDevice().getAddress())) {
                        isBleConnected = true;
                    }
                }
            }
            return isBleConnected;
        } catch (Exception ex) {
            FileUtils.BLEConnectLog(context, "isBLEConnect 藍芽Exception");
            return false;
        }
    }

    //android 藍芽重開
    public static void restartBluetooth(Context context) {
        try {
            turnOffBluetooth();
            //延遲幾秒 再開啟
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BLEValueUtils.turnOnBluetooth();
                }
            }, 1000);
        } catch (Exception ex) {
            FileUtils.BLEConnectLog(context, "restartBluetooth Exception");
        }
    }

    //重開藍芽
    public static boolean turnOnBluetooth() {
        try {
            // Initializes Bluetooth adapter.
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // true means the enable request was accepted, not that the adapter is already on.
                // A missing adapter or any exception gives false.
                return bluetoothAdapter.enable();
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    //關閉藍芽
    public static boolean turnOffBluetooth() {
        try {

            // Initializes Bluetooth adapter.
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // As with enable, true means only that the disable request was accepted.
                return bluetoothAdapter.disable();
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static void restartScanBLE() {
    }

    private static void sendCmdCheckRetry(AndroidBluetoothConnection mMeterConnection, int[] txCmd, int checkByte) {
        //延遲1秒后 再測試
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] mReData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(txCmd));
                if (mReData[1] != checkByte) {
                    sendCmdCheckRetry(mMeterConnection, txCmd, checkByte);
                }
            }
        }, 1000);
    }

    public static void sendConfigCmd(AndroidBluetoothConnection mMeterConnection) {
        /*
         * Step 1
         * 依模式決定 monitor config 與 sensor config
         * WAVE_MODE 04
         * SLEEP_MODE v9 前 04, 其餘 02
         * HRV_MODE / BHRV_MODE v9 前 14, 其餘 12
         * DEBUG_MODE / ENGINEER_MODE 02, sensor config 2F
         * 其餘 04, sensor config 8F
         * */
        int swCmd = 0x8F;
        int monitorConfig1;
        // For example, SLEEP_MODE gives 0x04 with firmwareVersion 8 and 0x02 with version 9. Only
        // DEBUG_MODE and ENGINEER_MODE change swCmd from 0x8F to 0x2F.
        switch (TDLinkConst.selectMode) {
            case DEBUG_MODE:
            case ENGINEER_MODE:
                swCmd = 0x2F;
                monitorConfig1 = 0x02;
                break;
            case WAVE_MODE:
                // 血氧波型監測
                monitorConfig1 = 0x04;
                break;
            case SLEEP_MODE:
                monitorConfig1 = (TDLinkConst.firmwareVersion < 9) ? 0x04 : 0x02;
                break;
            case HRV_MODE:
            case BHRV_MODE:
                monitorConfig1 = (TDLinkConst.firmwareVersion < 9) ? 0x14 : 0x12;
                break;
            default:
                monitorConfig1 = 0x04;
                break;
        }
        // Stored before any I/O, so monitorConfig shows the chosen mode even if the meter is
        // disconnected or a later step fails.
        monitorConfig = (byte) monitorConfig1;
        // Every exception, including a reply array too short to index and an interrupted sleep, is
        // swallowed by the empty catch, so the caller gets no sign of failure.
        try {
            if (mMeterConnection.isConnected()) {
                //讀取電池電量
                if (TDLinkConst.firmwareVersion > 6 || TDLinkConst.firmwareVersion == 0) {
                    int[] mData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestBatStatus));
                    int count = 0;
                    // count++ < 10 allows at most ten resends, and each resend is followed by a
                    // one-second sleep, so this loop can block the caller for about ten seconds. A
                    // reply counts only when its index 1 echoes the request's second value.
                    while (mData[1] != MeterCommandVO.cmdRequestBatStatus[1] && count++ < 10) {
                        mData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdRequestBatStatus));
                        Thread.sleep(1000);
                    }
                    if (mData[1] == MeterCommandVO.cmdRequestBatStatus[1]) {
                        // A little-endian 16-bit value: mData[4] = 0x2C and mData[5] = 0x01 give
                        // 0x012C = 300. Battery_Level keeps its old value when no matching reply
                        // arrived.
                        TDLinkConst.Battery_Level = ((mData[5] & 0xFF) << 8) + (mData[4] & 0xFF);
                        Log.e("Battery_Level", "Sleep Battery_Level-->" + TDLinkConst.Battery_Level);

                    }
                }
                /*
                 * Step 2
                 * 送出 51 47 00 00 00 00 a3 直到回應 0x47
                 * (resent once a second, at most 10 more times; without 0x47 the config steps are skipped)
                 * */
                int[] mData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x47, 0x00, 0x00, 0x00, 0x00, 0xA3}));
                int count = 0;
                while (mData[1] != 0x47 && count++ < 10) {
                    mData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x47, 0x00, 0x00, 0x00, 0x00, 0xA3}));
                    Thread.sleep(1000);
                }
                if (mData[1] == 0x47) {
                    /*
                     * Step 3
                     * 51 3a 0x{monitor config} 0x00 0x00 0x00 0xa3 設定 monitor config
                     * */
                    // Monitor Config Byte(Byte2)
                    mData = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x3a, monitorConfig1, 0x00, 0x00, 0x00, 0xA3}));
                    Log.e("config-cmd", "" + monitorConfig1);
                    // The sensor config step runs only when the reply echoes 0x3a. Its own reply
                    // isn't checked, and the one-second sleep after it also blocks the caller.
                    if (mData[1] == 0x3a) {
                        /*
                         * Step 4
                         * 51 47 0x{sensor config} 0x00 0x00 0x00 0xa3 設定 sensor config
                         * */
                        mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x47, swCmd, 0x00, 0x00, 0x00, 0xa3}));
                        Log.e("sw-cmd", "" + swCmd);
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @Des 取得已配對的裝置清單
     */
    public static Map<String, String> updatePairedList(Context context) {
        Map<String, String> pairedList = new HashMap<>();
        //不會超過10組
        for (int i = 0; i < 10; i++) {
            // Slots are read in order from 0 to 9, and reading stops at the first key that is
            // missing or holds an empty address. With slots 0 and 1 set, slot 2 empty and slot 3
            // set, the map holds two entries keyed by the full preference key.
            String KEY = "BLE_PAIRED_METER_ADDR_" + i;

            boolean checkKey = SharePreferencesUtils.checkSharedPreferencesKey(context, KEY);
            if (!checkKey) {
                return pairedList;
            }
            String addr = SharePreferencesUtils.getValueFromSharedPreferences(context, KEY, "").toString();
            if (!TextUtils.isEmpty(addr)) {
                //加到 pairedList
                pairedList.put(KEY, addr);
            } else {
                return pairedList;
            }
        }
        return pairedList;
    }

    /**
     * @Des 取得已配對的裝置數量
     */
    public static int getPairedMeterCount(Context context) {
        int count = 0;
        // Unlike updatePairedList, this doesn't stop at a gap, so the same slots 0, 1 and 3 give a
        // count of 4.
        for (int i = 0; i < 10; i++) {
            String KEY = "BLE_PAIRED_METER_ADDR_" + i;

            boolean checkKey = SharePreferencesUtils.checkSharedPreferencesKey(context, KEY);
            if (checkKey) {
                String addr = SharePreferencesUtils.getValueFromSharedPreferences(context, KEY, "").toString();
                if (!TextUtils.isEmpty(addr)) {
                    //以最後一個有值的KEY位置作為數量
                    count = i + 1;
                }
            }
        }
        return count;
    }
}
