// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Told about meters seen and lost by a BLE scan.
 */
public interface BleUtilsListener {
    void onScanned(BluetoothDevice device, int rssi);

    void onLost(BluetoothDevice device);
}
