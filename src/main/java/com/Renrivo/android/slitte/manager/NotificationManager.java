/*
 * Builds and posts one welcome notification for a beacon, with a wearable second page that shows a
 * QR-code bitmap, and keeps a repeating alarm that starts QRCodeUpdateService while that
 * notification exists. Callers reach the single instance through getInstace, set the beacon
 * message, action and param, and then call showWelcomeNoti. The alarmIntent field is shared state:
 * it is null until the first post and marks a running update cycle after that. When the user
 * removes the notification, its delete intent broadcasts NOTI_DELETED_ACTION, and the inner
 * receiver cancels the alarm and clears that field, so the next post starts a new cycle. Crouton
 * helpers show in-activity messages.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.widget.WidgetProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class NotificationManager
{
    /**
     * Action of the broadcast sent when the notification is removed; the inner receiver's
     * IntentFilter must use the same string.
     */
    private static final String NOTI_DELETED_ACTION = "WELCOME_DELETED_INTENT";

    /**
     * Computed at class load from the location id resource plus a fixed offset, so the app context
     * must already be available. Every post uses this id, so a new post replaces the previous
     * welcome notification.
     */
    public static final int NOTI_WELCOME = SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid) + 5243;

    private static NotificationManager INSTANCE = null;

    /**
     * The three beacon values are read only when showWelcomeNoti runs, so set them first; if unset
     * they are null and 0.
     */
    private String m_beaconNotiMessage;
    private int m_beaconNotiAction;
    private String m_beaconNotiParam;

    private AlarmManager    alarmMgr;
    /**
     * Non-null only between the first post of a cycle and the removal broadcast; it also decides
     * whether defaults play and whether the alarm is started.
     */
    private PendingIntent   alarmIntent;
    private PendingIntent   notiDeleteIntent;


    private NotificationManager()
    {
        Logger.enter();

        alarmMgr = (AlarmManager) SlitteApp.getAppContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(NOTI_DELETED_ACTION);
        // Created once and reused as the delete intent of every post.
        notiDeleteIntent = PendingIntent.getBroadcast(SlitteApp.getAppContext(), 0, intent, 0);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static NotificationManager getInstace()
    {
        if (INSTANCE == null)
            INSTANCE = new NotificationManager();

        return INSTANCE;
    }

    public void showCrouton(Activity _activity, String _strMessage)
    {
        // Uses Style.INFO when no style is given.
        showCrouton(_activity, _strMessage, Style.INFO);
    }

    public void showCrouton(Activity _activity, String _strMessage, Style _style)
    {
        Logger.enter();
        Crouton.showText(_activity, _strMessage, _style);
    }

    public void setBeaconNotiMessage(String _message)
    {
        m_beaconNotiMessage = _message;
    }

    public void setBeaconNotiAction(int _action)
    {
        m_beaconNotiAction = _action;
    }

    public void setBeaconNotiParam(String _param)
    {
        m_beaconNotiParam = _param;
    }

    public void showWelcomeNoti(Bitmap _qrCode)
    {
        Logger.enter();

        // Explicit intent to BeaconNotiBroadcastReceiver; a tap delivers the stored action and
        // param as extras.
        Intent intentBroadcast = new Intent(SlitteApp.getAppContext(), BeaconNotiBroadcastReceiver.class);
        intentBroadcast.setAction("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI");
        intentBroadcast.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", m_beaconNotiAction);
        intentBroadcast.putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM", m_beaconNotiParam);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap on an earlier post delivers the latest action and param.
        PendingIntent pi = PendingIntent.getBroadcast(SlitteApp.getAppContext(), 0, intentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

        // Second wear page: icon hidden and only the QR bitmap shown as background.
        NotificationCompat.WearableExtender qrCodeExtender = new NotificationCompat.WearableExtender()
                .setHintHideIcon(true)
                .setHintShowBackgroundOnly(true)
                .setBackground(_qrCode);

        // The page notification has no text of its own; it exists only to carry the QR background.
        Notification qrPageNotification = new NotificationCompat.Builder(SlitteApp.getAppContext())
                .extend(qrCodeExtender)
                .build();

        // Main wear page uses the push drawable as background and appends the QR page after it.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setHintHideIcon(true)
                .setBackground(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.push))
                .addPage(qrPageNotification);

        NotificationCompat.Builder   notiBuilder = new NotificationCompat.Builder(SlitteApp.getAppContext());

        notiBuilder.setContentTitle(SlitteApp.getAppContext().getResources().getString(R.string.location_name));
        notiBuilder.setTicker(m_beaconNotiMessage);
        notiBuilder.setContentText(m_beaconNotiMessage);
        notiBuilder.setWhen(System.currentTimeMillis());

        // Sound, vibration and lights play only on the first post of a cycle; later posts made
        // while the alarm runs update silently.
        if (alarmIntent == null)
            notiBuilder.setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A resource value of 1 selects the push icon; any other value selects push_chayns.
            if (SlitteApp.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                notiBuilder.setSmallIcon(R.drawable.push);

            } else {
                notiBuilder.setSmallIcon(R.drawable.push_chayns);
            }
            notiBuilder.setLargeIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.icon_96x96));
            notiBuilder.setColor(SlitteApp.getAppContext().getResources().getColor(R.color.Percent100));

        }
        else
        {
            notiBuilder.setSmallIcon(R.drawable.push);
        }

        // The notification is not removed on tap, so only the user's dismissal fires the delete
        // intent and ends the cycle.
        notiBuilder.setAutoCancel(false);
        notiBuilder.setContentIntent(pi);
        notiBuilder.extend(wearableExtender);
        notiBuilder.setDeleteIntent(notiDeleteIntent);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) SlitteApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTI_WELCOME, notiBuilder.build());

        // start update service for new qr-code
        if (alarmIntent == null)
        {
            // First post of a cycle only: create the service PendingIntent, register the removal
            // receiver and start the alarm.
            Intent  intentService = new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class);

            alarmIntent = PendingIntent.getService(SlitteApp.getAppContext(), 0, intentService, 0);

            // Registered once per cycle and unregistered by the receiver itself, so a second
            // registration only happens after a removal.
            SlitteApp.getAppContext().registerReceiver(receiver, new IntentFilter(NOTI_DELETED_ACTION));

            // First run is immediate because the start time is now; later runs follow every
            // QR_CODE_UPDATE_INTERVAL milliseconds and can wake the device.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    WidgetProvider.QR_CODE_UPDATE_INTERVAL,
                    alarmIntent);
        }
    }

    /**
     * Runs when the user removes the welcome notification.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmMgr.cancel(alarmIntent);
            // Clearing the field lets the next showWelcomeNoti play defaults again and start a new
            // alarm.
            alarmIntent = null;
            SlitteApp.setDeleteBeaconNoti(true);

            // Unregistering here matches the single registration in showWelcomeNoti.
            SlitteApp.getAppContext().unregisterReceiver(this);
        }
    };
}
