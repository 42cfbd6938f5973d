/*
 * Handles the notification's "next message" action: it reads the target index from the intent
 * extra, or 0 if it is absent, and asks C2DMMessageManager to redisplay that message, which clamps
 * out-of-range indexes.
 */
package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;

/**
 * Aktion "naechste Nachricht" der Push-Notification
 */
public class ShowNextNotificationBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context _context, final Intent _intent)
	{
		Logger.enter();
		C2DMMessageManager.getInstance().showNotification(_context,
		        _intent.getIntExtra(C2DMMessageManager.INTENT_EXTRA_NOTIFICATION_ID, 0));
	}
}
