/*
 * Single callback that passes a string tag on to its receiver.
 */
package com.cyrobex.tdlink.o2.interfaces;

public interface OnCallbackTagListener {
    void onCallback(String tag);
}
