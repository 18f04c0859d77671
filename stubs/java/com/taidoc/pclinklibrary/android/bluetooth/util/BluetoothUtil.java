// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;

public final class BluetoothUtil {

    private BluetoothUtil() {
    }

    /**
     * The phone's adapter; NotSupportBluetoothException when the phone has none.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException();
        }
        return adapter;
    }

    public static BluetoothDevice getPairedDevice(String macAddress) {
        return getBluetoothAdapter().getRemoteDevice(macAddress);
    }
}
