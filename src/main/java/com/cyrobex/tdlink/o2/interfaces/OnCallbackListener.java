/*
 * Single no-argument callback for telling a caller that something has happened.
 */
package com.cyrobex.tdlink.o2.interfaces;

public interface OnCallbackListener {
    void onCallback();
}
