/*
 * Keeps received push messages in one process-wide list so the notification can page through them.
 * Messages are appended with addPushMessages, read back as a copy, and cleared by
 * clearNotifications when the notification is dismissed. showNotification picks one message by a
 * clamped index, splits its type string into kind and parameter, and hands it to C2DMReceiver to
 * redisplay. Every access to the list is synchronized on the singleton.
 */
package com.Renrivo.android.c2dm;

import android.content.Context;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;

import java.util.ArrayList;

/**
 * Haelt die empfangenen Push-Nachrichten, die in der Notification mit "vor" und "zurueck" durchgeblaettert werden.
 */
public class C2DMMessageManager
{
	/**
	 * Intent extra key that the previous and next receivers read the message index from, with 0
	 * when the extra is missing.
	 */
	public static final String INTENT_EXTRA_NOTIFICATION_ID = "intent_extra_notification_id";

	private static C2DMMessageManager m_Instance = null;

	private final ArrayList<JsonPushBaseModel> m_alPushMessages = new ArrayList<JsonPushBaseModel>();

	public static synchronized C2DMMessageManager getInstance()
	{
		if (m_Instance == null)
		{
			m_Instance = new C2DMMessageManager();
		}
		return m_Instance;
	}

	public synchronized void addPushMessages(final JsonPushBaseModel _pushMessage)
	{
		m_alPushMessages.add(_pushMessage);
	}

	public synchronized ArrayList<JsonPushBaseModel> getAllNotifications()
	{
		// Returns a copy so callers can iterate over it while new pushes are being added.
		return new ArrayList<JsonPushBaseModel>(m_alPushMessages);
	}

	public synchronized void clearNotifications()
	{
		m_alPushMessages.clear();
	}

	/**
	 * Zeigt die Nachricht mit dem Index (begrenzt auf die vorhandenen) erneut in der Notification, ohne Ton und Vibration
	 */
	public void showNotification(final Context _context, final int _iIndex)
	{
		Logger.enter();
		final JsonPushBaseModel pushMessage;
		// Only the lookup holds the lock, so the parsing and the receiver call below do not block
		// addPushMessages.
		synchronized (this)
		{
			if (m_alPushMessages.isEmpty())
			{
				return;
			}
			// Clamps the index to the list: with 3 messages, -1 becomes 0 and 7 becomes 2.
			pushMessage = m_alPushMessages.get(Math.max(0, Math.min(_iIndex, m_alPushMessages.size() - 1)));
		}

		String strType = pushMessage.getT();
		String strTappName = null;
		long lId = -1;
		// The type has the form "kind;parameter": for "ShowTapp;X" the parameter is a tapp name,
		// for another kind such as "1;42" it is parsed as id 42, and without a parameter the id
		// stays -1 and the name null.
		final String[] straType = pushMessage.getT() != null ? pushMessage.getT().split(";") : null;
		if (straType != null && straType.length >= 1)
		{
			strType = straType[0];
			if (straType.length >= 2)
			{
				if (straType[0].equalsIgnoreCase("ShowTapp"))
				{
					strTappName = straType[1];
				}
				else
				{
					try
					{
						lId = Long.parseLong(straType[1]);
					}
					catch (NumberFormatException e)
					{
						// A non-numeric parameter leaves the id at -1, and the message is still
						// shown.
						e.printStackTrace();
					}
				}
			}
		}

		// A null type is passed on as an empty string.
		C2DMReceiver.getInstance().showNotification(_context, pushMessage, strType != null ? strType : "", lId, strTappName, false, null, false);
	}
}
