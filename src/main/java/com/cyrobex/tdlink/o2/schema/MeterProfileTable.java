/*
 * Holds the names of the "meter_profile" table and its columns.
 */
package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the meter profile table.
 */
public final class MeterProfileTable implements BaseColumns {

    public static final String TABLE_NAME = "meter_profile";

    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_MAC = "device_mac";
    public static final String DEVICE_ID = "device_id";
    public static final String LAST_IMPORT = "last_import";

    /**
     * A second table name, kept next to the column names above.
     */
    public static final String DEMO_TABLE_NAME = "demo_meter_profile";

    /**
     * Ascending _ID returns profiles in insertion order.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC" ;

    /**
     * Prevent instantiation
     */
    private MeterProfileTable() {
    }
}
