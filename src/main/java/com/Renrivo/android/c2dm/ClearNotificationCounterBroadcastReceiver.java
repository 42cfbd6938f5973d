package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;

/**
 * Die Push-Notification wurde geloescht: die gesammelten Nachrichten (und damit der Zaehler) werden zurueckgesetzt
 */
public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context _context, final Intent _intent)
	{
		Logger.enter();
		// Empties the shared list. Later prev and next actions then show nothing until new pushes
		// are added.
		C2DMMessageManager.getInstance().clearNotifications();
	}
}
