/*
 * Describes a meter: its device id, MAC address and type strings, a row id, a demo flag and a
 * last-import value kept as a raw byte array. Apart from that array, each field is a simple value
 * reached through a plain getter and setter.
 */
package com.cyrobex.tdlink.o2.model;

public class MeterProfile {

    private String mDeviceId;
    private String mDeviceMac;
    private String mDeviceType;
    private int mId;
    private int mIsDemo;
    private byte[] mLastImport;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public int getId() {
        return mId;
    }

    public byte[] getLastImport() {
        return mLastImport;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public void setDeviceId(String deviceID) {
        mDeviceId = deviceID;
    }

    public void setDeviceMac(String deviceMac) {
        mDeviceMac = deviceMac;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show
     * through getLastImport.
     */
    public void setLastImport(byte[] lastImport) {
        mLastImport = lastImport;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }
}
