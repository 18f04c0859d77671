/*
 * Holds one blood glucose reading on top of the shared record fields of MedicalRecordVO. It stores
 * the glucose value, the unit it is measured in, two glucose type values and a slot value, all
 * typed with the PCLinkLibrary enums. Every setter stores its argument as given, with no range or
 * null check, so callers decide validity.
 */
package com.cyrobex.tdlink.o2.vo;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class BGRecordVO extends MedicalRecordVO{

    private double mGlucose;// 血糖

    /**
     * Unit of mGlucose; the number alone does not say which scale it is on, so read the two
     * together.
     */
    private PCLinkLibraryEnum.MeasurementType mMeasurementType;
    // BG unit

    private PCLinkLibraryEnum.BloodGlucoseType mType1; // BG type 1

    private PCLinkLibraryEnum.BloodGlucoseType mType2; // BG type 2

    /**
     * Typed as BloodGlucoseType like mType1 and mType2, not as a number, and null until setSlot is
     * called.
     */
    private PCLinkLibraryEnum.BloodGlucoseType mSlot; // Slot no.

    public double getGlucose() {
        return mGlucose;
    }

    public PCLinkLibraryEnum.MeasurementType getMeasurementType() {
        return mMeasurementType;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getType1() {
        return mType1;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getType2() {
        return mType2;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getSlot() {
        return mSlot;
    }

    public void setGlucose(double glucose) {
        this.mGlucose = glucose;
    }

    public void setSlot(PCLinkLibraryEnum.BloodGlucoseType slot) {
        this.mSlot = slot;
    }

    public void setMeasurementType(PCLinkLibraryEnum.MeasurementType measurementType) {
        mMeasurementType = measurementType;
    }

    public void setType1(PCLinkLibraryEnum.BloodGlucoseType type) {
        mType1 = type;
    }

    public void setType2(PCLinkLibraryEnum.BloodGlucoseType type2) {
        mType2 = type2;
    }
}
