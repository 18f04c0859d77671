/*
 * Holds one note: a category code, its text content, its own id, the id of the MedicalRecord it
 * refers to, and a demo flag. Every accessor is final, so a subclass cannot override how these
 * fields are read or written.
 */
package com.cyrobex.tdlink.o2.model;

public class MedicalRecordNote {

    private int mCategory;
    private String mContent;
    private int mId;
    private int mMedicalRecordId;
    private int mIsDemo;

    //region get, set

    public final int getCategory() {
        return mCategory;
    }

    public final String getContent() {
        return mContent;
    }

    public final int getId() {
        return mId;
    }

    public final int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public final int getIsDemo() {
        return mIsDemo;
    }

    public final void setCategory(int category) {
        mCategory = category;
    }

    public final void setContent(String content) {
        mContent = content;
    }

    public final void setId(int id) {
        mId = id;
    }

    public final void setMedicalRecordId(int medicalRecordId) {
        mMedicalRecordId = medicalRecordId;
    }

    public final void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

    //endregion
}
