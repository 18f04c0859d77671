/*
 * Holds the names of the "setting" table and its columns, for name/value configuration rows.
 */
package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the setting table.
 */
public final class SettingTable implements BaseColumns {

    public static final String TABLE_NAME = "setting";

    public static final String CONF_NAME = "conf_name";
    /**
     * Sits beside four separate value columns for integer, string, float and byte values.
     */
    public static final String CONF_VALUE_TYPE = "conf_value_type";
    public static final String CONF_INT_VALUE = "conf_int_value";
    public static final String CONF_STR_VALUE = "conf_str_value";
    public static final String CONF_FT_VALUE = "conf_ft_value";
    public static final String CONF_BYTE_VALUE = "conf_byte_value";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC" ;

    /**
     * Prevent instantiation
     */
    private SettingTable() {
    }
}
