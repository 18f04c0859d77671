/*
 * Holds the names of the "summary_range" table and its columns.
 */
package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the summary range table.
 */
public final class SummaryRangeTable implements BaseColumns {

    public static final String TABLE_NAME = "summary_range";

    public static final String RANGE_NAME = "range_name";
    public static final String RANGE_COLOR = "range_color";
    public static final String RANGE_VALUE = "range_value";
    /**
     * The message text is kept in three columns, a default one plus English and Japanese.
     */
    public static final String RANGE_MESSAGE = "range_message";
    public static final String RANGE_EN_MESSAGE = "range_en_message";
    public static final String RANGE_JP_MESSAGE = "range_jp_message";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC" ;

    /**
     * Prevent instantiation
     */
    private SummaryRangeTable() {
    }
}
