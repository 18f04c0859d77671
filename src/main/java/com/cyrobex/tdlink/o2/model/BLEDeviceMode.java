/*
 * Immutable pair of a device MAC address string and a device name, both set once in the
 * constructor and only read afterwards.
 */
package com.cyrobex.tdlink.o2.model;

public class BLEDeviceMode {
    private String devMacAddr;
    private String devName;

    public BLEDeviceMode(String devMacAddr, String devName) {
        this.devMacAddr = devMacAddr;
        this.devName = devName;
    }

    public String getDevMacAddr() {
        return devMacAddr;
    }

    public String getDevName() {
        return devName;
    }
}
