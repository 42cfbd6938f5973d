/*
 * Receives push payloads and registration callbacks from the base receiver, and turns each payload
 * into an in-app broadcast, a status-bar notification or a data-service request. handlePayload
 * parses the JSON and splits its type field on ';'. Test pushes go to the test manager, and
 * anything arriving while an activity is in foreground becomes a broadcast. Type "1" runs as a
 * delayed background task that also records the message, other types are handled at once, and
 * payment pushes start the data service. showNotification builds the notification, picks sound,
 * vibration and speech from preferences, and adds prev/next actions over the messages held by
 * C2DMMessageManager.
 */
package com.Renrivo.android.c2dm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;
import com.Renrivo.android.slitte.manager.TestpushManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver
{
	public static final String PREF_C2DM_REGISTRATION_ID = "C2DMRegistrationID";

	/**
	 * Dieses Objekt arbeitet Aufträge von der WorkQueue ab... asynchron
	 */
	private final static RequestHandler m_requestHandlerBackground = new RequestHandler();

	/**
	 * Used only to send in-app broadcasts; it keeps its own Timer, separate from the background
	 * handler that queues type "1" notifications.
	 */
	private final static RequestHandler m_requestHandlerForground = new RequestHandler();

	private static C2DMReceiver m_Instance = null;

	/**
	 * Static and shared by all instances, but replaced every time the constructor runs; it is only
	 * used to speak goal messages in showNotification.
	 */
	private static TextToSpeechManager m_textToSpeechManager = null;

	/**
	 * Gibt eine persistente Instanz dieses Objekts zurück
	 */
	public static C2DMReceiver getInstance()
	{
		// Created on the first call and returned on later calls; the public constructor can still
		// create further instances, and each one resets m_textToSpeechManager.
		if (m_Instance == null)
		{
			m_Instance = new C2DMReceiver();
		}
		return m_Instance;
	}

	public C2DMReceiver()
	{
		super("146983565375");
		// Built from the application context, so the manager does not hold on to an activity.
		m_textToSpeechManager = TextToSpeechManager.getInstance(SlitteApp.getAppContext().getApplicationContext());
		Logger.enter();
	}

	@Override
	protected void handlePayload(final Context _context, final String _strPayLoad)
	{
		Logger.enter();
		Logger.i("PayLoad: " + _strPayLoad);
		JsonPushBaseModel jsonPushMessage;
		try
		{
			// Any parse failure ends handling here after logging, so a malformed payload produces
			// no broadcast, notification or stored message.
			jsonPushMessage = new JsonPushBaseModel(new JSONObject(_strPayLoad));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(e.getMessage());
			return;
		}

		String[] straType = null;
		long lId = -1;
		String tappName = null;
		if (jsonPushMessage.getT() != null)
		{
			// For example, T = "1;42" gives straType ["1","42"] and lId 42, while "ShowTapp;Foo"
			// gives tappName "Foo" and leaves lId at -1; a T without ';' yields a one-element
			// array and no id or name.
			straType = jsonPushMessage.getT().split(";");
			if (straType != null && straType.length >= 2)
			{
				if (straType[0].equalsIgnoreCase("ShowTapp"))
				{
					tappName = straType[1];
				}
				else
				{
					try
					{
						// A non-numeric second part leaves lId at -1, which later keeps the
						// message out of the news database and the "id" extra out of the
						// notification intent.
						lId = Long.parseLong(straType[1]);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Compares the whole type string, not the first ';' part, so only an exact "testpush" (any
		// case) reaches the test manager.
		if ("testpush".equalsIgnoreCase(jsonPushMessage.getT()))
		{
			TestpushManager.getInstance().onTestpushReceived();
		}
		else
		{
			// While an activity is visible, no status-bar notification is built; the message is
			// handed to the running UI as a broadcast instead.
			if (SlitteApp.isActivityInForground())
			{
				final Intent intent = new Intent();
				intent.setAction("com.Renrivo.android.slitte.broadcast_input_intent");
				intent.putExtra("requestcode", Globals.eRequestCodes.PushMessage.ordinal());
				intent.putExtra("ignoretapps", jsonPushMessage.getB());

				if (!"IntercomNoti".equals(jsonPushMessage.getT()))
				{
					intent.putExtra("message", jsonPushMessage.getAps().getAlert());
				}

				intent.putExtra("type", jsonPushMessage.getT());

				if (!"IntercomNoti".equals(jsonPushMessage.getT()))
				{
					// Putting "type" a second time replaces the raw type, so any push with a sound
					// other than "a.caf" reaches the UI as "GoalNoti".
					if (jsonPushMessage.getAps().getSound() != null
					        && !jsonPushMessage.getAps().getSound().equalsIgnoreCase("a.caf"))
					{
						intent.putExtra("type", "GoalNoti");
					}

					// Intercom pushes skip this block, so in foreground they produce no broadcast
					// at all.
					m_requestHandlerForground.addTask(new Runnable()
					{
						@Override
						public void run()
						{
							C2DMReceiver.this.sendBroadcast(intent);
						}
					});
				}
			}
			else if (straType != null && straType[0] != null && !straType[0].equals("PaymentNotification"))
			{
				if (straType[0].equals("1")) // News-Notification an die RequestHandler senden
				{
					// Final copies are needed because the anonymous Runnable reads these values
					// about a second later on a timer thread.
					final long lFinalId = lId;
					final JsonPushBaseModel finalPushModel = jsonPushMessage;
					final String strFinalType = straType[0];
					final String strFinalTappName = tappName;
					m_requestHandlerBackground.addTask(new Runnable()
					{
						@Override
						public void run()
						{
							if (!finalPushModel.getT().equals("IntercomNoti"))
							{
								Logger.e("FinalPushModel : T=" + finalPushModel.getT() + " APS="
								        + finalPushModel.getAps().getAlert());
								// The index is the list size before adding, so the first stored
								// message gets 0; showNotification uses this index for the
								// prev/next extras and the "n/m" summary.
								finalPushModel.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
								C2DMMessageManager.getInstance().addPushMessages(finalPushModel);

								// Only a positive id parsed from the type string puts the message
								// into the news database.
								if (lFinalId > 0)
									DBNewsManager.getInstance().addNews(finalPushModel);
							}

							// Runs after the message is stored, so the count used for the
							// prev/next buttons already includes this message.
							C2DMReceiver.this.showNotification(_context, finalPushModel, strFinalType, lFinalId, strFinalTappName, false, null,
							        true);
						}
					});
				}
				else
				{
					// Push Message wird direkt verwendet
					if (!jsonPushMessage.getT().equals("IntercomNoti"))
					{
						// Same bookkeeping as the type "1" path, but done synchronously on the
						// receiving thread with no delay.
						jsonPushMessage.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
						C2DMMessageManager.getInstance().addPushMessages(jsonPushMessage);
					}
					this.showNotification(_context, jsonPushMessage, straType[0], lId, tappName, false, null, true);
				}
			}
			else if (straType != null && straType[0] != null && straType[0].equals("PaymentNotification"))
			{

				// Payment pushes only request fresh Ticker data; no notification is shown for
				// them.
				startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
			}
		}
	}

	@Override
	public void setC2DMStatusInPrefs(final Context _context, final eC2DMRegStati _eC2dmRegStatus)
	{
		Logger.enter();
		StaticMethods.setC2DMStatusInPrefs(_context, _eC2dmRegStatus);
	}

	@Override
	protected void dontUsePush(final Context _context)
	{
		Logger.enter();
		StaticMethods.setC2DMStatusInPrefs(_context, eC2DMRegStati.NO_PUSH);
	}

	@Override
	public boolean onRegistrered(final Context _context, final String _strRegistrationId)
	{
		Logger.enter();
		Logger.i("Registration-ID: " + _strRegistrationId);

		// Speichere ID in den Preferences - Settings
		StaticMethods.setC2DMRegistrationIDInPrefs(_context, _strRegistrationId);

		boolean fSuccessful;
		// The ID was already stored above, even when it is null or empty; in that case the status
		// is set to retry and false is returned.
		if (_strRegistrationId == null || _strRegistrationId.length() == 0)
		{
			fSuccessful = false;
			Logger.e("RegistrationID == null");
			StaticMethods.setC2DMStatusInPrefs(_context, eC2DMRegStati.C2DM_REG_TRY_AGAIN);
		}
		else
		{
			fSuccessful = true;
			final Intent intent = new Intent();
			intent.setAction("com.Renrivo.android.slitte.broadcast_input_intent");
			intent.putExtra("requestcode", Globals.eRequestCodes.PushRegistration.ordinal());
			// Tells the running UI, through the same broadcast action used for pushes, that
			// registration succeeded.
			sendBroadcast(intent);
		}

		return fSuccessful;
	}

	@Override
	public void onUnregistered(final Context _context)
	{
		Logger.enter();

		Logger.i("C2DM unregistered");

		// Delete Reg-ID from Prefs
		StaticMethods.setC2DMRegistrationIDInPrefs(_context, "");

		// After the stored ID is cleared to an empty string, the status becomes NO_PUSH.
		dontUsePush(_context);
	}

	@Override
	protected void showPushErrorMessage(final Context _context, final String _strErrorMessage)
	{
		// Only logs entry; no error text is shown to the user.
		Logger.enter();
	}

	/**
	 * Zeige Push Notification (TICKER) in der Statusbar an
	 */
	@SuppressLint("InlinedApi")
	public void showNotification(final Context _context,
	                             final JsonPushBaseModel _jsonPushMessage,
	                             final String _strType,
	                             final long _lId,
	                             final String _tappName,
	                             final boolean _fIsHighPrio,
	                             final Bitmap _bitmap,
	                             final boolean _bPlaySoundAndVibrate)
	{
		Logger.enter();
		String strTickerText = null;
		String strFirstLine = null;
		String strSecondLine = null;
		// Benachrichtigung

		String strMessage = _jsonPushMessage.getAps().getAlert();

		strTickerText = strMessage;

		// Title is always the location name string; the alert text is used as both ticker and
		// body.
		strFirstLine = _context.getString(R.string.location_name);
		strSecondLine = strMessage;

		final Intent notificationIntent = new Intent(_context, SlitteSplashScreenActivity.class);
		// Intercom notifications get no action, so they open the splash screen without the
		// notification action.
		if (!_strType.equals("IntercomNoti"))
		{
			notificationIntent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION");
		}
		notificationIntent.putExtra("text", strMessage);
		notificationIntent.putExtra("type", _strType);
		notificationIntent.putExtra("tappname", _tappName);
		if (_lId != -1)
			notificationIntent.putExtra("id", _lId);

		// The current time, cast to int, is used as the request code so that each notification
		// gets its own PendingIntent and its own extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(_context, (int) System.currentTimeMillis(),
		        notificationIntent, 0);

		final int nLightColor = _context.getResources().getColor(R.color.tabstrip_background);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_context);

		// From Lollipop on, the small icon depends on the icontransparence resource (1 picks
		// push), and a large icon and accent color are added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (SlitteApp.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1)
			{
				notificationBuilder.setSmallIcon(R.drawable.push);
			}
			else
			{
				notificationBuilder.setSmallIcon(R.drawable.push_chayns);
			}

			notificationBuilder
			        .setLargeIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.icon_96x96));
			notificationBuilder.setColor(SlitteApp.getAppContext().getResources().getColor(R.color.Percent100));
		}
		else
		{
			notificationBuilder.setSmallIcon(R.drawable.push);
		}

		notificationBuilder.setTicker(strTickerText);
		notificationBuilder.setContentTitle(strFirstLine);
		notificationBuilder.setContentText(strSecondLine);
		// The LED uses the tab strip color, on for 500 ms and off for 5000 ms.
		notificationBuilder.setLights(nLightColor, 500, 5000);

		Time tTempTime = new Time();
		tTempTime.setToNow();
		long lTimestamp = tTempTime.toMillis(true);

		notificationBuilder.setWhen(lTimestamp);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);

		// All three flags start false, so without matching preferences the notification is silent
		// and does not vibrate.
		if (_bPlaySoundAndVibrate)
		{
			boolean fPlaySound = false;
			boolean fVibrate = false;
			boolean fSpeech = false;

			if (_strType.equals("OrderNotification"))
			{
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", false))
				{
					fPlaySound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", false))
				{
					fVibrate = true;
				}
			}

			// Type "1" with sound x.caf, y.caf or z.caf uses the GOAL preferences, and only this
			// path can enable speech.
			if (_strType.equals("1") && _jsonPushMessage.getAps() != null && _jsonPushMessage.getAps().getSound() != null
			        && (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("x.caf") ||
			        (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("y.caf") || (_jsonPushMessage.getAps().getSound()
			                .equalsIgnoreCase("z.caf"))))) // filtert alle Goal Push
			{
				if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL", true))
				{
					// With the GOAL preference off, the method returns before notify, so no
					// notification appears, although handlePayload has already stored the message.
					return;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND", false))
				{
					fPlaySound = true;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE", false))
				{
					fVibrate = true;
				}

				if (Preferences
				        .getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH", false))
				{
					fSpeech = true;
				}
			}
			else if (_strType.equals("1") || _strType.contains("rss-Tapp"))
			{

				// Other type "1" pushes, and any type containing "rss-Tapp", use the NEWS sound
				// and vibrate preferences.
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND", false))
				{
					fPlaySound = true;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE", false))
				{
					fVibrate = true;
				}

			}
			if (_strType.equals("2"))
			{
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND", false))
				{
					fPlaySound = true;
				}

				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE", false))
				{
					fVibrate = true;
				}
			}

			// Payment pushes reuse the ORDER preferences.
			if (_strType.equals("PaymentNotification"))
			{
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", false))
				{
					fPlaySound = true;
				}
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", false))
				{
					fVibrate = true;
				}
			}

			if (fVibrate)
			{
				// The pattern means no initial delay, then a single 100 ms vibration.
				notificationBuilder.setVibrate(new long[]
				{ 0, 100 });
			}

			if (fSpeech)
			{
				m_textToSpeechManager.speakMessage(strMessage);
			}

			if (fPlaySound)
			{
				// Playing sound also needs a sound name in the payload; an empty name only logs.
				if (TextUtils.isEmpty(_jsonPushMessage.getAps().getSound()))
				{
					Logger.i("Kein Push Sound!");
				}
				else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("x.caf"))
				{
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.tor));
				}
				else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("y.caf"))
				{
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.gegentor));
				}
				else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("z.caf"))
				{
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.pfiff));
				}
				else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("i.caf")
				        || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("intercom.caf"))
				{
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.intercom));
				}
				else if (_jsonPushMessage.getAps().getSound().equalsIgnoreCase("b.caf")
				        || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("buchung.caf")
				        || _jsonPushMessage.getAps().getSound().equalsIgnoreCase("booking.caf"))
				{
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.buchung));
				}
				else
				{
					// Any sound name not matched above falls back to the generic new_notification
					// sound.
					notificationBuilder.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.new_notification));
				}
			}
		}

		// The BigTextStyle wraps the builder, so the settings above are carried over when
		// notificationStyle.build() runs.
		NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
		notificationStyle.setBigContentTitle(strFirstLine);
		notificationStyle.bigText(strSecondLine);

		// Show the notification, but only if it is a true event comming per PUSH and not from the intercom
		if (!_strType.equalsIgnoreCase("IntercomNoti"))
		{
			// Copied into a new list so that the size and indexes read below come from one
			// snapshot.
			final ArrayList<JsonPushBaseModel> alDataModel = new ArrayList<JsonPushBaseModel>();
			alDataModel.addAll(C2DMMessageManager.getInstance().getAllNotifications());

			// Only add the prev/next buttons if there is more than one notification
			if (alDataModel.size() > 1)
			{
				// next notification intent
				Intent nextNotificationIntent = new Intent(_context, ShowNextNotificationBroadcastReceiver.class);
				nextNotificationIntent.setAction("com.Renrivo.android.PENDING_ACTION");

				// The next index is clamped to the last message; for example, index 2 of 3
				// messages gives 2, and index 0 gives 1.
				nextNotificationIntent.putExtra("intent_extra_notification_id",
				        _jsonPushMessage.getIndex() < alDataModel.size() - 1 ? _jsonPushMessage.getIndex() + 1 : alDataModel.size() - 1);
				PendingIntent pendingNextNotificationIntent = PendingIntent.getBroadcast(_context, 0, nextNotificationIntent,
				        PendingIntent.FLAG_UPDATE_CURRENT);

				// prev notification intent
				Intent prevNotificationIntent = new Intent(_context, ShowPrevNotificationBroadcastReceiver.class);
				prevNotificationIntent.setAction("com.Renrivo.android.PENDING_ACTION");

				// The previous index is clamped at 0; for example, index 0 gives 0, and index 2
				// gives 1.
				prevNotificationIntent.putExtra("intent_extra_notification_id", _jsonPushMessage.getIndex() <= 0 ? 0 : _jsonPushMessage.getIndex() - 1);
				// Both broadcasts use request code 0 with FLAG_UPDATE_CURRENT; they target
				// different receiver classes, so they stay two separate PendingIntents whose
				// extras are updated by each new notification.
				PendingIntent pendingPrevNotificationIntent = PendingIntent.getBroadcast(_context, 0, prevNotificationIntent,
				        PendingIntent.FLAG_UPDATE_CURRENT);

				// Add both actions for the user
				notificationBuilder.addAction(R.drawable.bttn_icon_arrowleft, _context.getString(R.string.prev_captionbar_message),
				        pendingPrevNotificationIntent);
				notificationBuilder.addAction(R.drawable.bttn_icon_arrowright, _context.getString(R.string.next_captionbar_message),
				        pendingNextNotificationIntent);
				// Shows the 1-based position, for example "1/3" followed by the count caption for
				// index 0 of 3 messages.
				notificationStyle.setSummaryText(_jsonPushMessage.getIndex() + 1 + "/" + alDataModel.size()
				        + _context.getString(R.string.count_captionbar_messages));
			}
			// Dismissing the notification broadcasts to ClearNotificationCounterBroadcastReceiver.
			Intent deleteIntent = new Intent(_context, ClearNotificationCounterBroadcastReceiver.class);
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(_context, 0, deleteIntent, 0));

			notificationBuilder.setAutoCancel(true);
			Notification notification = notificationStyle.build();

			NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed ID 6515 makes every push replace the previous notification instead of
			// stacking.
			notificationManager.notify(6515, notification);
		}
	}

	/**
	 * Runs each queued task about 1010 ms later: a 1000 ms schedule on a shared daemon Timer, then
	 * a 10 ms schedule on a new daemon Timer.
	 */
	private static class RequestHandler
	{
		private Timer m_timer;

		/**
		 * Random delay in seconds (15 - 59), only logged
		 */
		private long m_lRandomTime;

		public RequestHandler()
		{
			Logger.enter();

			// Erstelle Random Timer Delay (15 - 59)
			m_lRandomTime = new Random().nextInt(45) + 15;
		}

		public void addTask(final Runnable _task)
		{
			Logger.enter();

			// Ein noch wartender Task wird nicht verworfen: alle Tasks laufen ueber denselben asynchronen Timer
			if (m_timer == null)
				m_timer = new Timer(true);

			// Tasks are not merged or dropped; each call schedules its own TimerTask on the shared
			// timer, so tasks start in the order they were added.
			m_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					executeTask(_task);
				}
			}, 1000); // 1 Sekunde Verzögerung bis der Request ausgeführt wird
		}

		public void executeTask(final Runnable _task)
		{
			// m_lRandomTime only appears in this log text and does not affect the timing.
			Logger.enter("Random Time: " + (m_lRandomTime * 1000));

			// Task nach 10 ms ausführen
			Timer timer = new Timer(true);
			// A new daemon Timer, and so a new thread, is created for every task; daemon timers do
			// not keep the process alive.
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					TaskExecutor.executeSynchronous(_task);
				}
			}, 10);
		}

	}

	@Override
	protected String getAccountMissingMessage()
	{
		// The three message getters read strings from the application context, so they do not
		// depend on the receiver's own context.
		return SlitteApp.getAppContext().getString(R.string.no_google_acc_found);
	}

	@Override
	protected String getAuthenticationFailedMessage()
	{
		return SlitteApp.getAppContext().getString(R.string.wrong_google_acc_password);
	}

	@Override
	protected String getTooManyRegistrationsMessage()
	{
		return SlitteApp.getAppContext().getString(R.string.tomany_apps_which_get_receive_messages);
	}

}
