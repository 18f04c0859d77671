/*
 * Creates and opens the SQLite database holding measurement records, meter profiles (a normal and
 * a demo table with identical columns), settings and summary ranges. getDbHelper returns the
 * process-wide instance, and openDb returns its writable database, which SQLiteOpenHelper creates
 * on first use by calling onCreate. Code such as HttpAsyncTask.storeSummaryRanges opens it through
 * openDb and runs its DAOs on it.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.cyrobex.tdlink.o2.schema.MedicalRecordTable;
import com.cyrobex.tdlink.o2.schema.MeterProfileTable;
import com.cyrobex.tdlink.o2.schema.SettingTable;
import com.cyrobex.tdlink.o2.schema.SummaryRangeTable;

/**
 * The app database. One helper per process, bound to the application context; the database it
 * opens stays open for the life of the process.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "tdlink_o2.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade
     * changes nothing, so new tables or columns also need code there.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Ends with a comma and a space, so each CREATE statement can put it first and append its own
     * columns.
     */
    private static final String ID_COLUMN = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Only written inside the synchronized getDbHelper, so two threads never create two helpers.
     */
    private static DbHelper sDbHelper;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbHelper getDbHelper(Context context) {
        if (sDbHelper == null) {
            // The application context is stored so the helper never holds on to an activity.
            sDbHelper = new DbHelper(context.getApplicationContext());
        }
        return sDbHelper;
    }

    /**
     * SQLiteOpenHelper caches the writable database, so repeated calls return the same open
     * instance instead of reopening the file.
     */
    public SQLiteDatabase openDb() {
        return getWritableDatabase();
    }

    /**
     * Runs only when the database file does not exist yet. A change to these statements reaches
     * existing installs only through onUpgrade and a higher DATABASE_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // m_datetime is epoch milliseconds. The DAOs bind date bounds as text, so the column needs
        // INTEGER affinity for those comparisons to be numeric.
        db.execSQL("CREATE TABLE " + MedicalRecordTable.TABLE_NAME + " ("
                + ID_COLUMN
                + MedicalRecordTable.M_TYPE + " INTEGER, "
                + MedicalRecordTable.GID + " TEXT, "
                + MedicalRecordTable.PID + " TEXT, "
                + MedicalRecordTable.M_DATETIME + " INTEGER, "
                + MedicalRecordTable.REC_STATUS + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.REC_STATUS2 + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.VALUE_1 + " REAL, "
                + MedicalRecordTable.VALUE_2 + " REAL, "
                + MedicalRecordTable.VALUE_3 + " REAL, "
                + MedicalRecordTable.VALUE_4 + " REAL, "
                + MedicalRecordTable.VALUE_5 + " REAL, "
                + MedicalRecordTable.VALUE_6 + " REAL, "
                + MedicalRecordTable.VALUE_7 + " REAL, "
                + MedicalRecordTable.VALUE_8 + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.TYPE1 + " INTEGER NOT NULL DEFAULT 0, "
                + MedicalRecordTable.TYPE2 + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.CONTENT + " TEXT, "
                + MedicalRecordTable.DATA_SYS_ID + " TEXT, "
                + MedicalRecordTable.RAW_DATA + " TEXT, "
                + MedicalRecordTable.EXTENSION_ID + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.METER_PROFILE_ID + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.ISDEMO + " INTEGER DEFAULT 0, "
                + MedicalRecordTable.MEASURE_SLOT + " INTEGER DEFAULT 0)");

        // Both tables come from one helper, so a column added there appears in the demo table too.
        createMeterProfileTable(db, MeterProfileTable.TABLE_NAME);
        createMeterProfileTable(db, MeterProfileTable.DEMO_TABLE_NAME);

        db.execSQL("CREATE TABLE " + SettingTable.TABLE_NAME + " ("
                + ID_COLUMN
                + SettingTable.CONF_NAME + " TEXT, "
                + SettingTable.CONF_VALUE_TYPE + " INTEGER, "
                + SettingTable.CONF_INT_VALUE + " INTEGER, "
                + SettingTable.CONF_STR_VALUE + " TEXT, "
                + SettingTable.CONF_FT_VALUE + " REAL, "
                + SettingTable.CONF_BYTE_VALUE + " BLOB)");

        // Rows of this table are replaced as a whole by HttpAsyncTask.storeSummaryRanges.
        db.execSQL("CREATE TABLE " + SummaryRangeTable.TABLE_NAME + " ("
                + ID_COLUMN
                + SummaryRangeTable.RANGE_NAME + " TEXT, "
                + SummaryRangeTable.RANGE_COLOR + " TEXT, "
                + SummaryRangeTable.RANGE_VALUE + " TEXT, "
                + SummaryRangeTable.RANGE_MESSAGE + " TEXT, "
                + SummaryRangeTable.RANGE_EN_MESSAGE + " TEXT, "
                + SummaryRangeTable.RANGE_JP_MESSAGE + " TEXT)");
    }

    /**
     * tableName is concatenated into the SQL, so it must be one of the schema constants.
     */
    private void createMeterProfileTable(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE " + tableName + " ("
                + ID_COLUMN
                + MeterProfileTable.DEVICE_TYPE + " TEXT, "
                + MeterProfileTable.DEVICE_MAC + " TEXT, "
                + MeterProfileTable.DEVICE_ID + " TEXT, "
                + MeterProfileTable.LAST_IMPORT + " BLOB)");
    }

    /**
     * Version 1 is the first schema, so there is nothing to migrate yet.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
