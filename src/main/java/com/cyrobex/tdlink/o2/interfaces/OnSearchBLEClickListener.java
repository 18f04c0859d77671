/*
 * Callback that hands the chosen BLEDeviceMode, a MAC address and name pair, to its receiver.
 */
package com.cyrobex.tdlink.o2.interfaces;

import com.cyrobex.tdlink.o2.model.BLEDeviceMode;

public interface OnSearchBLEClickListener {
    void OnSearchBLEClicked(BLEDeviceMode ble);
}
