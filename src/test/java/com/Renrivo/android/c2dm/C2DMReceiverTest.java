/*
 * Tests the push path inside Robolectric. gsfAnswers stands in for the push service: it broadcasts
 * a registration or receive intent to the app, then runs the C2DMReceiver service that the
 * broadcast starts. The registration tests check the stored ID and status. With a local HTTP
 * server standing in for the data server, they also check the request SlitteDataService sends. The
 * message tests check the single status-bar notification and its prev/next/delete actions, the
 * stored news entry, and the foreground case, where a ticker sync comes instead of a notification.
 */
package com.Renrivo.android.c2dm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.C2DMLibrary.C2DMBaseReceiver;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.fragments.TappHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    /**
     * Shared Robolectric application; preferences, services and notifications are all read through
     * it.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationIdIsStoredAndSentToDataServer() throws Exception {
        // setup runs create, start and resume, so the activity is live when the registration
        // arrives.
        ActivityController<SlitteActivity> activity = Robolectric.buildActivity(SlitteActivity.class).setup();
        // The intent has no action, so gsfAnswers sends it as a registration intent.
        gsfAnswers(new Intent().putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "APA91-reg-U"));
        assertEquals("APA91-reg-U", StaticMethods.getC2DMRegistrationIDFromPrefs(m_app));

        // The stored registration must start SlitteDataService; its intent is captured so the test
        // can run it by hand.
        Intent sync = TappHost.waitForService(m_app, SlitteDataService.class, 60);
        assertEquals(Globals.eDataTypes.PushRegistration.ordinal(), sync.getIntExtra(SlitteDataService.SLITTE_DATA_TYPE, -1));
        List<String> received = new ArrayList<>();
        String strServer = System.getProperty("slitte.server");
        // Port 0 lets the system pick a free port. The handler records the path and body of each
        // request and answers 200 with a zero status code.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            received.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ResponseStatus\":{\"StatusCode\":0}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        recorder.start();
        // Points the data service at the recorder; the finally block restores the old value even
        // if handling throws.
        System.setProperty("slitte.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
        try {
            Robolectric.buildIntentService(SlitteDataService.class, sync).create().handleIntent();
        } finally {
            System.setProperty("slitte.server", strServer);
            recorder.stop(0);
        }
        // Runs what the service posted to the main thread before the results are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        // Each entry is the request path, a space and the body, as the handler joins them.
        assertTrue(received.get(0), received.get(0).startsWith("/SlitteData/PushRegistration "));
        assertTrue(received.get(0), received.get(0).contains("\"RegistrationID\":\"APA91-reg-U\""));
        assertEquals(C2DMBaseReceiver.eC2DMRegStati.DONE, StaticMethods.getC2DMStatusFromPrefs(m_app, null));
        activity.pause().stop().destroy();
    }

    @Test
    public void newsPushInBackgroundPostsNotificationAndStoresTickerEntry() throws Exception {
        // Background state: the push should become a notification rather than a ticker refresh.
        SlitteApp.setIsActivityInForground(false);
        // Clears earlier pushes so the counters and actions start from one.
        C2DMMessageManager.getInstance().clearNotifications();

        // The number after the semicolon in t, 7001, shows up below as the tap intent's id and as
        // the news key.
        Notification notification = push("{\"t\":\"1;7001\",\"aps\":{\"alert\":\"Heute Livemusik ab 20 Uhr\",\"sound\":\"a.caf\"}}");

        assertEquals("Heute Livemusik ab 20 Uhr", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(notification.actions);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SlitteSplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION", tap.getAction());
        assertEquals(7001L, tap.getLongExtra("id", 0));
        assertEquals("Heute Livemusik ab 20 Uhr", DBNewsManager.getInstance().getNews(7001).getMessage());
    }

    @Test
    public void pushWithoutTypeIsNeitherShownNorKept() throws Exception {
        SlitteApp.setIsActivityInForground(false);
        C2DMMessageManager.getInstance().clearNotifications();
        // Sent directly rather than through push(), which would wait for a notification that must
        // not appear.
        gsfAnswers(new Intent(C2DMBaseReceiver.RECEIVE_INTENT).putExtra(C2DMBaseReceiver.EXTRA_PAYLOAD, "{\"aps\":{\"alert\":\"Ohne Typ\"}}"));
        assertNull(shownPush());
        assertTrue(C2DMMessageManager.getInstance().getAllNotifications().isEmpty());
    }

    @Test
    public void prevNextAndDeleteActionsPageThroughAndResetThePushes() throws Exception {
        SlitteApp.setIsActivityInForground(false);
        C2DMMessageManager.getInstance().clearNotifications();
        push("{\"t\":\"1;7101\",\"aps\":{\"alert\":\"Erste Nachricht\"}}");

        // The second push replaces the first under the same id and gains two actions; the summary
        // gives position over total.
        Notification second = push("{\"t\":\"1;7102\",\"aps\":{\"alert\":\"Zweite Nachricht\"}}");
        assertEquals(2, second.actions.length);
        assertEquals("2/2 Nachrichten", second.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        // Action 0 pages back; the idle runs the handling of the resulting broadcast.
        second.actions[0].actionIntent.send();     // prev
        ShadowLooper.idleMainLooper();
        Notification first = shownPush();
        assertEquals("Erste Nachricht", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString().startsWith("1/2"));

        first.actions[1].actionIntent.send();      // next
        ShadowLooper.idleMainLooper();
        assertEquals("Zweite Nachricht", shownPush().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Swiping the notification away resets the held pushes, so the next push is again a lone
        // one without actions.
        shownPush().deleteIntent.send();           // swiped away: the counter starts anew
        ShadowLooper.idleMainLooper();
        assertNull(push("{\"t\":\"1;7103\",\"aps\":{\"alert\":\"Dritte Nachricht\"}}").actions);
    }

    @Test
    public void newsPushInForegroundRefreshesTheTicker() throws Exception {
        ActivityController<SlitteActivity> activity = Robolectric.buildActivity(SlitteActivity.class).setup();
        // getNextStartedService removes each intent it returns, so this loop drains the syncs the
        // activity started and waitForService below sees only the push's sync.
        while (shadowOf(m_app).getNextStartedService() != null) {
            // the start's own syncs
        }
        gsfAnswers(new Intent(C2DMBaseReceiver.RECEIVE_INTENT).putExtra(C2DMBaseReceiver.EXTRA_PAYLOAD,
                "{\"t\":\"1;7201\",\"aps\":{\"alert\":\"Neu im Ticker\",\"sound\":\"a.caf\"}}"));

        // In the foreground, the push must start a ticker sync instead of posting a notification.
        Intent sync = TappHost.waitForService(m_app, SlitteDataService.class, 60);
        assertEquals(Globals.eDataTypes.Ticker.ordinal(), sync.getIntExtra(SlitteDataService.SLITTE_DATA_TYPE, -1));
        assertNull(shownPush());
        activity.pause().stop().destroy();
    }

    @Test
    public void registrationErrorsDecideWhetherToTryAgain() throws Exception {
        gsfAnswers(new Intent().putExtra(C2DMBaseReceiver.EXTRA_ERROR, C2DMBaseReceiver.ERR_INVALID_SENDER));
        assertEquals(C2DMBaseReceiver.eC2DMRegStati.NO_PUSH, StaticMethods.getC2DMStatusFromPrefs(m_app, null));

        // An unavailable service marks the registration to be tried again.
        gsfAnswers(new Intent().putExtra(C2DMBaseReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        assertEquals(C2DMBaseReceiver.eC2DMRegStati.C2DM_REG_TRY_AGAIN, StaticMethods.getC2DMStatusFromPrefs(m_app, null));

        // Registers first so the unregistration has an ID to clear.
        gsfAnswers(new Intent().putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "APA91-old"));
        gsfAnswers(new Intent().putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, "com.Renrivo.android.slitte"));
        // Unregistering empties the stored ID and switches push off.
        assertEquals("", StaticMethods.getC2DMRegistrationIDFromPrefs(m_app));
        assertEquals(C2DMBaseReceiver.eC2DMRegStati.NO_PUSH, StaticMethods.getC2DMStatusFromPrefs(m_app, null));
    }

    /** a RECEIVE intent with the payload; waits for the status-bar notification showing its text */
    private Notification push(String _strPayload) throws Exception {
        // Reads aps.alert from the payload so the matching notification can be recognized.
        String strAlert = new org.json.JSONObject(_strPayload).getJSONObject("aps").getString("alert");
        gsfAnswers(new Intent(C2DMBaseReceiver.RECEIVE_INTENT).putExtra(C2DMBaseReceiver.EXTRA_PAYLOAD, _strPayload));
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, before failing. A match needs
        // EXTRA_TEXT equal to the alert, so a notification left from an earlier push is skipped.
        for (int i = 0; i < 100; i++) {
            Notification shown = shownPush();
            if (shown != null && strAlert.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("no notification: " + strAlert);
    }

    private Notification shownPush() {
        // Every push is looked up under the single id 6515, so each new push replaces the one
        // shown.
        return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6515);
    }

    /** plays Google's C2DM service: a REGISTRATION/RECEIVE intent to the app's C2DMBroadcastReceiver, then runs the service it starts */
    private void gsfAnswers(Intent _intent) throws Exception {
        // Intents without an action are treated as registration replies; receive intents keep
        // their action.
        String strAction = _intent.getAction() != null ? _intent.getAction() : C2DMBaseReceiver.REGISTRATION_INTENT;
        // Setting the category to the package name addresses the broadcast to the app's receiver.
        m_app.sendBroadcast(_intent.setAction(strAction).addCategory(m_app.getPackageName()));
        // Delivers the broadcast, so the receiver can start its service.
        ShadowLooper.idleMainLooper();
        // Runs the started C2DMReceiver intent synchronously, so its effects are in place when
        // this returns.
        Robolectric.buildIntentService(C2DMReceiver.class, TappHost.waitForService(m_app, C2DMReceiver.class, 60)).create().handleIntent();
        // Flushes anything the service posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }
}
