/*
 * Describes one summary range as six strings: a name, a color, a value and a message in three
 * forms, with EN and JP messages alongside the plain one. The accessors keep the m prefix of the
 * fields in their names, as in getmRangeName and setmRangeName, and every field starts null until
 * set.
 */
package com.cyrobex.tdlink.o2.model;

public class SummaryRangEvent {

    private String mRangeName;
    private String mRangeColor;
    /**
     * The range value is held as a string, and nothing in this class parses it as a number.
     */
    private String mRangeValue;
    private String mRangeMessage;
    private String mRangeENMessage;
    private String mRangeJPMessage;

    public String getmRangeName() {
        return mRangeName;
    }

    public void setmRangeName(String mRangeName) {
        this.mRangeName = mRangeName;
    }

    public String getmRangeColor() {
        return mRangeColor;
    }

    public void setmRangeColor(String mRangeColor) {
        this.mRangeColor = mRangeColor;
    }

    public String getmRangeValue() {
        return mRangeValue;
    }

    public void setmRangeValue(String mRangeValue) {
        this.mRangeValue = mRangeValue;
    }

    public String getmRangeMessage() {
        return mRangeMessage;
    }

    public void setmRangeMessage(String mRangeMessage) {
        this.mRangeMessage = mRangeMessage;
    }

    public String getmRangeENMessage() {
        return mRangeENMessage;
    }

    public void setmRangeENMessage(String mRangeENMessage) {
        this.mRangeENMessage = mRangeENMessage;
    }

    public String getmRangeJPMessage() {
        return mRangeJPMessage;
    }

    public void setmRangeJPMessage(String mRangeJPMessage) {
        this.mRangeJPMessage = mRangeJPMessage;
    }
}
