/*
 * Pairs one BPRecordVO with chart positions for its systolic, diastolic and pulse points on a
 * trend chart. Each point setter takes x and y together, so the two coordinates of a point are
 * always replaced as a pair. The record is held by reference, and the positions are floats that
 * stay 0 until set.
 */
package com.cyrobex.tdlink.o2.vo;

public class BPTrendChartVO {

    /**
     * Null if never set; the positions do not depend on it and are not recomputed when it changes.
     */
    private BPRecordVO mBPRecordVO;

    private float mSysXPosition;

    private float mSysYPosition;

    private float mDiaXPosition;

    private float mDiaYPosition;

    private float mPulseXPosition;

    private float mPulseYPosition;

    public BPRecordVO getBPRecordVO() {
        return mBPRecordVO;
    }

    public float getSysXPosition() {
        return mSysXPosition;
    }

    public float getSysYPosition() {
        return mSysYPosition;
    }

    public float getDiaXPosition() {
        return mDiaXPosition;
    }

    public float getDiaYPosition() {
        return mDiaYPosition;
    }

    public float getPulseXPosition() {
        return mPulseXPosition;
    }

    public float getPulseYPosition() {
        return mPulseYPosition;
    }

    public void setBPRecordVO(BPRecordVO recordVO) {
        mBPRecordVO = recordVO;
    }

    public void setSysPosition(float xPosition, float yPosition) {
        mSysXPosition = xPosition;
        mSysYPosition = yPosition;
    }

    public void setDiaPosition(float xPosition, float yPosition) {
        mDiaXPosition = xPosition;
        mDiaYPosition = yPosition;
    }

    public void setPulsePosition(float xPosition, float yPosition) {
        mPulseXPosition = xPosition;
        mPulseYPosition = yPosition;
    }
}
