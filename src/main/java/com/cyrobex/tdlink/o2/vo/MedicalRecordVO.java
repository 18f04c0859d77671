/*
 * Abstract base holding the fields shared by every record type here: a measure time, a record id,
 * a status, an extension id, a data system id string and a content string. Subclasses add their
 * own readings and inherit these accessors, and every setter stores its value directly. Being
 * abstract, it is only created through a subclass.
 */
package com.cyrobex.tdlink.o2.vo;

import java.util.Date;

public abstract class MedicalRecordVO {

    /**
     * The Date object is stored and returned by reference, so changing it after setMeasureDate
     * changes the record too.
     */
    private Date mMeasureDate;// 测量时间

    /**
     * The int fields default to 0 and the Strings to null until set.
     */
    private int mMedicalRecordId;

    private int mRecStatus;

    private int mExtensionId;

    private String mDataSysId;

    private String mContent;

    public Date getMeasureDate() {
        return mMeasureDate;
    }

    public int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public String getDataSysId() {
        return mDataSysId;
    }

    public int getExtensionId() {
        return mExtensionId;
    }

    public String getContent() {
        return mContent;
    }

    public void setMeasureDate(Date measureDate) {
        mMeasureDate = measureDate;
    }

    public void setMedicalRecordId(int medicalRecordId) {
        mMedicalRecordId = medicalRecordId;
    }

    public void setRecStatus(int recStatus) {
        mRecStatus = recStatus;
    }

    public void setExtensionId(int extensionId) {
        mExtensionId = extensionId;
    }

    public void setDataSysId(String dataSysId) {
        mDataSysId = dataSysId;
    }

    public void setContent(String content) {
        mContent = content;
    }

}
