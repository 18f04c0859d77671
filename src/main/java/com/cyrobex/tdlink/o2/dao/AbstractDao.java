/*
 * Wraps one SQLite table for subclasses. The constructor fixes the database and the default table,
 * and insert, update and delete all act on that table. The private helpers turn column-to-value
 * maps into ContentValues, and column-to-string maps into an AND-joined equality clause with bound
 * arguments. Subclasses write their own SELECT text with convertColumns and run it through
 * findByRawQuery.
 */
package com.cyrobex.tdlink.o2.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class AbstractDao
{
    protected final String mTableName;
    protected SQLiteDatabase mDb;

    public AbstractDao (final SQLiteDatabase database, final String tableName)
    {
        mDb = database;
        mTableName = tableName;
    }

    public void deleteAll ()
    {
        mDb.delete(mTableName, null, null);
    }

    /**
     * Clears whichever table is named here, not mTableName, and drops the row count that delete
     * returns.
     */
    public void deleteAll (final String tableName)
    {
        mDb.delete(tableName, null, null);
    }

    /**
     * Copies each entry with the put overload that matches its runtime type, and a null value
     * becomes an SQL NULL. A value of any other type, such as a Character, is skipped, so that
     * column is left out of the row.
     */
    private ContentValues convertFieldValueToContentValues (final Map<String, Object> filedMap)
    {
        final ContentValues contentValues = new ContentValues();
        for (final String key : filedMap.keySet())
        {
            final Object obj = filedMap.get(key);
            if (null == obj)
            {
                contentValues.putNull(key);
                continue;
            }
            if (obj instanceof Integer)
            {
                contentValues.put(key, (Integer) obj);
            }
            else if (obj instanceof Long)
            {
                contentValues.put(key, (Long) obj);
            }
            else if (obj instanceof String)
            {
                contentValues.put(key, (String) obj);
            }
            else if (obj instanceof Float)
            {
                contentValues.put(key, (Float) obj);
            }
            else if (obj instanceof byte[])
            {
                contentValues.put(key, (byte[]) obj);
            }
            else if (obj instanceof Short)
            {
                contentValues.put(key, (Short) obj);
            }
            else if (obj instanceof Byte)
            {
                contentValues.put(key, (Byte) obj);
            }
            else if (obj instanceof Boolean)
            {
                contentValues.put(key, (Boolean) obj);
            }
            else if (obj instanceof Double)
            {
                contentValues.put(key, (Double) obj);
            }
        }

        return contentValues;
    }

    /**
     * Fills selection and the argument array in the same loop, so the i-th ? pairs with the i-th
     * value. The leading 1 = 1 lets every condition start with AND, and an empty map leaves just 1
     * = 1, which matches all rows. For example, {conf_name="x"} gives " 1 = 1  AND conf_name = ? "
     * with ["x"].
     */
    private String[] convertToWhereClauseAndWhereArgs (final Map<String, String> whereMap, final StringBuilder selection)
    {
        String[] selectionArgs = new String[whereMap.size()];
        int i = 0;

        selection.append(" 1 = 1 ");

        for (final String key : whereMap.keySet())
        {
            final String value = whereMap.get(key);
            selection.append(" AND " + key + " = ? ");
            selectionArgs[i++] = value;
        }

        return selectionArgs;
    }

    /**
     * Joins the names with a comma and a space, with none after the last: [a, b, c] gives "a, b,
     * c", and an empty list gives an empty string.
     */
    protected String convertColumns (final List<String> columns)
    {
        String columnsStr = "";
        final int size = columns.size();
        int i = 0;

        for (final String value : columns)
        {
            columnsStr += value;
            if (i < (size - 1))
            {
                columnsStr += ", ";
            }
            i++;
        }

        return columnsStr;
    }

    protected int delete (final Map<String, String> whereMap)
    {
        final StringBuilder selection = new StringBuilder();
        final String[] selectionArgs = convertToWhereClauseAndWhereArgs(whereMap, selection);
        return mDb.delete(mTableName, selection.toString(), selectionArgs);
    }

    protected int delete (final String whereClause, final String[] whereArgs)
    {
        return mDb.delete(mTableName, whereClause.toString(), whereArgs);
    }

    /**
     * A null list passes null arguments, so the SQL must then hold no ? placeholders. The caller
     * must close the returned cursor.
     */
    protected Cursor findByRawQuery (final String sql, final List<String> selectionArgs)
    {
        return mDb.rawQuery(sql, selectionArgs == null ? null
                : selectionArgs.toArray(new String[0]));
    }

    protected long insert (final Map<String, Object> filedMap)
    {
        ContentValues initialValues = convertFieldValueToContentValues(filedMap);
        // insertOrThrow raises SQLException instead of returning -1, so a failing row stops the
        // caller's loop and, inside a transaction, skips setTransactionSuccessful.
        return mDb.insertOrThrow(mTableName, null, initialValues);
    }

    protected int update (final Map<String, Object> filedMap,
            final Map<String, String> whereMap)
    {
        final ContentValues contentValues = convertFieldValueToContentValues(filedMap);
        final StringBuilder whereClause = new StringBuilder();
        final String[] whereArgs = convertToWhereClauseAndWhereArgs(whereMap, whereClause);
        return mDb.update(mTableName, contentValues, whereClause.toString(), whereArgs);
    }
}
