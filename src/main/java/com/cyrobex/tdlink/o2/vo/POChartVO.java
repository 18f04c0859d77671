/*
 * Pairs one PORecordVO with a single x/y chart point; setPosition replaces both coordinates
 * together, and the record is kept by reference.
 */
package com.cyrobex.tdlink.o2.vo;

public class POChartVO {

    private PORecordVO mRecordVO;

    private float mXPosition;

    private float mYPosition;

    public PORecordVO getRecordVO() {
        return mRecordVO;
    }

    public float getXPosition() {
        return mXPosition;
    }

    public float getYPosition() {
        return mYPosition;
    }

    public void setRecordVO(PORecordVO recordVO) {
        mRecordVO = recordVO;
    }

    /**
     * Both coordinates are floats that stay 0 until this is called.
     */
    public void setPosition(float xPosition, float yPosition) {
        mXPosition = xPosition;
        mYPosition = yPosition;
    }
}
