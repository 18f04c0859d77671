/*
 * Holds one meter measurement: its type, time, slot, the meter profile it came from, up to eight
 * numeric values, two type codes, a low and high range, a ValueState from the PCLink library, raw
 * data, status and identifier strings and a demo flag. Nearly every field has a plain getter and
 * setter. Two paths do more than that: createMedicalRecord copies another record field by field,
 * and setValueState takes either the library enum directly or an int code that it maps to High,
 * Low, Invalid or Normal.
 */
package com.cyrobex.tdlink.o2.model;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class MedicalRecord {

    private int mId;
    private int mExtensionId;
    private int mIsDemo;
    private int mMeasurementType;
    private long mMeasureDateTime;
    private int mMeasureSlot;
    private int mMeterProfileId;
    private int mRecStatus;
    private int mRecStatus2;
    /**
     * Two integer type codes whose meaning this class does not fix; both default to 0.
     */
    private int mType1, mType2;
    private String mContent;
    private String mDataSysId;
    private String mGId, mPId;
    /**
     * Eight generic value slots with no fixed meaning inside this class; all start at 0.0 until
     * set.
     */
    private double mValue1, mValue2, mValue3, mValue4;
    private double mValue5, mValue6, mValue7, mValue8;
    /**
     * Bounds of a range, kept beside the values; nothing in this class compares the values against
     * them.
     */
    private double mLow, mHigh;

    /**
     * Stays null until one of the setValueState overloads runs, so getValueState can return null
     * on a fresh record.
     */
    private PCLinkLibraryEnum.ValueState mValueState;

    private String mRawData;

    //region get, set

    public static MedicalRecord createMedicalRecord(MedicalRecord data) {

        // Every field except mId is copied from data, so the copy carries id 0 until setId is
        // called. A null argument throws NullPointerException on the first field read. String and
        // enum fields are shared references, and both kinds are immutable.
        MedicalRecord result = new MedicalRecord();

        result.mMeasurementType = data.mMeasurementType;
        result.mMeasureDateTime = data.mMeasureDateTime;
        result.mValue1 = data.mValue1;
        result.mValue2 = data.mValue2;
        result.mValue3 = data.mValue3;
        result.mValue4 = data.mValue4;
        result.mValue5 = data.mValue5;
        result.mValue6 = data.mValue6;
        result.mValue7 = data.mValue7;
        result.mValue8 = data.mValue8;
        result.mType1 = data.mType1;
        result.mType2 = data.mType2;
        result.mMeasureSlot = data.mMeasureSlot;
        result.mMeterProfileId = data.mMeterProfileId;
        result.mRawData = data.mRawData;
        result.mIsDemo = data.mIsDemo;
        result.mExtensionId = data.mExtensionId;
        result.mRecStatus = data.mRecStatus;
        result.mRecStatus2 = data.mRecStatus2;
        result.mDataSysId = data.mDataSysId;
        result.mGId = data.mGId;
        result.mPId = data.mPId;
        result.mContent = data.mContent;
        result.mLow = data.mLow;
        result.mHigh = data.mHigh;
        // The enum is copied as it is, without passing through the int mapping in setValueState.
        result.mValueState = data.mValueState;

        return result;
    }

    /**
     * Returns 0 for a record that was never given an id, including any copy made by
     * createMedicalRecord.
     */
    public int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public int getMeasurementType() {
        return mMeasurementType;
    }

    public int getMeasureSlot() {
        return mMeasureSlot;
    }

    public int getMeterProfileId() {
        return mMeterProfileId;
    }

    public String getRawData() {
        return mRawData;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public int getRecStatus2() {
        return mRecStatus2;
    }

    public String getDataSysId() {
        return mDataSysId;
    }

    public String getGId() {
        return mGId;
    }

    public String getPId() {
        return mPId;
    }

    public double getValue1() {
        return mValue1;
    }

    public double getValue2() {
        return mValue2;
    }

    public double getValue3() {
        return mValue3;
    }

    public double getValue4() {
        return mValue4;
    }

    public double getValue5() {
        return mValue5;
    }

    public double getValue6() {
        return mValue6;
    }

    public double getValue7() {
        return mValue7;
    }

    public double getValue8() {
        return mValue8;
    }

    public int getType1() {
        return mType1;
    }

    public int getType2() {
        return mType2;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public int getExtensionId() {
        return mExtensionId;
    }

    public String getContent() {
        return mContent;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setMeasureDateTime(long measureDateTime) {
        mMeasureDateTime = measureDateTime;
    }

    public void setMeasurementType(int measurementType) {
        mMeasurementType = measurementType;
    }

    public void setMeasureSlot(int measureSlot) {
        mMeasureSlot = measureSlot;
    }

    public void setMeterProfileId(int meterProfileId) {
        mMeterProfileId = meterProfileId;
    }

    public void setRawData(String rawData) {
        mRawData = rawData;
    }

    public void setRecStatus(int recStatus) {
        mRecStatus = recStatus;
    }

    public void setRecStatus2(int recStatus2) {
        mRecStatus2 = recStatus2;
    }

    public void setDataSysId(String dataSysId) {
        mDataSysId = dataSysId;
    }

    public void setGId(String gId) {
        mGId = gId;
    }

    public void setPId(String pId) {
        mPId = pId;
    }

    public void setValue1(double value1) {
        mValue1 = value1;
    }

    public void setValue2(double value2) {
        mValue2 = value2;
    }

    public void setValue3(double value3) {
        mValue3 = value3;
    }

    public void setValue4(double value4) {
        mValue4 = value4;
    }

    public void setValue5(double value5) {
        mValue5 = value5;
    }

    public void setValue6(double value6) {
        mValue6 = value6;
    }

    public void setValue7(double value7) {
        mValue7 = value7;
    }

    public void setValue8(double value8) {
        mValue8 = value8;
    }

    public void setType1(int type1) {
        mType1 = type1;
    }

    public void setType2(int type2) {
        mType2 = type2;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

    public void setExtensionId(int extensionId) {
        mExtensionId = extensionId;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public double getLow() {
        return mLow;
    }

    public double getHigh() {
        return mHigh;
    }

    public void setLow(double low) {
        mLow = low;
    }

    public void setHigh(double high) {
        mHigh = high;
    }

    public PCLinkLibraryEnum.ValueState getValueState() {
        return mValueState;
    }

    /**
     * Maps 1 to High, 2 to Low and -1 to Invalid. Every other code, such as 0 or an unexpected 3,
     * becomes Normal, so this overload never leaves the field null.
     */
    public void setValueState(int valueState) {
        switch (valueState) {
            case 1:
                mValueState = PCLinkLibraryEnum.ValueState.High;
                break;

            case 2:
                mValueState = PCLinkLibraryEnum.ValueState.Low;
                break;

            case -1:
                mValueState = PCLinkLibraryEnum.ValueState.Invalid;
                break;

            default:
                mValueState = PCLinkLibraryEnum.ValueState.Normal;
                break;
        }
    }

    /**
     * Stores the enum exactly as given, so passing null sets the state back to null.
     */
    public void setValueState(PCLinkLibraryEnum.ValueState valueState) {
        mValueState = valueState;
    }

    //endregion
}
