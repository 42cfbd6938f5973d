package com.Renrivo.android.C2DMLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;

/**
 * Nimmt die C2DM-Intents (REGISTRATION, RECEIVE) entgegen und gibt sie an den C2DMReceiver-Service der App weiter.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context _context, final Intent _intent)
	{
		Logger.enter();
		// Kept short: the work runs in the service, which holds a wake lock until it finishes.
		C2DMBaseReceiver.runIntentInService(_context, _intent);
	}
}
