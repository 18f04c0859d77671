/*
 * Turns in-app broadcasts into calls on a Callback and reacts to a meter start by updating static
 * TDLinkConst state. Actions are matched ignoring case. The battery, account and connection
 * actions reach the listener only when the receiver was built with a callback. An instance made
 * with the no-argument constructor only performs the meter-start work.
 */
package com.cyrobex.tdlink.o2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.http.ReadDataTask;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

public class MeterConnectReceiver extends BroadcastReceiver {
    public static final String MeterConnectAction = "MeterConnectAction";
    public static final String MeterStartAction = "MeterStartAction";
    public static final String MeterDisconnectAction = "MeterDisconnectAction";
    public static final String BatteryAlert = "BatteryAlert";
    public static final String MeterAccountType = "MeterAccountType";

    public interface Callback {
        void updateBleState(float bleState);
        void updateAccountType();
        void batteryAlert();
    }

    /**
     * Stays null when the no-argument constructor is used, so every callback branch becomes a
     * no-op.
     */
    Callback callback;

    public MeterConnectReceiver() {

    }

    public MeterConnectReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("action", action);
        if (action.equalsIgnoreCase(BatteryAlert)) {
            if (callback != null)
                callback.batteryAlert();
        } else if (action.equalsIgnoreCase(MeterAccountType)) {
            if (callback != null)
                callback.updateAccountType();
        } else if (action.equalsIgnoreCase(MeterDisconnectAction)) {
            // A disconnect sends the fixed value 0.2f and a connect sends 1f through the same
            // updateBleState method.
            if (callback != null)
                callback.updateBleState(0.2f);
        } else if (action.equalsIgnoreCase(MeterConnectAction)) {
            if (callback != null)
                callback.updateBleState(1f);
        } else if (action.equalsIgnoreCase(MeterStartAction)) {
            Boolean isSleepModeTestStart = (Boolean) SharePreferencesUtils.getValueFromSharedPreferences(context, "SLEEP_MODE_TEST_START", false);
            if (isSleepModeTestStart) {
                // Sleep mode is only set here, never cleared, so an earlier selectMode stays when
                // no test is running.
                TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
            }

            // The device is new when the connected address differs from the saved one, ignoring
            // case.
            boolean isNewDevice = (!TDLinkConst.connDeviceAddress.equalsIgnoreCase(TDLinkConst.saveDeviceAddress));
            if (!isSleepModeTestStart & isNewDevice) {
                // Saving the address before the read means a repeated start for the same meter
                // does not launch a second ReadDataTask; nothing is read during a sleep test.
                TDLinkConst.saveDeviceAddress = TDLinkConst.connDeviceAddress;
                ReadDataTask readDataTask = new ReadDataTask(context);
                readDataTask.execute();
            }
        }
    }
}
