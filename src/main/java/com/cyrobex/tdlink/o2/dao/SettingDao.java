/*
 * Stores named configuration entries in the setting table, keyed by conf_name. Each row has a
 * value-type code and four typed value columns. Reads build Setting objects from raw SELECTs over
 * a fixed column list. Writes go through the inherited insert and update, and each list is handled
 * inside one transaction so that it is stored whole or not at all. updateSetting changes only the
 * value column picked by the type code, while updateFAQSetting inserts names it does not find and
 * updates the rest.
 */
package com.cyrobex.tdlink.o2.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.o2.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends AbstractDao
{

    public SettingDao (SQLiteDatabase database)
    {
        super(database, "setting");
    }

    /**
     * Returns one Setting per row, or an empty list when the table has none. Each column is looked
     * up by name, so getColumnIndexOrThrow throws if that name is missing from the SELECT list.
     */
    public List<Setting> findAllSetting ()
    {
        List<String> listColumn = new ArrayList<String>();
        listColumn.add("conf_name");
        listColumn.add("conf_value_type");

        listColumn.add("conf_byte_value");
        listColumn.add("conf_ft_value");
        listColumn.add("conf_int_value");
        listColumn.add("conf_str_value");

        String sql = " SELECT " + convertColumns(listColumn);
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        sb.append(" FROM setting WHERE 1 = 1 ");
        // The query has no placeholders, so null arguments are passed.
        Cursor cursor = findByRawQuery(sb.toString(), null);

        List<Setting> settingList = new ArrayList<Setting>();

        while (cursor.moveToNext())
        {
            Setting setting = new Setting();

            setting.setConfName(cursor.getString(cursor
                    .getColumnIndexOrThrow("conf_name")));
            setting.setConfValueType(cursor.getInt(cursor
                    .getColumnIndexOrThrow("conf_value_type")));
            setting.setConfByteValue(cursor.getBlob(cursor
                    .getColumnIndexOrThrow("conf_byte_value")));
            setting.setConfIntValue(cursor.getInt(cursor
                    .getColumnIndexOrThrow("conf_int_value")));
            setting.setConfFtValue(cursor.getFloat(cursor
                    .getColumnIndexOrThrow("conf_ft_value")));
            setting.setConfStrValue(cursor.getString(cursor
                    .getColumnIndexOrThrow("conf_str_value")));
            settingList.add(setting);
        }

        cursor.close();

        return settingList;
    }

    /**
     * Returns null when no row has this name. If several rows match, each pass replaces setting,
     * and the last row read is returned. A null name becomes the string "null" through
     * String.valueOf, so it matches only a row stored under that literal name.
     */
    public Setting getSettingForName (final String name)
    {
        List<String> listColumn = new ArrayList<String>();
        listColumn.add("conf_name");
        listColumn.add("conf_value_type");

        listColumn.add("conf_byte_value");
        listColumn.add("conf_ft_value");
        listColumn.add("conf_int_value");
        listColumn.add("conf_str_value");

        String sql = " SELECT " + convertColumns(listColumn);
        sql += " FROM setting";
        sql += " WHERE conf_name = ? ";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(name));
        Cursor cursor = findByRawQuery(sql, args);

        Setting setting = null;
        while (cursor.moveToNext())
        {
            setting = new Setting();
            setting.setConfName(cursor.getString(cursor
                    .getColumnIndexOrThrow("conf_name")));
            setting.setConfValueType(cursor.getInt(cursor
                    .getColumnIndexOrThrow("conf_value_type")));
            setting.setConfByteValue(cursor.getBlob(cursor
                    .getColumnIndexOrThrow("conf_byte_value")));
            setting.setConfIntValue(cursor.getInt(cursor
                    .getColumnIndexOrThrow("conf_int_value")));
            setting.setConfFtValue(cursor.getFloat(cursor
                    .getColumnIndexOrThrow("conf_ft_value")));
            setting.setConfStrValue(cursor.getString(cursor
                    .getColumnIndexOrThrow("conf_str_value")));
        }

        cursor.close();

        return setting;
    }

    /**
     * Inserts each Setting as a full row. setTransactionSuccessful is reached only if every insert
     * succeeds, and endTransaction in finally then commits or rolls back, so a failing insert
     * leaves none of the list stored.
     */
    public void insertSettingRecords (final List<Setting> settingList)
    {
        try
        {
            mDb.beginTransaction();

            for (Setting setting : settingList)
            {
                final Map<String, Object> map = new HashMap<String, Object>();

                map.put("conf_byte_value", setting.getConfByteValue());
                map.put("conf_ft_value", setting.getConfFtValue());
                map.put("conf_int_value", setting.getConfIntValue());
                map.put("conf_name", setting.getConfName());
                map.put("conf_str_value", setting.getConfStrValue());
                map.put("conf_value_type", setting.getConfValueType());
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
     * Rows are matched by conf_name, and only the value column chosen by the type code is written,
     * so conf_value_type and the other value columns keep their stored values. A name with no row
     * changes nothing, because update then affects zero rows.
     */
    public void updateSetting (final List<Setting> settingList)
    {
        try
        {
            mDb.beginTransaction();

            for (Setting setting : settingList)
            {
                final Map<String, Object> updateMap = new HashMap<String, Object>();
                final Map<String, String> whereMap = new HashMap<String, String>();

                // value type: 0 int, 1 string, 2 float, 3 bytes
                switch (setting.getConfValueType())
                {
                    case 0:
                        updateMap.put("conf_int_value", setting.getConfIntValue());
                        break;
                    case 1:
                        updateMap.put("conf_str_value", setting.getConfStrValue());
                        break;
                    case 2:
                        updateMap.put("conf_ft_value", setting.getConfFtValue());
                        break;
                    case 3:
                        updateMap.put("conf_byte_value", setting.getConfByteValue());
                        break;
                    // An unknown type code leaves updateMap empty. SQLiteDatabase.update rejects
                    // empty values with an IllegalArgumentException, so the whole batch rolls
                    // back.
                    default:
                        break;
                }

                whereMap.put("conf_name", setting.getConfName());
                update(updateMap, whereMap);
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * For a name already stored, only the typed value column is updated, as in updateSetting; for
     * an unknown name, a full row is inserted. The lookup runs inside the open transaction, so a
     * name inserted earlier in the same list is found and updated.
     */
    public void updateFAQSetting (final List<Setting> settingList)
    {
        try
        {
            mDb.beginTransaction();

            for (final Setting setting : settingList)
            {
                final Setting existing = getSettingForName(setting.getConfName());
                final Map<String, Object> map = new HashMap<String, Object>();
                if (existing != null)
                {
                    final Map<String, String> whereMap = new HashMap<String, String>();

                    switch (setting.getConfValueType())
                    {
                        case 0:
                            map.put("conf_int_value", setting.getConfIntValue());
                            break;
                        case 1:
                            map.put("conf_str_value", setting.getConfStrValue());
                            break;
                        case 2:
                            map.put("conf_ft_value", setting.getConfFtValue());
                            break;
                        case 3:
                            map.put("conf_byte_value", setting.getConfByteValue());
                            break;
                        default:
                            break;
                    }

                    whereMap.put("conf_name", setting.getConfName());
                    update(map, whereMap);
                }
                else
                {
                    map.put("conf_byte_value", setting.getConfByteValue());
                    map.put("conf_ft_value", setting.getConfFtValue());
                    map.put("conf_int_value", setting.getConfIntValue());
                    map.put("conf_name", setting.getConfName());
                    map.put("conf_str_value", setting.getConfStrValue());
                    map.put("conf_value_type", setting.getConfValueType());
                    insert(map);
                }
            }

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }
}
