/*
 * Connects the stored beacon definitions to the beacon scanning library and turns in-range events
 * into notifications. updateBeacons loads beacons from DBBeaconManager, converts them for the
 * scanner and switches background mode. It does so only while Bluetooth is allowed in the
 * settings, switched on, and not in use by BluetoothManager. The loaded list in m_beacons is
 * shared state: restartBeaconMonitoring sets or cancels a repeating alarm depending on it, and
 * in-range events are matched against it. A matched event is written to beacon history in the
 * background, and a notification is prepared when the beacon has a push message and was not seen
 * recently.
 */
package com.Renrivo.android.slitte.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.Renrivo.android.beacon.BeaconManager;
import com.Renrivo.android.beacon.events.OnBeaconInRangeEvent;
import com.Renrivo.android.beacon.events.OnBeaconOutRangeEvent;
import com.Renrivo.android.beacon.models.SlitteBeacon;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BeaconMonitoringReceiver;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class BeaconHandler
{
	private static BeaconHandler INSTANCE = null;
	
	/**
	 * Filled only by updateBeacons. Until then it is null, so restartBeaconMonitoring cancels the
	 * alarm and no in-range event finds a match.
	 */
	private ArrayList<BeaconModel> m_beacons;
	
	private BeaconHandler()
	{
		// On Beacon Event subscriben
		EventBus.getInstance().register(this);
	}
	
	public static BeaconHandler getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new BeaconHandler();
		}
		
		return INSTANCE;
	}
	
	public void updateBeacons()
	{
		// Forces the beacon list to be reloaded even while the scanner is already running.
		updateBeacons(true);
	}
	
	@SuppressWarnings("deprecation")
	public void updateBeacons(boolean _forceUpdate)
	{
		boolean enableBluetooth = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true);
		
		// Skipped while BluetoothManager is active: its startScan pauses beacon scanning, and its
		// stopScan calls updateBeacons to resume it.
		if (enableBluetooth && SlitteApp.isBluetoothOn() && !BluetoothManager.getInstance().isActive())
		{
			// Without forcing, the list is reloaded only when the scanner is not scanning.
			// Background mode below is set in either case.
			if (_forceUpdate || !BeaconManager.getInstance(SlitteApp.getAppContext()).isScanning())
			{
				// Beacons holen
				m_beacons = DBBeaconManager.getInstance().getBeacons();

				// Lib wandelt nicht direkte Objekte um deshalb muessen wir dies von Hand machen
				ArrayList<SlitteBeacon> slitteBeacons = new ArrayList<SlitteBeacon>();

				for (int i = 0; i < m_beacons.size(); i++)
				{
					// Only UUID, major and minor are carried over; the first argument is passed as
					// null.
					slitteBeacons.add(new SlitteBeacon(null, m_beacons.get(i).getUUID(), m_beacons.get(i).getMajor(), m_beacons.get(i).getMinor()));
				}

				BeaconManager.getInstance(SlitteApp.getAppContext()).setBeaconList(slitteBeacons);

				// Debug
				BeaconManager.getInstance(SlitteApp.getAppContext()).setDebug(false);
			}

			// Hintergrundmodus ein-/ausschalten
			BeaconManager.getInstance(SlitteApp.getAppContext()).setBackgroundMode(!SlitteApp.isActivityInForground());
		}
	}
	
	public void stopBeaconScan()
	{
		BeaconManager.getInstance(SlitteApp.getAppContext()).setBeaconList(null);
	}
	
	/**
	 * Uses the same receiver intent, request code 0 and FLAG_UPDATE_CURRENT each time, so cancel
	 * matches the PendingIntent that an earlier call scheduled.
	 */
	public void restartBeaconMonitoring()
	{
		Intent intent = new Intent(SlitteApp.getAppContext(), BeaconMonitoringReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SlitteApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) SlitteApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
		
		if (m_beacons != null && m_beacons.size() > 0)
		{
			Logger.e("Beacon Alarm Set");
			// 5 minuten
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 300000, 300000, pendingIntent);
		}
		else
		{
			Logger.e("Beacon Alarm Canceled");
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * Linear search with isSlitteBeacon. Returns null for a null beacon, an unloaded or empty
	 * list, or when nothing matches.
	 */
	private BeaconModel getBeacon(SlitteBeacon _beacon)
	{
		if (_beacon != null && m_beacons != null && m_beacons.size() > 0)
		{
			for (BeaconModel bm : m_beacons)
			{
				if (bm.isSlitteBeacon(_beacon))
				{
					return bm;
				}
			}
		}
		
		return null;
	}
	
	@Subscribe
	public void onBeaconInRangeEvent(final OnBeaconInRangeEvent _event)
	{
		Logger.enter();
		
		if (_event != null && _event.getBeacon() != null)
		{
			// Beacon holen
			final BeaconModel beacon = getBeacon(_event.getBeacon());

			if (beacon != null)
			{
				// The history write runs in doInBackground, and the notification decision runs
				// afterwards in onPostExecute.
				TaskExecutor.executeAsyncTask(new AsyncTask<Object, Object, BeaconModel>()
				{
					@Override
					protected BeaconModel doInBackground(Object... params)
					{
						BeaconModel dbBeacon = DBBeaconHistoryManager.getInstance().addBeacon(beacon);
						return dbBeacon;
					}

					@Override
					protected void onPostExecute(BeaconModel dbBeacon)
					{
						boolean showDialog = false;

						// Message ist nicht leer?
						if (beacon.getPushMessage() != null && beacon.getPushMessage().length() > 0)
						{
							// The event time is divided by 1000 to match the unit of the stored
							// lastFound. An event at 1000400000 gives 1000400, and a stored
							// 1000000 leaves a gap of 400.
							long lastFound = (_event.getBeacon().getLastFound() / 1000);
							
							int maxTime = 60 * 6; // 6 Minuten
							
							// Notifies when no history record came back, or when the gap exceeds
							// 360 seconds; a gap of 400 qualifies and a gap of 300 does not.
							if ((dbBeacon != null && (lastFound - dbBeacon.getLastFound()) > maxTime) || dbBeacon == null)
							{
								showDialog = true;
							}
							
							if (showDialog)
							{
								// Push Bean Notification anzeigen
								SlitteApp.setShowBeaconNoti(true);
								
								// Message, action and parameter are handed to NotificationManager
								// before QRCodeUpdateService is started.
								NotificationManager.getInstace().setBeaconNotiMessage(beacon.getPushMessage());
								NotificationManager.getInstace().setBeaconNotiAction(beacon.getAction());
								NotificationManager.getInstace().setBeaconNotiParam(beacon.getActionParameter());
								SlitteApp.getAppContext().startService(new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class));
							}
						}
					}
				});
			}
		}
	}
	
	@Subscribe
	public void onBeaconOutRangeEvent(OnBeaconOutRangeEvent _event)
	{
		Logger.enter();
	}
}
