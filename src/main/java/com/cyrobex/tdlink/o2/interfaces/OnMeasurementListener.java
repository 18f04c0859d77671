/*
 * Listener told when a measurement starts and finishes, and asked to supply the
 * AndroidBluetoothConnection it uses.
 */
package com.cyrobex.tdlink.o2.interfaces;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnMeasurementListener {
    void onMeasurementStarted();

    void onMeasurementFinished();

    AndroidBluetoothConnection getMeterConnection();
}
