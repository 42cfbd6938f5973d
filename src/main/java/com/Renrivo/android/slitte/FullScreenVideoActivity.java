/*
 * Plays the video at the URL extra full-screen with media controls. Its listeners hide the
 * progress bar and start playback once the video is prepared, close the screen at the end, and on
 * an error log the codes, show a toast and close. A missing URL closes the activity at once, and
 * pausing the activity pauses playback.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.Renrivo.android.helpers.Logger;

/**
 * Spielt das Video unter INTENT_EXTRA_URL im Vollbild ab; am Ende schliesst sich die Activity.
 */
public class FullScreenVideoActivity extends Activity {

	public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";

	/**
	 * Kept as a field so onPause can pause playback.
	 */
	private VideoView m_vvVideo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fullscreen_video);

		final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbFullScreenVideo);
		m_vvVideo = (VideoView) findViewById(R.id.vvFullScreenVideo);
		// The listeners are set before setVideoURI so they are in place when preparation starts.
		m_vvVideo.setMediaController(new MediaController(this));

		m_vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer _mp) {
				pbLoading.setVisibility(View.GONE);
				m_vvVideo.start();
			}
		});
		m_vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer _mp) {
				finish();
			}
		});
		m_vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer _mp, int _iWhat, int _iExtra) {
				Logger.e("Video-Fehler " + _iWhat + "/" + _iExtra);
				Toast.makeText(FullScreenVideoActivity.this, getString(R.string.no_app_found_to_handle_this), Toast.LENGTH_LONG).show();
				finish();
				// Returning true marks the error as handled, so the completion listener is not
				// called as well.
				return true;
			}
		});

		// Without a URL nothing is prepared and the listeners never fire, so the activity closes
		// itself here.
		String strUrl = getIntent().getStringExtra(INTENT_EXTRA_URL);
		if (strUrl != null) {
			m_vvVideo.setVideoURI(Uri.parse(strUrl));
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();
		// Stops playback while the activity is not in front; nothing in this class restarts it.
		m_vvVideo.pause();
	}
}
