/*
 * Streams audio from a URL given in the start intent and reports the playing and stopped states on
 * the event bus. A start intent releases any current player and prepares a new one asynchronously;
 * onPrepared then starts playback and posts true. Any other intent, an empty URL, a setup
 * exception, a playback error or the end of the stream posts false and stops the service. At most
 * one player is held at a time, in m_mediaPlayer.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.io.IOException;

/**
 * Spielt den Radio-Stream (INTENT_EXTRA_STREAM_URL) ab: Aktionen START_STREAM und STOP_STREAM.
 * Jeder Wechsel wird als OnAudioStreamStatusChangedEvent gemeldet.
 */
public class AudioStreamService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	public static final String ACTION_START_STREAM = "com.Renrivo.android.slitte.START_STREAM";
	public static final String ACTION_STOP_STREAM = "com.Renrivo.android.slitte.STOP_STREAM";
	public static final String INTENT_EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL";

	private MediaPlayer m_mediaPlayer = null;

	@Override
	public IBinder onBind(Intent _intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		Logger.enter();
		// A null intent, or any action other than start, counts as a stop request.
		if (_intent != null && ACTION_START_STREAM.equals(_intent.getAction())) {
			startStream(_intent.getStringExtra(INTENT_EXTRA_STREAM_URL));
		} else {
			stopStream();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void startStream(String _strUrl) {
		// Releasing first means a second start replaces the running stream instead of playing two
		// at once; no stopped event is posted for the replaced stream.
		releasePlayer();
		if (TextUtils.isEmpty(_strUrl)) {
			stopStream();
			stopSelf();
			return;
		}
		Logger.i("Start stream: " + _strUrl);
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU running during playback while the screen is off, which requires the
		// WAKE_LOCK permission.
		m_mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		m_mediaPlayer.setOnPreparedListener(this);
		m_mediaPlayer.setOnErrorListener(this);
		m_mediaPlayer.setOnCompletionListener(this);
		try {
			m_mediaPlayer.setDataSource(_strUrl);
			// Preparation runs in the background so a slow network does not block the main thread,
			// and playback begins in onPrepared.
			m_mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Logger.e("Stream failed: " + e.getMessage());
			stopStream();
			stopSelf();
		}
	}

	private void stopStream() {
		releasePlayer();
		EventBus.getInstance().post(new OnAudioStreamStatusChangedEvent(false));
	}

	private void releasePlayer() {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer _mp) {
		Logger.enter();
		_mp.start();
		// Playing is reported only after preparation, so listeners see true once sound can
		// actually start.
		EventBus.getInstance().post(new OnAudioStreamStatusChangedEvent(true));
	}

	@Override
	public boolean onError(MediaPlayer _mp, int _what, int _extra) {
		Logger.e("Stream error: " + _what + "/" + _extra);
		stopStream();
		stopSelf();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer _mp) {
		stopStream();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (m_mediaPlayer != null) {
			// The stopped event is posted only when a player is still held, that is, when the
			// service is destroyed while streaming or preparing. After stopStream the field is
			// already null, so no second event is sent.
			stopStream();
		}
		super.onDestroy();
	}
}
