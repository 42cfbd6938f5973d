/*
 * Keeps the C2DM registration state in shared preferences. registerDeviceForC2DM stores the sender
 * id and sets the pending flag before it sends the REGISTER request to the Google services
 * framework package. C2DMBaseReceiver later calls setRegistrationDone or clearRegistration when
 * the answer comes. Those two always write the default shared preferences, so they act on the same
 * values only when the caller passed those preferences to registerDeviceForC2DM.
 */
package com.Renrivo.android.C2DMLibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Renrivo.android.helpers.Logger;

/**
 * Registriert das Geraet bei C2DM; der Stand der Registrierung liegt in den Preferences.
 */
public class C2DMessaging
{
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	public static final String PREF_C2DM_SENDER_ID = "C2DMSenderID";
	public static final String PREF_C2DM_REGISTRATION_PENDING = "C2DMRegistrationPending";

	public static void registerDeviceForC2DM(final Context _context, final String _strSenderId, final SharedPreferences _prefs)
	{
		Logger.enter();
		// The state is committed before the request goes out, so it is already stored when the
		// answer arrives.
		_prefs.edit().putString(PREF_C2DM_SENDER_ID, _strSenderId).putBoolean(PREF_C2DM_REGISTRATION_PENDING, true).commit();

		final Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
		        PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, _strSenderId);

		// A null result means no service took the request; it is only logged, and the pending flag
		// stays true.
		if (_context.startService(registrationIntent) == null)
		{
			Logger.e("C2DM service not available");
		}
	}

	static void setRegistrationDone(final Context _context)
	{
		PreferenceManager.getDefaultSharedPreferences(_context).edit().putBoolean(PREF_C2DM_REGISTRATION_PENDING, false).commit();
	}

	static void clearRegistration(final Context _context)
	{
		PreferenceManager.getDefaultSharedPreferences(_context).edit().remove(PREF_C2DM_SENDER_ID)
		        .putBoolean(PREF_C2DM_REGISTRATION_PENDING, false).commit();
	}
}
