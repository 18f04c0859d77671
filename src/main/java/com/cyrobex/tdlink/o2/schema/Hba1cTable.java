package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the HbA1c table.
 */
public final class Hba1cTable implements BaseColumns {

    public static final String TABLE_NAME = "hba1c";

    public static final String M_DATETIME = "m_datetime";
    public static final String VALUE = "value";
    public static final String ISDEMO = "isdemo";

    /**
     * Sorts on descending _id, the row id column named by BaseColumns, so later rows come first.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " DESC " ;

    /**
     * Prevent instantiation
     */
    private Hba1cTable() {
    }
}
