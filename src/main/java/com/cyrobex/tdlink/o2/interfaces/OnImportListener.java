/*
 * Listener told when an import starts, finishes or needs an alert, and asked to supply the meter
 * connection.
 */
package com.cyrobex.tdlink.o2.interfaces;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnImportListener {
    void onImportStarted();

    void onImportFinished();

    void onShowAlertDialog();

    AndroidBluetoothConnection getMeterConnection();
}
