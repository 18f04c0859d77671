/*
 * Holds one reading on top of MedicalRecordVO as two ints, mPO and the pulse, both 0 until set;
 * the setters store values as given.
 */
package com.cyrobex.tdlink.o2.vo;

public class PORecordVO extends MedicalRecordVO {


    private int mPulse;//脉搏

    private int mPO;

    public int getPO() {
        return mPO;
    }

    public int getPulse() {
        return mPulse;
    }

    public void setPO(int po) {
        mPO = po;
    }

    public void setPulse(int pulse) {
        mPulse = pulse;
    }
}
