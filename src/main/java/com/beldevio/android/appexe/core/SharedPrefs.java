/*
 * Static helpers that read and write single values in a named private SharedPreferences file,
 * where way is the file name and each write is committed at once.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * helper class for SharedPreferences
 */
public final class SharedPrefs {
    /**
     * Returns defVal when the key is absent.
     */
    public static boolean getBoolean(Context c, String way, String key, boolean defVal) {
        SharedPreferences sp = c.getSharedPreferences(way, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defVal);
    }
    public static String getString(Context c, String way, String key, String defVal) {
        SharedPreferences sp = c.getSharedPreferences(way, Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    /**
     * Chooses the typed put by the exact runtime class of v; any other type, such as Double,
     * writes nothing and returns false, and a Long is stored through putFloat, so it reads back as
     * a float.
     */
    public static boolean putValue( Context c, String way, String key, Object v ) {
        SharedPreferences.Editor e;
        if ((String.class).equals(v.getClass()))
            e = c.getSharedPreferences(way, Context.MODE_PRIVATE).edit().putString(key, (String)v);
        else if ((Boolean.class).equals(v.getClass()))
            e = c.getSharedPreferences(way, Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean)v);
        else if ((Integer.class).equals(v.getClass()))
            e = c.getSharedPreferences(way, Context.MODE_PRIVATE).edit().putInt(key, (Integer)v);
        else if ((Float.class).equals(v.getClass()))
            e = c.getSharedPreferences(way, Context.MODE_PRIVATE).edit().putFloat(key, (Float)v);
        else if ((Long.class).equals(v.getClass()))
            e = c.getSharedPreferences(way, Context.MODE_PRIVATE).edit().putFloat(key, (Long)v);
        else
            return false;

        // commit writes synchronously and returns whether the change reached storage.
        return e.commit();
    }

}
