/*
 * Holds an extra glucose reading on top of MedicalRecordVO: two numeric values, a unit, a type, a
 * low and high range and a value state. Every field is a plain stored value. Nothing here compares
 * mValue against mLow and mHigh or derives mValueState, so those stay whatever the caller sets.
 */
package com.cyrobex.tdlink.o2.vo;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class ExtraBGRecordVO extends MedicalRecordVO {

    /**
     * Paired with mValue5; the code gives no rule linking the two, so each must be set explicitly.
     */
    private double mValue;

    private double mValue5;

    private PCLinkLibraryEnum.MeasurementType mMeasurementType; // Measurement Unit

    private PCLinkLibraryEnum.BloodGlucoseType mType1; // BG type

    /**
     * Not checked against mHigh; a low above the high is stored as is.
     */
    private double mLow; // BG lower "Range"

    private double mHigh; // BG higher "Range"

    /**
     * Null until setValueState is called, since nothing derives it from the value and range.
     */
    private PCLinkLibraryEnum.ValueState mValueState; // Value state

    public double getValue() {
        return mValue;
    }

    public double getValue5() {
        return mValue5;
    }

    public PCLinkLibraryEnum.MeasurementType getMeasurementType() {
        return mMeasurementType;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getType1() {
        return mType1;
    }

    public double getLow() {
        return mLow;
    }

    public double getHigh() {
        return mHigh;
    }

    public PCLinkLibraryEnum.ValueState getValueState() {
        return mValueState;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public void setValue5(double value5) {
        mValue5 = value5;
    }

    public void setMeasurementType(PCLinkLibraryEnum.MeasurementType measurementType) {
        mMeasurementType = measurementType;
    }

    public void setType1(PCLinkLibraryEnum.BloodGlucoseType type) {
        mType1 = type;
    }

    public void setLow(double low) {
        mLow = low;
    }

    public void setHigh(double high) {
        mHigh = high;
    }

    public void setValueState(PCLinkLibraryEnum.ValueState valueState) {
        mValueState = valueState;
    }
}
