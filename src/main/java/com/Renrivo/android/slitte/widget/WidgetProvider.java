package com.Renrivo.android.slitte.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;

/**
 * Home-Screen-Widget mit dem QR-Code des Nutzers; der QRCodeUpdateService zeichnet es.
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Abstand (ms), in dem der QR-Code neu erzeugt wird
	 */
	public static final long QR_CODE_UPDATE_INTERVAL = 5 * 60 * 1000;

	/**
	 * Starts the service once per update, whatever appWidgetIds holds; the ids are not passed on.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Logger.enter();
		context.startService(new Intent(context, QRCodeUpdateService.class));
	}
}
