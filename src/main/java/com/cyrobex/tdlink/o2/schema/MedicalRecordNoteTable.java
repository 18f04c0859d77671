package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the medical record note table.
 */
public final class MedicalRecordNoteTable implements BaseColumns {

    public static final String TABLE_NAME = "medical_record_note";

    public static final String MEDICAL_RECORD_ID = "medical_record_id";
    public static final String CATEGORY = "category";
    public static final String CONTENT = "content";
    public static final String ISDEMO = "isdemo";

    /**
     * Ascending _id returns the notes in row order; the trailing space-free form matches the other
     * tables.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC" ;

    /**
     * Prevent instantiation
     */
    private MedicalRecordNoteTable() {
    }
}
