package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.service.AppStartAudioService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * Startbildschirm (Launcher). Beim ersten Start werden zuerst die Tapps vom Server geholt,
 * der Fortschritt kommt per OnSplashScreenProgressChangedEvent. Danach (sonst sofort) startet die SlitteActivity
 * mit Action, Daten und Extras des Start-Intents (Benachrichtigung, Widget, Verknuepfung).
 */
public class SlitteSplashScreenActivity extends Activity {

	public static final String SPLASH_INTENT_QR_CODE = "com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE";

	private ProgressBar m_pbProgress = null;
	private boolean m_bRegistered = false;
	private boolean m_bMainStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_screen);

		m_pbProgress = (ProgressBar) findViewById(R.id.pbSplashScreen);
		m_pbProgress.setMax(100);
		if (m_pbProgress.getProgressDrawable() != null) {
			m_pbProgress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
		}

		// Start-Sound der App (spielt nur, wenn die App einen hat und er in den Einstellungen an ist)
		startService(new Intent(this, AppStartAudioService.class));

		// Defaults to true, so a fresh install waits for the tabs. The flag is not cleared here.
		if (Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true)) {
			// noch keine Daten: erst die Tapps holen
			EventBus.getInstance().register(this);
			m_bRegistered = true;
			startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
		} else {
			startMainActivity();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.enter();
		unregister();
		super.onDestroy();
	}

	@Subscribe
	public void onSplashScreenProgressChanged(OnSplashScreenProgressChangedEvent _event) {
		Logger.enter();
		m_pbProgress.setProgress(_event.getProgress());

		// Progress may reach 100 more than once. startMainActivity guards against a second start.
		if (_event.getProgress() >= 100) {
			startMainActivity();
		}
	}

	private void unregister() {
		if (m_bRegistered) {
			m_bRegistered = false;
			EventBus.getInstance().unregister(this);
		}
	}

	/**
	 * Startet die SlitteActivity mit Action, Daten und Extras des Start-Intents;
	 * beim QR-Code-Widget liegt darueber die Anzeige des QR-Codes.
	 */
	private void startMainActivity() {
		Logger.enter();
		// Both the event path and onCreate lead here; only the first call counts.
		if (m_bMainStarted) {
			return;
		}
		m_bMainStarted = true;
		// Unregistered before finish, so no later event reaches this activity.
		unregister();

		Intent startIntent = getIntent();
		Intent mainIntent = new Intent(this, SlitteActivity.class);
		// Reuses a running SlitteActivity, which then gets the intent through onNewIntent.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (startIntent != null) {
			// ACTION_MAIN is not passed on, so a launcher start carries no special action.
			if (startIntent.getAction() != null && !Intent.ACTION_MAIN.equals(startIntent.getAction())) {
				mainIntent.setAction(startIntent.getAction());
			}
			if (startIntent.getData() != null) {
				mainIntent.setData(startIntent.getData());
			}
			if (startIntent.getExtras() != null) {
				mainIntent.putExtras(startIntent.getExtras());
			}
		}

		if (startIntent != null && SPLASH_INTENT_QR_CODE.equals(startIntent.getAction())) {
			Intent barcodeIntent = new Intent(this, BarcodeActivity.class);
			barcodeIntent.putExtras(startIntent.getExtras());
			// Builds a back stack: the barcode screen on top, Back returns to SlitteActivity.
			startActivities(new Intent[] { mainIntent, barcodeIntent });
		} else {
			startActivity(mainIntent);
		}
		// The splash screen never stays in the back stack.
		finish();
	}
}
