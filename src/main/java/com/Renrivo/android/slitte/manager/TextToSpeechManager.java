/*
 * Singleton wrapping a TextToSpeech engine that speaks messages in German. Messages that arrive
 * before onInit has run are queued. They are spoken only if initialization succeeds and the German
 * language is accepted; otherwise they are discarded. All public methods are synchronized on the
 * instance, so the engine callback and callers see the queue and flags consistently.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.Renrivo.android.helpers.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Liest Push-Nachrichten auf Deutsch vor.
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener
{
	private static TextToSpeechManager INSTANCE = null;

	private TextToSpeech m_tts = null;

	private boolean m_bReady = false;

	private boolean m_bInitDone = false;

	/** Nachrichten, die vor dem Ende der Initialisierung eintreffen */
	private final ArrayList<String> m_alPending = new ArrayList<String>();

	private TextToSpeechManager(Context _context)
	{
		// The application context is used so the engine is not tied to the lifetime of the context
		// that was passed in.
		m_tts = new TextToSpeech(_context.getApplicationContext(), this);
	}

	public static synchronized TextToSpeechManager getInstance(Context _context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new TextToSpeechManager(_context);
		}
		return INSTANCE;
	}

	@Override
	public synchronized void onInit(int _status)
	{
		Logger.enter();

		m_bInitDone = true;
		if (_status == TextToSpeech.SUCCESS)
		{
			int iResult = m_tts.setLanguage(Locale.GERMAN);
			// The engine counts as ready only if setting German returns neither missing-data nor
			// not-supported.
			m_bReady = iResult != TextToSpeech.LANG_MISSING_DATA && iResult != TextToSpeech.LANG_NOT_SUPPORTED;
			if (!m_bReady)
			{
				Logger.e("TextToSpeech: Deutsch nicht verfügbar");
			}
		}
		else
		{
			Logger.e("TextToSpeech: Initialisierung fehlgeschlagen");
		}

		if (m_bReady)
		{
			for (String strMessage : m_alPending)
			{
				speak(strMessage);
			}
		}
		// The queue is emptied whether or not anything was spoken.
		m_alPending.clear();
	}

	public synchronized void speakMessage(String _strMessage)
	{
		Logger.enter();

		if (_strMessage == null || _strMessage.trim().length() == 0)
		{
			return;
		}

		// Once initialization has finished without success, new messages are dropped instead of
		// queued.
		if (m_bReady)
		{
			speak(_strMessage);
		}
		else if (!m_bInitDone)
		{
			m_alPending.add(_strMessage);
		}
	}

	private void speak(String _strMessage)
	{
		// QUEUE_ADD plays messages one after another instead of interrupting the current one. The
		// utterance id is derived from the text's hash.
		m_tts.speak(_strMessage, TextToSpeech.QUEUE_ADD, null, String.valueOf(_strMessage.hashCode()));
	}
}
