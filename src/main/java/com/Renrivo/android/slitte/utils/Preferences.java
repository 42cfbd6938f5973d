/*
 * Reads and writes typed values in the app's default shared preferences and converts stored values
 * between types on read. Each getter looks the key up in the full map from getAll, so a value
 * saved under another type is converted instead of raising ClassCastException. The numeric getters
 * share getNumber, and every setter writes synchronously with commit.
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typisierter Zugriff auf die Default-SharedPreferences der App.
 * Wurde ein Wert unter einem anderen Typ gespeichert, wird er in den angefragten Typ umgewandelt.
 */
public class Preferences
{
    private static SharedPreferences getPrefs(Context _context)
    {
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }

    public static boolean exists(Context _context, String _strKey)
    {
        return getPrefs(_context).contains(_strKey);
    }

    public static String getPreference(Context _context, String _strKey, String _strDefault)
    {
        Object value = getPrefs(_context).getAll().get(_strKey);
        // Any stored type becomes text, e.g. int 5 gives "5" and true gives "true".
        return value == null ? _strDefault : String.valueOf(value);
    }

    public static boolean getPreference(Context _context, String _strKey, boolean _bDefault)
    {
        Object value = getPrefs(_context).getAll().get(_strKey);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String)
            return Boolean.parseBoolean((String) value) || "1".equals(value);
        // Reached when the key is missing or holds another type, such as a string set.
        return _bDefault;
    }

    public static int getPreference(Context _context, String _strKey, int _iDefault)
    {
        // Conversion truncates or wraps as Java's Number conversions do, e.g. a stored "3.9" gives
        // 3.
        Number value = getNumber(_context, _strKey);
        return value == null ? _iDefault : value.intValue();
    }

    public static long getPreference(Context _context, String _strKey, long _lDefault)
    {
        Number value = getNumber(_context, _strKey);
        return value == null ? _lDefault : value.longValue();
    }

    public static float getPreference(Context _context, String _strKey, float _fDefault)
    {
        Number value = getNumber(_context, _strKey);
        return value == null ? _fDefault : value.floatValue();
    }

    private static Number getNumber(Context _context, String _strKey)
    {
        Object value = getPrefs(_context).getAll().get(_strKey);
        if (value instanceof Number)
            return (Number) value;
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof String)
        {
            try
            {
                // Strings are trimmed and parsed as double, so " 42 " gives 42.0. Unparseable text
                // yields null, which makes the caller fall back to its default.
                return Double.valueOf(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    public static void setPreference(Context _context, String _strKey, String _strValue)
    {
        // commit writes to disk synchronously and blocks the calling thread, and its success
        // result is ignored.
        getPrefs(_context).edit().putString(_strKey, _strValue).commit();
    }

    public static void setPreference(Context _context, String _strKey, boolean _bValue)
    {
        getPrefs(_context).edit().putBoolean(_strKey, _bValue).commit();
    }

    public static void setPreference(Context _context, String _strKey, int _iValue)
    {
        getPrefs(_context).edit().putInt(_strKey, _iValue).commit();
    }

    public static void setPreference(Context _context, String _strKey, long _lValue)
    {
        getPrefs(_context).edit().putLong(_strKey, _lValue).commit();
    }

    public static void setPreference(Context _context, String _strKey, float _fValue)
    {
        getPrefs(_context).edit().putFloat(_strKey, _fValue).commit();
    }

    public static void removePreference(Context _context, String _strKey)
    {
        // Removing a missing key changes nothing, and later reads of the key return the caller's
        // defaults.
        getPrefs(_context).edit().remove(_strKey).commit();
    }
}
