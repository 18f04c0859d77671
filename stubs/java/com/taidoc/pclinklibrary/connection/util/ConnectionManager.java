// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.connection.util;

import android.os.Handler;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

    /**
     * State changes of the new connection are posted to the handler (what 1, arg1 the state).
     */
    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        return new AndroidBluetoothConnection(handler);
    }
}
