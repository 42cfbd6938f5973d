/*
 * Redraws every home-screen widget with a fresh QR code. The current UTC time is fetched off the
 * main thread. Back on the main thread the code builds the QR value, renders it, and stores the
 * PNG bytes in a splash-screen intent. Each widget then gets the image, a click intent and the
 * user name, and a welcome notification may also show the bitmap. The service asks to stop right
 * after scheduling this work.
 */
package com.Renrivo.android.slitte.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.io.ByteArrayOutputStream;

public class QRCodeUpdateService extends Service {

	/**
	 * Custom key to be used to retrieve this message from an Intent bundle.
	 */
	public static String INTENT_BEACON_MESSAGE = "INTENT_BEACON_MESSAGE";

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.enter();
		// On older platforms no widget is updated, but the service still stops below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			final AppWidgetManager appwidgetManager;
			ComponentName thisWidget;

			appwidgetManager = AppWidgetManager.getInstance(QRCodeUpdateService.this);
			thisWidget = new ComponentName(QRCodeUpdateService.this, WidgetProvider.class);
			// Widget IDs are captured before the task runs, so widgets added meanwhile are not
			// updated in this pass.
			final int[] allWidgetsIds = appwidgetManager.getAppWidgetIds(thisWidget);

			TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {

				@Override
				protected Long doInBackground(String... _params) {
					// Runs on a background thread; the result arrives as _value in onPostExecute.
					return TimeManager.getInstance().getUTCTime();
				}

				@Override
				protected void onPostExecute(Long _value) {

					QRCodeValueGenerator qrgenerator = new QRCodeValueGenerator();

					// These generator fields matter only when the user is logged in, because only
					// then is encodeForAccount used.
					qrgenerator.LocationID = getResources().getInteger(R.integer.locationid);
					qrgenerator.PersonID = Preferences.getPreference(
							SlitteApp.getAppContext(), "person_id",
							null);
					qrgenerator.Timestamp = _value;
					// Logged-out fallback: a fixed URL built from the two site ids.
					String strQRCodeValue = "http://qr.example/qr/?q="
							+ getResources().getString(R.string.site_id1) + "-"
							+ getResources().getString(R.string.site_id2);
					
					Intent showSplashScreenIntent = new Intent(QRCodeUpdateService.this,
							SlitteSplashScreenActivity.class);
					// Stays empty when logged out, which blanks the widget's name text.
					String username = "";
					if (LoginManager.getInstance().isLoggedIn()) {
						strQRCodeValue = qrgenerator.encodeForAccount();
						// The action is set only for logged-in users; the logged-out intent still
						// carries the QR bytes.
						showSplashScreenIntent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE");
						username = LoginManager.getInstance().getName();
						showSplashScreenIntent.putExtra("INTENT_USERNAME_DATA", username);
					}
					
					Bitmap bmpQRCode = BarcodeUtils.createQRCode(strQRCodeValue, 256, 256);

					// Convert QR Code to byte and stream
					ByteArrayOutputStream QRCodeStream = new ByteArrayOutputStream();
					// compress the QR Code image
					bmpQRCode.compress(Bitmap.CompressFormat.PNG, 100, QRCodeStream);

					// create byte array from the QR Code
					byte[] qrCodeByteArray = QRCodeStream.toByteArray();
					
					showSplashScreenIntent.putExtra("INTENT_QR_CODE_DATA", qrCodeByteArray);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
					// extras are replaced by the latest QR bytes and user name.
					PendingIntent showQRCodePendingIntent = PendingIntent.getActivity(
							QRCodeUpdateService.this, 0, showSplashScreenIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					// Every widget gets the same bitmap, click intent and user name.
					for (int i = 0; i < allWidgetsIds.length; i++) {
						RemoteViews myWidgetView = new RemoteViews(getPackageName(),
								R.layout.widget_layout);

						myWidgetView.setImageViewBitmap(R.id.ivQRCodeWidget, bmpQRCode);
						
						myWidgetView.setOnClickPendingIntent(R.id.llWidgetContainer, showQRCodePendingIntent);

						myWidgetView.setTextViewText(R.id.tvQRCodeUserName, username);

						appwidgetManager.updateAppWidget(allWidgetsIds[i], myWidgetView);
					}
					
					// The notification needs the beacon flag set and the delete flag clear.
					if (SlitteApp.isShownBeaconNoti()
							&& !SlitteApp.isDeleteBeaconNoti()) {
						NotificationManager.getInstace().showWelcomeNoti(
								bmpQRCode);
					}
				}
			}, "");
		}
		super.onStartCommand(intent, flags, startId);
		// stopSelf comes right after scheduling, and the async task finishes afterwards;
		// START_NOT_STICKY means the system does not restart the service if it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}
}
