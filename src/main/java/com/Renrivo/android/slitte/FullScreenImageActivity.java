/*
 * Shows one image full-screen without a title bar. The bitmap is loaded through ImageLoader on a
 * background thread, then set on the UI thread with the progress bar hidden. A failed load logs
 * the URL and closes the activity, and tapping the image closes it too.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * Zeigt das Bild unter INTENT_EXTRA_URL im Vollbild; ein Tipp schliesst es.
 */
public class FullScreenImageActivity extends Activity {

	public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fullscreen_image);

		final ImageView ivImage = (ImageView) findViewById(R.id.ivFullScreenImage);
		final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbFullScreenImage);
		final String strUrl = getIntent().getStringExtra(INTENT_EXTRA_URL);

		ivImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				finish();
			}
		});

		// loadImageAsBitmap runs on a TaskExecutor background thread so the download does not
		// block the UI.
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = ImageLoader.getInstance().loadImageAsBitmap(strUrl);
				// Views may only be touched on the UI thread, hence the hand-off.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pbLoading.setVisibility(View.GONE);
						// A null bitmap closes the screen instead of leaving it empty.
						if (bitmap != null) {
							ivImage.setImageBitmap(bitmap);
						} else {
							Logger.e("Bild konnte nicht geladen werden: " + strUrl);
							finish();
						}
					}
				});
			}
		});
	}
}
