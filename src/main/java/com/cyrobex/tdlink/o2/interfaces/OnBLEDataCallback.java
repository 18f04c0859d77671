/*
 * Callback that receives a finished byte array through its single onDone method.
 */
package com.cyrobex.tdlink.o2.interfaces;

public interface OnBLEDataCallback {
    void onDone(byte[] b);
}
