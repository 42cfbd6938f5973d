package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Update- und Crash-Prüfung über HockeyApp.
 */
public class HockeyAppManager
{
	/** HockeyApp App-ID dieses Builds (Platzhalter, je White-Label-Build zu setzen) */
	public static final String APP_ID = "00000000000000000000000000000000";

	/** HockeyApp-Server, läuft über die Server-Einstellung */
	private static final String HOCKEYAPP_URL = "https://sdk.hockeyapp.net/";

	public static void checkForCrashes(Activity _activity)
	{
		Logger.enter();
		// The URL passes through getServerURL, so the slitte.server property also redirects crash
		// reports.
		CrashManager.register(_activity, NetworkConnectorInterface.getServerURL(HOCKEYAPP_URL), APP_ID, null);
	}

	public static void checkForUpdates(Activity _activity)
	{
		Logger.enter();
		// This uses the same redirect as the crash check, so update checks go to the overridden
		// server.
		UpdateManager.register(_activity, NetworkConnectorInterface.getServerURL(HOCKEYAPP_URL), APP_ID, null, true);
	}
}
