/*
 * Reads and writes typed app settings in one private preferences file, choosing the
 * SharedPreferences getter or setter from the runtime type of the default or of the value. Each
 * call opens the file again through getPreferences, so the methods share no state except the
 * stored file. The type a key is written with decides the default type every later read must use.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app settings live in one preferences file. The type of the default value picks the getter,
 * so a key must always be read with a default of the type it was written with.
 */
public class SharePreferencesUtils {

    private static SharedPreferences getPreferences(Context ctx) {
        // The name is the package name plus "_preferences", the same file name
        // PreferenceManager.getDefaultSharedPreferences uses.
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value boxed as the default's type (Integer, Long, Boolean, Float or
     * String), or the default itself when the key is absent.
     */
    public static Object getValueFromSharedPreferences(Context ctx, String key, Object defaultValue) {
        SharedPreferences sp = getPreferences(ctx);
        // SharedPreferences throws ClassCastException when the stored type differs, so a key
        // written as Integer 7 and read with default 7L fails instead of converting.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        }
        // Other defaults, null included, return the raw stored object. An absent key then gives
        // the default, which is null for a null default.
        Object value = sp.getAll().get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Stores the value with the setter of its runtime type. A null value removes the key.
     */
    public static void setValueToSharedPreferences(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after this call already sees the value.
        editor.apply();
    }

    public static boolean checkSharedPreferencesKey(Context ctx, String key) {
        return getPreferences(ctx).contains(key);
    }

    /**
     * Reads an int setting, 0 when absent.
     */
    public static int getSharedPreferencesInt(Context ctx, String key) {
        // Like the typed reads above, this throws ClassCastException if the key holds a non-int
        // value.
        return getPreferences(ctx).getInt(key, 0);
    }
}
