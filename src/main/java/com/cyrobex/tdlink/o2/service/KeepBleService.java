/*
 * Keeps the app's MeterConnectionService running during sleep recording. onCreate and onTrimMemory
 * both call keepService2, which restarts MeterConnectionService only when it is not running and
 * the SLEEP_MODE_TEST_START preference is true. The restart goes through the startService method
 * of the binder held in startS2. onBind also hands that binder to clients, so they can start or
 * stop MeterConnectionService through it. onStartCommand returns START_STICKY, so the system
 * recreates this service after killing it, and onCreate then repeats the check.
 */
package com.cyrobex.tdlink.o2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyrobex.tdlink.o2.StrongService;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.ServiceUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

public class KeepBleService extends Service {
    private String TAG = this.getClass().getName();
    private String Process_Name = "com.taidoc.tdlink.po";
    /**
     * AIDL binder returned by onBind; each method uses the base context to start or stop
     * MeterConnectionService.
     */
    private StrongService startS2 = new StrongService.Stub() {
        @Override
        public void initAndroidBluetoothConnection() throws RemoteException {
        }
        @Override
        public void stopService() throws RemoteException {
            FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService MeterConnectionService stopService");
            Intent intent2 = new Intent(getBaseContext(), MeterConnectionService.class);
            getBaseContext().stopService(intent2);
        }

        @Override
        public void startService() throws RemoteException {
            FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService startService");
            Intent intent2 = new Intent(getBaseContext(), MeterConnectionService.class);
            // From Android 8.0 a background app must use startForegroundService, and the started
            // service must then call startForeground within the system's time limit or the system
            // stops it with an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getBaseContext().startForegroundService(intent2);
            } else {
                getBaseContext().startService(intent2);
            }
        }
    };
    //記憶體不足時, 檢查 MeterConnectionService 是否還在
    //不在則重新啟動
    @Override
    public void onTrimMemory(int level) {
        FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService onTrimMemory_" + level);
        // Called at every trim level, so each memory-pressure callback repeats the running check.
        keepService2();
    }

    //監控本APP的 MeterConnectionService
    @Override
    public void onCreate() {
        FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService onCreate");
        keepService2();
    }

    private void keepService2() {
        FileUtils.BLEConnectLog(this.getBaseContext(), "KeepBleService keepService2");
        // Nothing is done while MeterConnectionService is already running, so repeated callbacks
        // don't restart it.
        if (!ServiceUtils.isServiceFound(this, MeterConnectionService.class)) {
            try {
                // An absent preference reads as false. A stored value that can't be cast to
                // boolean throws, the catch below only logs it, and nothing is started.
                boolean sleep_mode_test_start = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(this, "SLEEP_MODE_TEST_START", false);
                if (sleep_mode_test_start) {
                    FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService 睡眠紀錄中keepService");
                    startS2.startService();
                } else {
                    FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService 未開啟睡眠紀錄");
                }
            } catch (Exception e) {
                FileUtils.BLEConnectLog(getBaseContext(), "KeepBleService keepService Exception " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An AIDL Stub is a Binder, so this cast succeeds.
        return (IBinder) startS2;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
