/*
 * Returns a per-device id: ANDROID_ID when it is set, non-empty and not the known shared value,
 * otherwise a random UUID that is created on the first call and kept in the default shared
 * preferences for every later call.
 */
package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Eindeutige Kennung des Geraets: die ANDROID_ID, sonst eine einmal erzeugte und gespeicherte UUID.
 */
public class DeviceIdentifier
{
    private static final String PREF_DEVICE_ID = "PREFERENCES_DEVICE_IDENTIFIER";

    /** ANDROID_ID, die auf vielen Android-2.2-Geraeten identisch ist */
    private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

    /**
     * Synchronized so that two threads falling back at the same time cannot each create and store
     * a different UUID.
     */
    public static synchronized String getDeviceIdentifier(Context _context)
    {
        String strAndroidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (strAndroidID != null && strAndroidID.length() > 0 && !BUGGY_ANDROID_ID.equals(strAndroidID))
            return strAndroidID;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        String strID = prefs.getString(PREF_DEVICE_ID, null);
        if (strID == null)
        {
            strID = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, strID).commit();
        }
        return strID;
    }
}
