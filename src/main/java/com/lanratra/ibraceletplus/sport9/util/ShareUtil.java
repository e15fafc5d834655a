/*
 * Keeps one static SharedPreferences file, named after the app package, and reads and writes
 * single values in it according to their runtime type. init must run first, since until then the
 * field is null and both setValue and getValue throw NullPointerException.
 */
package com.lanratra.ibraceletplus.sport9.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtil {
    private static SharedPreferences sharedPreferences;
    public static void init(Context context){
        sharedPreferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setValue(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The value's runtime type picks the editor method. Other types are stored as their
        // toString text, e.g. a Double 1.5 becomes the string 1.5. A null value throws
        // NullPointerException.
        if (value instanceof String) {
            editor.putString(key, (String)value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int)value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean)value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float)value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long)value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory copy at once and writes to disk in the background.
        editor.apply();
    }

    public static Object getValue(String key, Object defaultValue) {
        // The default's type picks the getter, so it must match the type the key was stored with.
        // A default of another type, or a null default, returns null without reading.
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String)defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (int)defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (boolean)defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (float)defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (long)defaultValue);
        } else {
            return null;
        }
    }
}
