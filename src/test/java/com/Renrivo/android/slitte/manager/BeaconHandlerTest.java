/*
 * Checks beacon greetings end to end. setUp loads all data through the data service, stops
 * scanning, empties the beacon history table and turns off both beacon notification flags, so each
 * test starts from the same state. A test puts a beacon in the altbeacon manager's in-range list
 * and runs the QR code update service that the handler starts by hand. It then polls the main
 * looper until a notification or history rows appear. tearDown empties the in-range list and stops
 * scanning so no beacon leaks into the next test.
 */
package com.Renrivo.android.slitte.manager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.fragments.TappHost;

import org.altbeacon.beacon.Beacon;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconHandlerTest {

    /** the sample location's beacon (stubs/server/sample/beacons.json) */
    private static final Beacon CAFE_BEACON = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
            .setId2("1").setId3("1").setBluetoothAddress("C4:7C:8D:60:11:22").build();

    private final Application m_app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Turns the shadow Bluetooth adapter on before any scan is started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Runs one All data request synchronously through handleIntent, so the synced data is
        // stored before scanning starts.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
        BeaconHandler.getInstance().stopBeaconScan();
        // A delete with null selection removes every history row, so the count checks below start
        // from zero.
        SQLDatabaseNew.getInstance().getWritableDatabase().delete(DBBeaconHistoryManager.BEACON_HISTORY_TABLE, null, null);
        SlitteApp.setShowBeaconNoti(false);
        SlitteApp.setDeleteBeaconNoti(false);
    }

    @After
    public void tearDown() {
        org.altbeacon.beacon.BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        BeaconHandler.getInstance().stopBeaconScan();
    }

    @Test
    public void beaconInRangeRaisesWelcomeNotificationThatOpensTheTapp() throws Exception {
        // The beacon enters the in-range list only after scanning was started and the looper
        // drained.
        BeaconHandler.getInstance().updateBeacons();
        ShadowLooper.idleMainLooper();
        org.altbeacon.beacon.BeaconManager.setBeaconsInRange(Collections.singletonList(CAFE_BEACON));

        // Robolectric records started services without running them, so the handler's request is
        // awaited for up to 60 rounds and then run by hand.
        Robolectric.buildService(QRCodeUpdateService.class, TappHost.waitForService(m_app, QRCodeUpdateService.class, 60)).create().startCommand(0, 1);
        Notification welcome = null;
        // Up to 60 rounds of 50 ms, about three seconds, give other threads time to finish and the
        // main looper a chance to run what they posted.
        for (int i = 0; i < 60 && welcome == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            welcome = notifications().getNotification(NotificationManager.NOTI_WELCOME);
        }
        assertNotNull(welcome);
        assertEquals("Willkommen im Café Marktplatz!", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first wearable page of the welcome notification must carry the show-background-only
        // hint.
        Notification qrPage = new Notification.WearableExtender(welcome).getPages().get(0);
        assertTrue(new Notification.WearableExtender(qrPage).getHintShowBackgroundOnly());

        // Sends the content intent as a tap would; the activity it starts is then read from the
        // application shadow.
        welcome.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(m_app).getNextStartedActivity();
        assertEquals(SlitteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI, open.getAction());
        // The action extra 1 and the parameter "Willkommen" are what the notification hands to
        // SlitteActivity.
        assertEquals(1, open.getIntExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 0));
        assertEquals("Willkommen", open.getStringExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM));
    }

    @Test
    public void beaconBackWithinSixMinutesAfterTheMonitoringAlarmIsNotGreetedAgain() throws Exception {
        BeaconHandler.getInstance().updateBeacons();
        ShadowLooper.idleMainLooper();
        org.altbeacon.beacon.BeaconManager.setBeaconsInRange(Collections.singletonList(CAFE_BEACON));
        TappHost.waitForService(m_app, QRCodeUpdateService.class, 60);

        // scanning stopped (the app went away); the alarm every 5 minutes starts it again
        BeaconHandler.getInstance().stopBeaconScan();
        BeaconHandler.getInstance().restartBeaconMonitoring();
        // getNextScheduledAlarm gives the soonest alarm, which here must be the one
        // restartBeaconMonitoring just set; its interval is in milliseconds.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(300000, alarm.getIntervalMs());
        // Fires the alarm's PendingIntent by hand, as the system would; the looper run then lets
        // scanning restart.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The same beacon is placed in range again for the restarted scan.
        org.altbeacon.beacon.BeaconManager.setBeaconsInRange(Collections.singletonList(CAFE_BEACON));

        // Waits up to about three seconds for a second history row, the sighting from the
        // restarted scan.
        for (int i = 0; i < 60 && DBBeaconHistoryManager.getInstance().getBeacons(-1).size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, DBBeaconHistoryManager.getInstance().getBeacons(-1).size());
        // Ten more rounds, about half a second, let any late service start be recorded before the
        // queue is checked.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent started;
        // Drains every recorded service start. None may be the QR code update service, because the
        // return within six minutes must not be greeted again; intents without a component pass.
        while ((started = shadowOf(m_app).getNextStartedService()) != null) {
            assertTrue(started.toString(), started.getComponent() == null
                    || !started.getComponent().getClassName().equals(QRCodeUpdateService.class.getName()));
        }
    }

    /**
     * Fully qualified because this package has its own NotificationManager, whose NOTI_WELCOME id
     * is used above.
     */
    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((android.app.NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
