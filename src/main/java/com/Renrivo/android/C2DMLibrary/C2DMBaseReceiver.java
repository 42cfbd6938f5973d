/*
 * Turns C2DM broadcasts into work on the app's service. runIntentInService takes a partial wake
 * lock, points the intent at the class named in RECEIVER_SERVICE_CLASS and starts that service.
 * onHandleIntent then sends REGISTRATION intents to handleRegistration and RECEIVE intents to
 * onMessage, and releases the lock. Registration results first update the preferences through
 * C2DMessaging and then reach the abstract callbacks a subclass implements. The wake lock is one
 * static object shared by all instances and guarded by the class lock.
 */
package com.Renrivo.android.C2DMLibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.Renrivo.android.helpers.Logger;

/**
 * Basis-Service fuer C2DM: bekommt die Intents REGISTRATION und RECEIVE vom C2DMBroadcastReceiver
 * und verteilt sie an onRegistrered, onUnregistered, handlePayload bzw. onError.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	/**
	 * These actions are compared in onHandleIntent; an intent with any other action is ignored
	 * there, but its wake lock is still released.
	 */
	public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	/** Klasse des App-Service (Ableitung dieser Klasse), an den der C2DMBroadcastReceiver weitergibt */
	public static final String RECEIVER_SERVICE_CLASS = "com.Renrivo.android.c2dm.C2DMReceiver";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	/** Extra mit dem JSON der Push-Nachricht */
	public static final String EXTRA_PAYLOAD = "payload";

	/**
	 * These error ids are handled in onError: each of the first three chooses a message to show,
	 * and the last two turn push off.
	 */
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

	public enum eC2DMRegStati
	{
		FIRST_START, C2DM_REG_TRY_AGAIN, DONE, NO_PUSH
	}

	private static final String WAKELOCK_KEY = "C2DM_LIB";
	private static PowerManager.WakeLock m_wakeLock;

	public C2DMBaseReceiver(final String _strSenderId)
	{
		super(_strSenderId);
	}

	protected abstract void handlePayload(Context _context, String _strPayLoad);

	public abstract boolean onRegistrered(Context _context, String _strRegistrationId);

	public abstract void onUnregistered(Context _context);

	public abstract void setC2DMStatusInPrefs(Context _context, eC2DMRegStati _eC2dmRegStatus);

	protected abstract void dontUsePush(Context _context);

	protected abstract void showPushErrorMessage(Context _context, String _strErrorMessage);

	protected abstract String getAccountMissingMessage();

	protected abstract String getAuthenticationFailedMessage();

	protected abstract String getTooManyRegistrationsMessage();

	/**
	 * Eine Nachricht ist angekommen: das Payload wird an handlePayload gegeben
	 */
	protected void onMessage(final Context _context, final Intent _intent)
	{
		Logger.enter();
		// A RECEIVE intent without a payload extra is dropped, so handlePayload never gets null.
		final String strPayLoad = _intent.getStringExtra(EXTRA_PAYLOAD);
		if (strPayLoad != null)
		{
			handlePayload(_context, strPayLoad);
		}
	}

	/**
	 * Fehler bei der Registrierung
	 */
	protected void onError(final Context _context, final String _strErrorId)
	{
		Logger.e("C2DM Error: " + _strErrorId);
		// Choosing the message and deciding about push are separate tests. ACCOUNT_MISSING shows
		// its message and then sets C2DM_REG_TRY_AGAIN, INVALID_SENDER shows nothing and calls
		// dontUsePush, and an unknown id is only logged before it also gets C2DM_REG_TRY_AGAIN.
		if (ERR_ACCOUNT_MISSING.equals(_strErrorId))
		{
			showPushErrorMessage(_context, getAccountMissingMessage());
		}
		else if (ERR_AUTHENTICATION_FAILED.equals(_strErrorId))
		{
			showPushErrorMessage(_context, getAuthenticationFailedMessage());
		}
		else if (ERR_TOO_MANY_REGISTRATIONS.equals(_strErrorId))
		{
			showPushErrorMessage(_context, getTooManyRegistrationsMessage());
		}

		if (ERR_INVALID_SENDER.equals(_strErrorId) || ERR_PHONE_REGISTRATION_ERROR.equals(_strErrorId))
		{
			// Geraet bzw. Sender kann kein Push
			dontUsePush(_context);
		}
		else
		{
			// beim naechsten Start erneut registrieren
			setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
		}
	}

	@Override
	protected final void onHandleIntent(final Intent _intent)
	{
		Logger.enter();
		// The finally block releases the lock taken in runIntentInService even if a handler
		// throws, so the device is not kept awake.
		try
		{
			final Context context = getApplicationContext();
			if (REGISTRATION_INTENT.equals(_intent.getAction()))
			{
				handleRegistration(context, _intent);
			}
			else if (RECEIVE_INTENT.equals(_intent.getAction()))
			{
				onMessage(context, _intent);
			}
		}
		finally
		{
			releaseWakeLock();
		}
	}

	private void handleRegistration(final Context _context, final Intent _intent)
	{
		final String strRegistrationId = _intent.getStringExtra(EXTRA_REGISTRATION_ID);
		final String strError = _intent.getStringExtra(EXTRA_ERROR);

		// An intent that carries both unregistered and error counts as an unregistration. In the
		// success branch the id is passed as read, which is null when the extra is absent.
		if (_intent.getStringExtra(EXTRA_UNREGISTERED) != null)
		{
			C2DMessaging.clearRegistration(_context);
			onUnregistered(_context);
		}
		else if (strError != null)
		{
			onError(_context, strError);
		}
		else
		{
			C2DMessaging.setRegistrationDone(_context);
			onRegistrered(_context, strRegistrationId);
		}
	}

	/**
	 * Vom BroadcastReceiver aufgerufen: haelt das Geraet wach und startet den Service der App mit dem Intent
	 */
	static void runIntentInService(final Context _context, final Intent _intent)
	{
		synchronized (C2DMBaseReceiver.class)
		{
			if (m_wakeLock == null)
			{
				final PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
			// The lock is acquired before startService so the device stays awake until
			// onHandleIntent has finished.
			m_wakeLock.acquire();
		}
		_intent.setClassName(_context, RECEIVER_SERVICE_CLASS);
		if (_context.startService(_intent) == null)
		{
			releaseWakeLock();
		}
	}

	private static void releaseWakeLock()
	{
		synchronized (C2DMBaseReceiver.class)
		{
			// The isHeld check skips release when nothing is held, because releasing a counted
			// wake lock that is not held throws.
			if (m_wakeLock != null && m_wakeLock.isHeld())
			{
				m_wakeLock.release();
			}
		}
	}
}
