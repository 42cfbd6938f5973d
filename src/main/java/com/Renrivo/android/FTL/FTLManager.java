/*
 * Plays the game sounds and reports game and sound state as OnFTLCallback events on the EventBus.
 * The three Play methods all go through playSound, which first stops any current sound, so
 * m_mediaPlayer holds at most one player at a time. The player's completion listener releases it
 * and clears the field. Initialize and StopGame only post status events, and StopGame also stops
 * the sound.
 */
package com.Renrivo.android.FTL;

import android.app.Activity;
import android.media.MediaPlayer;

import com.Renrivo.android.FTL.events.OnFTLCallback;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * FTL-Spiel: starten/stoppen und die Spiel-Sounds (Tor, Anpfiff, Jubel) abspielen; meldet alles als OnFTLCallback.
 */
public class FTLManager
{
	private static FTLManager INSTANCE = null;

	/**
	 * Guarded by the instance lock, which playSound, stopSound and the completion listener all
	 * take.
	 */
	private MediaPlayer m_mediaPlayer = null;

	private FTLManager()
	{
	}

	public static synchronized FTLManager getINSTANCE()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new FTLManager();
		}
		return INSTANCE;
	}

	public void Initialize(final Activity _activity)
	{
		Logger.enter();
		EventBus.getInstance().post(new OnFTLCallback(null, OnFTLCallback.Status.STARTED, "Game started"));
	}

	public void StopGame()
	{
		Logger.enter();
		stopSound();
		EventBus.getInstance().post(new OnFTLCallback(null, OnFTLCallback.Status.STOPPED, "Game stopped"));
	}

	public void PlayGoalSound(final Activity _activity)
	{
		playSound(_activity, R.raw.goal, OnFTLCallback.Event.GOAL, "Goal");
	}

	public void PlayKickoffSound(final Activity _activity)
	{
		playSound(_activity, R.raw.schiedsrichterpfiff, OnFTLCallback.Event.KICKOFF, "Kickoff");
	}

	public void PlayCheeringSound(final Activity _activity)
	{
		playSound(_activity, R.raw.tor_jubel, OnFTLCallback.Event.CHEERING, "Cheering");
	}

	private synchronized void playSound(final Activity _activity, final int _iRawId, final OnFTLCallback.Event _event, final String _strText)
	{
		Logger.enter();
		stopSound();
		final MediaPlayer mediaPlayer = MediaPlayer.create(_activity, _iRawId);
		// MediaPlayer.create returns null when the resource cannot be played; an ERROR event that
		// carries the sound's event is posted instead.
		if (mediaPlayer == null)
		{
			EventBus.getInstance().post(new OnFTLCallback(_event, OnFTLCallback.Status.ERROR, "Sound not available"));
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(final MediaPlayer _mp)
			{
				synchronized (FTLManager.this)
				{
					_mp.release();
					// The field is only cleared if no other player has replaced this one in the
					// meantime.
					if (m_mediaPlayer == _mp)
					{
						m_mediaPlayer = null;
					}
				}
			}
		});
		m_mediaPlayer = mediaPlayer;
		mediaPlayer.start();
		EventBus.getInstance().post(new OnFTLCallback(_event, null, _strText));
	}

	private synchronized void stopSound()
	{
		if (m_mediaPlayer != null)
		{
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}
}
