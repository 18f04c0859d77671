/*
 * One configuration entry made of a name, value fields for a byte array, a float, an int and a
 * string, a value-type code and an id. The float field alone is public, so callers can read or
 * write it directly as well as through its getter and setter.
 */
package com.cyrobex.tdlink.o2.model;

public class Setting {

    private byte[] mConfByteValue;
    public float mConfFtValue;
    private int mConfIntValue;
    /**
     * Nothing in this class ties this code to which value field is filled. Each value field keeps
     * its default of null, 0 or 0.0 until it is set.
     */
    private int mConfValueType;
    private String mConfName;
    private String mConfStrValue;
    private int mId;

    public byte[] getConfByteValue() {
        return mConfByteValue;
    }

    public float getConfFtValue() {
        return mConfFtValue;
    }

    public int getConfIntValue() {
        return mConfIntValue;
    }

    public String getConfName() {
        return mConfName;
    }

    public String getConfStrValue() {
        return mConfStrValue;
    }

    public int getConfValueType() {
        return mConfValueType;
    }

    public int getId() {
        return mId;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getConfByteValue.
     */
    public void setConfByteValue(byte[] confByteValue) {
        mConfByteValue = confByteValue;
    }

    public void setConfFtValue(float confFtValue) {
        mConfFtValue = confFtValue;
    }

    public void setConfIntValue(int confIntValue) {
        mConfIntValue = confIntValue;
    }

    public void setConfName(String confName) {
        mConfName = confName;
    }

    public void setConfStrValue(String confStrValue) {
        mConfStrValue = confStrValue;
    }

    public void setConfValueType(int confValueType) {
        mConfValueType = confValueType;
    }

    public void setId(int id) {
        mId = id;
    }
}
