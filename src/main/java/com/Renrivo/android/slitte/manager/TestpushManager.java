package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Testpush: verlangt die Location einen Testpush (Settings.SendTestpush), meldet sich die App
 * erneut für Push an, bis für die aktuelle Version ein Testpush angekommen ist.
 */
public enum TestpushManager
{
	INSTANCE;

	private static final String PREF_TESTPUSH_LAST_VERSION = "PREF_TESTPUSH_LAST_VERSION";

	public static TestpushManager getInstance()
	{
		return INSTANCE;
	}

	public void handleTestpush()
	{
		Logger.enter();

		int iVersion = StaticMethods.getVersionCode(SlitteApp.getAppContext());
		// With the default 0, the first call always registers again. This repeats on every call
		// until onTestpushReceived stores the current version code.
		if (Preferences.getPreference(SlitteApp.getAppContext(), PREF_TESTPUSH_LAST_VERSION, 0) != iVersion)
		{
			// Push-Registrierung erneut senden, der Server schickt daraufhin den Testpush
			SlitteApp.getAppContext().startService(
					SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
		}
	}

	public void onTestpushReceived()
	{
		Logger.enter();

		// After this, handleTestpush does nothing until the version code changes.
		Preferences.setPreference(SlitteApp.getAppContext(), PREF_TESTPUSH_LAST_VERSION,
				StaticMethods.getVersionCode(SlitteApp.getAppContext()));
	}
}
