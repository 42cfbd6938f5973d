/*
 * Exercises three sign-in flows of the main screen: a staff login through a Facebook user who is
 * not staff, leaving kiosk mode with the location's account after a wrong password, and a Facebook
 * check-in at a simulated location. Before each test the one-dialog slot in DialogManager is
 * cleared by reflection, the login manager's session and any active Facebook session are closed,
 * and a full data sync runs synchronously. Each test therefore starts signed out with data.
 * Asynchronous outcomes are awaited by polling the latest alert dialog's message while idling the
 * main looper; message returns null for a missing dialog or message.
 */
package com.Renrivo.android.slitte;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.content.DialogInterface;
import android.content.Intent;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.sdk.login.LoginActivity;
import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.TappHost;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityLoginTest {

    @Before
    public void startLoggedOutWithData() throws Exception {
        // DialogManager shows one dialog at a time: forget one an earlier test left open
        Field once = DialogManager.class.getDeclaredField("m_ShowOnceDialog");
        once.setAccessible(true);
        // The field is private and static, so it is made accessible and set on a null target.
        once.set(null, null);
        LoginManager.getInstance().clearTobitSession();
        // closeAndClearTokenInformation also drops the cached token, so a session opened in one
        // test does not carry into the next.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        // Runs the all-data sync on the test thread before any activity starts, so tabs and
        // settings exist when the screen is built.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
    }

    @Test
    public void staffLoginWithAFacebookUserWhoIsNotStaffLogsOutAndSaysSo() throws Exception {
        // With slitte_pro_int set to 2 the main screen is expected to prompt for a staff login on
        // start; the dialog's message is checked against slitte_pro_login_text.
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "slitte_pro_int", 2);
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog staffDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.slitte_pro_login_text), shadowOf(staffDialog).getMessage().toString());

        staffDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Facebook connect"
        ShadowLooper.idleMainLooper();
        // The shadow records the LoginActivity intent instead of launching it, so the test builds
        // that activity from the intent itself.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // A session with a token and a user is opened before the login button is clicked, so the
        // button finds a Facebook session ready.
        Session.openActiveSessionWithAccessToken("fb-token-anna", Arrays.asList("public_profile"),
                new GraphUser("fb-anna", "Anna", "Berger"), null);
        loginActivity.findViewById(com.Renrivo.android.sdk.R.id.btnLogin).performClick();

        String noStaff = activity.getString(R.string.slitte_pro_login_nostaff_fb);
        // Polls up to 200 times at 50 ms, about 10 seconds, because the staff check completes off
        // the main thread; the assertion after the loop reports the last message if the limit is
        // hit.
        for (int i = 0; i < 200 && !noStaff.equals(message(ShadowAlertDialog.getLatestAlertDialog())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(noStaff, message(ShadowAlertDialog.getLatestAlertDialog()));
        // A user who is not staff must end up logged out again.
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void leavingKioskModeWithTheLocationAccount() throws Exception {
        // Kiosk mode is set both in the app flag and in preferences, with password 1234 and
        // slitte_pro_int 1; a KioskMode tab is added so the rebuilt screen can be compared with
        // the kiosk one.
        SlitteApp.setIsKioskMode(true);
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", true);
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_KIOSK_MODE_PASSWORD", "1234");
        Preferences.setPreference(RuntimeEnvironment.getApplication(), "slitte_pro_int", 1);
        DBTabsManager.getInstance().addTab(new Tab(new JSONObject(
                "{\"Name\":\"KioskMode\",\"TappID\":909,\"SortID\":10,\"Display\":1,\"Text\":\"Kiosk\",\"TappTypeID\":1}")));
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        // Waits until the OpenBookings tapp is present before the tab list is taken as the kiosk
        // setup.
        assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(activity).contains("OpenBookings")));
        List<String> tapps = SlitteActivityTest.tabNames(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.etEnterAccountDataLoginName)).setText("4321");
        // 4321 is not the stored 1234, so a wrong-password toast appears and kiosk mode stays on.
        password.findViewById(R.id.btnOk).performClick();
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(SlitteApp.isKioskMode());

        // password forgotten: a long press opens the login with the location's account (card number + password)
        password.findViewById(R.id.tvText).performLongClick();
        Dialog account = ShadowDialog.getLatestDialog();
        ((EditText) account.findViewById(R.id.etEnterAccountDataLoginName)).setText("04A1B2C3");
        ((EditText) account.findViewById(R.id.etEnterAccountDataPassword)).setText("kaffee");
        account.findViewById(R.id.btnOk).performClick();
        // The account check is asynchronous; once kiosk mode is off, both the preference and the
        // password dialog must be gone as well.
        assertTrue(TappHost.waitFor(() -> !SlitteApp.isKioskMode()));
        // The default is true, so the assertion also fails if the key was removed instead of being
        // set to false.
        assertFalse(Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", true));
        assertFalse(password.isShowing());
        // the main screen is rebuilt: its tapps with the kiosk setup back
        assertTrue(activity.isFinishing());
        // The finishing activity started its replacement; building that from the recorded intent
        // plays the restart.
        SlitteActivity rebuilt = Robolectric.buildActivity(SlitteActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(TappHost.waitFor(() -> SlitteActivityTest.tabNames(rebuilt).contains("OpenBookings")));
        List<String> rebuiltTapps = SlitteActivityTest.tabNames(rebuilt);
        // remove returns true only if KioskMode is in the rebuilt list; after removing it, the
        // rest must equal the kiosk-mode list in the same order.
        assertTrue(rebuiltTapps.remove("KioskMode"));
        assertEquals(tapps, rebuiltTapps);
    }

    @Test
    public void facebookCheckInAtThePlaceReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted and a GPS fix timestamped now is simulated through the
        // shadow LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.0765);
        here.setLongitude(7.0070);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // signed in with Facebook (with publish permission), the session renewed by RenewFB
        Session.openActiveSessionWithAccessToken("fb-token-anna", Arrays.asList("public_profile", "publish_actions"),
                new GraphUser("fb-anna", "Anna", "Berger"), null);
        // Opens the login session with the Facebook token, then polls SESSION_STATUS for up to 100
        // × 50 ms, about 5 seconds, until it reads 1; the test goes on even if it never does.
        LoginManager.getInstance().getTobitSession().openSession(null, "fb-token-anna");
        for (int i = 0; i < 100 && Preferences.getPreference(app, Prefs.SESSION_STATUS, 0) != 1; i++) {
            Thread.sleep(50);
        }

        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        // idleFor advances the looper clock by 300 ms, so delayed work posted during start, such
        // as the check-in prompt, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog checkIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check-in im Café Marktplatz", message(checkIn));
        checkIn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "CheckIn"

        // String.valueOf turns a null message into "null", so startsWith never throws while no
        // dialog is up; the limit is again 200 × 50 ms.
        for (int i = 0; i < 200 && !String.valueOf(message(ShadowAlertDialog.getLatestAlertDialog())).startsWith("Danke"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("Danke für deinen Check-In bei Café Marktplatz, Anna!", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Null-safe, so the polling loops can compare messages before any dialog exists.
     */
    private static String message(AlertDialog _dialog) {
        return _dialog == null || shadowOf(_dialog).getMessage() == null ? null : shadowOf(_dialog).getMessage().toString();
    }
}
