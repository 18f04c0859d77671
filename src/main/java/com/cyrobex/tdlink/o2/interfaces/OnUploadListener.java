/*
 * Listener told when an upload starts, when it finishes with a result string, or when it should
 * show an alert.
 */
package com.cyrobex.tdlink.o2.interfaces;

public interface OnUploadListener {
    void onUploadStarted();

    void onUploadFinished(String result);

    void onShowAlertDialog();
}
