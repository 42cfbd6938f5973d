/*
 * Plays a bundled raw sound once when started and stops itself when playback ends or cannot begin.
 * onStartCommand creates and starts the player, onCompletion ends the service, and onDestroy
 * releases the player. A repeated start while a player already exists plays nothing new.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Spielt beim App-Start den Start-Sound (raw "appstart", falls die App einen hat und er in den Einstellungen an ist).
 */
public class AppStartAudioService extends Service implements MediaPlayer.OnCompletionListener {

	private MediaPlayer m_mediaPlayer = null;

	@Override
	public IBinder onBind(Intent _intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		Logger.enter();
		// The sound setting counts as on when it was never stored, and an existing player is not
		// replaced.
		if (m_mediaPlayer == null && Preferences.getPreference(getApplicationContext(), "PREF_APP_START_SOUND_ENABLED", true)) {
			// getIdentifier returns 0 when the package has no raw resource with that name, so apps
			// without the sound skip playback.
			int iRawId = getResources().getIdentifier("appstart", "raw", getPackageName());
			if (iRawId != 0) {
				m_mediaPlayer = MediaPlayer.create(this, iRawId);
				if (m_mediaPlayer != null) {
					m_mediaPlayer.setOnCompletionListener(this);
					m_mediaPlayer.start();
				}
			}
		}
		// Covers each path where no player was created (sound disabled, no resource, create
		// failed), so the service does not keep running.
		if (m_mediaPlayer == null) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer _mp) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
		super.onDestroy();
	}
}
