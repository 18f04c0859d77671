/*
 * Holds the table and column names for the "medical_record" table, with the fixed _ID from
 * BaseColumns, and cannot be instantiated.
 */
package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the medical record database.
 */
public final class MedicalRecordTable implements BaseColumns {

    public static final String TABLE_NAME = "medical_record";

    public static final String M_TYPE = "m_type";
    public static final String GID = "gid";
    public static final String PID = "pid";
    public static final String M_DATETIME = "m_datetime";
    public static final String REC_STATUS = "rec_status";
    public static final String REC_STATUS2 = "rec_status2";
    /**
     * VALUE_1 to VALUE_8 are eight generic value columns; the names say nothing of what each one
     * holds.
     */
    public static final String VALUE_1 = "value_1";
    public static final String VALUE_2 = "value_2";
    public static final String VALUE_3 = "value_3";
    public static final String VALUE_4 = "value_4";
    public static final String VALUE_5 = "value_5";
    public static final String VALUE_6 = "value_6";
    public static final String VALUE_7 = "value_7";
    public static final String VALUE_8 = "value_8";
    public static final String TYPE1 = "type1";
    public static final String TYPE2 = "type2";
    public static final String CONTENT = "content";
    public static final String DATA_SYS_ID = "data_sys_id";
    public static final String RAW_DATA = "raw_data";
    public static final String EXTENSION_ID = "extension_id";
    public static final String METER_PROFILE_ID = "meter_profile_id";
    public static final String ISDEMO = "isdemo";
    public static final String MEASURE_SLOT = "measure_slot";

    /**
     * Sorts rows by descending _ID, so the most recently inserted rows come first; the trailing
     * space is harmless in an ORDER BY clause.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " DESC ";

    /**
     * Prevent instantiation
     */
    private MedicalRecordTable() {
    }
}
