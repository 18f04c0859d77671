package com.cyrobex.tdlink.o2.schema;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the telehealth system URL table.
 */
public final class TeleHealthSystemUrlTable implements BaseColumns {

    /**
     * These are column names only; each row pairs a site name with its URL, an encryption column
     * and a key column.
     */
    public static final String TABLE_NAME = "tele_health_system_url";

    public static final String SITE_NAME = "site_name";
    public static final String URL = "url";
    public static final String ENCRYPTION = "encryption";
    public static final String ENCRYPTION_KEY = "encryption_key";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC" ;

    /**
     * Prevent instantiation
     */
    private TeleHealthSystemUrlTable() {
    }
}
