/*
 * Reads and writes rows of the summary_range table. Each row holds a name, a colour, a value and
 * three message texts, and all of them are read back as strings into SummaryRangEvent objects.
 * Queries are raw SELECTs over a fixed column list, and inserts go through the inherited insert
 * inside one transaction.
 */
package com.cyrobex.tdlink.o2.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.o2.model.SummaryRangEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SummaryRangeDao extends AbstractDao
{

    public SummaryRangeDao (SQLiteDatabase database)
    {
        super(database, "summary_range");
    }

    /**
     * Returns one SummaryRangEvent per row, or an empty list when the table has none. Every column
     * is read with getString and looked up by name.
     */
    public List<SummaryRangEvent> findAllData ()
    {
        List<String> listColumn = new ArrayList<String>();
        listColumn.add("range_name");
        listColumn.add("range_color");
        listColumn.add("range_value");
        listColumn.add("range_message");

        listColumn.add("range_en_message");
        listColumn.add("range_jp_message");

        String sql = " SELECT " + convertColumns(listColumn);
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        sb.append(" FROM summary_range WHERE 1 = 1 ");
        Cursor cursor = findByRawQuery(sb.toString(), null);

        List<SummaryRangEvent> list = new ArrayList<SummaryRangEvent>();

        while (cursor.moveToNext())
        {
            SummaryRangEvent summaryRangEvent = new SummaryRangEvent();

            summaryRangEvent.setmRangeName(cursor.getString(cursor.getColumnIndexOrThrow("range_name")));
            summaryRangEvent.setmRangeColor(cursor.getString(cursor.getColumnIndexOrThrow("range_color")));
            summaryRangEvent.setmRangeValue(cursor.getString(cursor.getColumnIndexOrThrow("range_value")));
            summaryRangEvent.setmRangeMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_message")));
            summaryRangEvent.setmRangeENMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_en_message")));
            summaryRangEvent.setmRangeJPMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_jp_message")));
            list.add(summaryRangEvent);
        }

        cursor.close();

        return list;
    }

    /**
     * Several rows may share a name, and all of them are returned in cursor order. The name is
     * compared exactly, and inserts trim stored names, so a lookup with spaces around the name
     * finds nothing. A null name is searched as the string "null".
     */
    public List<SummaryRangEvent> getRangeForName (final String name)
    {
        List<String> listColumn = new ArrayList<String>();
        listColumn.add("range_name");
        listColumn.add("range_color");
        listColumn.add("range_value");
        listColumn.add("range_message");
        listColumn.add("range_en_message");
        listColumn.add("range_jp_message");

        String sql = " SELECT " + convertColumns(listColumn);
        sql += " FROM summary_range";
        sql += " WHERE range_name = ? ";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(name));
        Cursor cursor = findByRawQuery(sql, args);

        List<SummaryRangEvent> list = new ArrayList<SummaryRangEvent>();
        while (cursor.moveToNext())
        {
            SummaryRangEvent summaryRangEvent = new SummaryRangEvent();
            summaryRangEvent.setmRangeName(cursor.getString(cursor.getColumnIndexOrThrow("range_name")));
            summaryRangEvent.setmRangeColor(cursor.getString(cursor.getColumnIndexOrThrow("range_color")));
            summaryRangEvent.setmRangeValue(cursor.getString(cursor.getColumnIndexOrThrow("range_value")));
            summaryRangEvent.setmRangeMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_message")));
            summaryRangEvent.setmRangeENMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_en_message")));
            summaryRangEvent.setmRangeJPMessage(cursor.getString(cursor.getColumnIndexOrThrow("range_jp_message")));
            list.add(summaryRangEvent);
        }

        cursor.close();

        return list;
    }

    /**
     * All items are inserted in one transaction, so one failing insert leaves none of them stored.
     */
    public void insertSummaryRangItem (final List<SummaryRangEvent> mItems)
    {
        try
        {
            mDb.beginTransaction();

            for (SummaryRangEvent item : mItems)
            {
                final Map<String, Object> map = new HashMap<String, Object>();

                // Only the name is trimmed, and it must not be null. A null name throws
                // NullPointerException, which skips setTransactionSuccessful, so none of the list
                // is stored.
                map.put("range_name", item.getmRangeName().trim());
                map.put("range_color", item.getmRangeColor());
                map.put("range_value", item.getmRangeValue());

                map.put("range_message", item.getmRangeMessage());
                map.put("range_en_message", item.getmRangeENMessage());

                map.put("range_jp_message", item.getmRangeJPMessage());

                insert(map);
            }

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Removes every row of summary_range through the inherited no-argument deleteAll.
     */
    public void deleteAllRecord ()
    {
        deleteAll();
    }
}
