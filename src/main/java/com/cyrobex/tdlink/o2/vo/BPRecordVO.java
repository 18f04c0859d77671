/*
 * Holds one blood pressure reading on top of MedicalRecordVO. It stores systolic, diastolic and
 * pulse values, an irregular heartbeat state, an average flag, a morning marker and four lists of
 * integer samples. Most setters store the argument as given, while setIHB turns a raw number into
 * a PCLinkLibraryEnum.IHB constant. The lists are kept by reference, so later changes the caller
 * makes to them show through the getters.
 */
package com.cyrobex.tdlink.o2.vo;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.List;

public class BPRecordVO extends MedicalRecordVO{

    private double mSystolic;// 高压

    private double mDiastolic;// 低压

    private double mPulse;//脉搏

    /**
     * Null until setIHB is called; after any setIHB call it is never null because that method
     * falls back to Normal.
     */
    private PCLinkLibraryEnum.IHB mIHB; // IHB 脉搏不正常

    /**
     * Read through getAvg; false until setAvg is called.
     */
    private boolean mIsAvg;

    private List<Integer> mTrendData; //血压波形

    private List<Integer> mPointWave; //测量波形

    private List<Integer> mPointDC;   //测量波形

    private List<Integer> mPointAD;   //测量波形

    /**
     * Stored as int rather than boolean; the code here gives no meaning to its values, and it is 0
     * until set.
     */
    private int mIsMorning;

    public double getDiastolic() {
        return mDiastolic;
    }

    public double getPulse() {
        return mPulse;
    }

    public double getSystolic() {
        return mSystolic;
    }

    public PCLinkLibraryEnum.IHB getIHB() {
        return mIHB;
    }

    public boolean getAvg() {
        return mIsAvg;
    }

    public List<Integer> getTrendData() {
        return mTrendData;
    }

    public List<Integer> getPointWave() {
        return mPointWave;
    }

    public List<Integer> getPointDC() {
        return mPointDC;
    }

    public List<Integer> getPointAD() {
        return mPointAD;
    }

    public int getIsMorning() {
        return mIsMorning;
    }

    public void setDiastolic(double diastolic) {
        mDiastolic = diastolic;
    }

    public void setPulse(double pulse) {
        mPulse = pulse;
    }

    public void setSystolic(double systolic) {
        mSystolic = systolic;
    }

    /**
     * Compares the raw value against getValue() of four IHB constants in order and keeps the first
     * match; any other value yields Normal. Exact equality on a double is used, so a value such as
     * 1.0 matches a constant whose value is 1, but 1.5 matches none and becomes Normal.
     */
    public void setIHB(double ihbValue) {
        // Default kept when none of the checks below match.
        PCLinkLibraryEnum.IHB ihb = PCLinkLibraryEnum.IHB.Normal;
        if (ihbValue == PCLinkLibraryEnum.IHB.IHB.getValue()) {
            ihb = PCLinkLibraryEnum.IHB.IHB;
        } else if (ihbValue == PCLinkLibraryEnum.IHB.Tachycardia_or_Bradycardia.getValue()) {
            ihb = PCLinkLibraryEnum.IHB.Tachycardia_or_Bradycardia;
        } else if (ihbValue == PCLinkLibraryEnum.IHB.Varied_Heart_Rate.getValue()) {
            ihb = PCLinkLibraryEnum.IHB.Varied_Heart_Rate;
        } else if (ihbValue == PCLinkLibraryEnum.IHB.Atrail_Fibrillation.getValue()) {
            ihb = PCLinkLibraryEnum.IHB.Atrail_Fibrillation;
        }
        mIHB = ihb;
    }

    public void setAvg(boolean isAvg) {
        mIsAvg = isAvg;
    }

    /**
     * Stores the list itself, not a copy, and accepts null; the same holds for the three point
     * setters below.
     */
    public void setTrendData(List<Integer> dataList) {
        mTrendData = dataList;
    }

    public void setPointWave(List<Integer> pointWave) {
        mPointWave = pointWave;
    }

    public void setPointDC(List<Integer> pointDC) {
        mPointDC = pointDC;
    }

    public void setPointAD(List<Integer> pointAD) {
        mPointAD = pointAD;
    }

    public void setIsMorning(int mIsMorning) {
        this.mIsMorning = mIsMorning;
    }
}
