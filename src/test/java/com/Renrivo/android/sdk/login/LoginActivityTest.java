/*
 * Checks LoginActivity's Facebook login. A Facebook session is opened before the login button is
 * tapped, and the test waits until the session-status preference reads 1. It then checks the
 * stored token, name, ids and login state in LoginManager. Earlier sessions, both the app's and
 * Facebook's, are cleared first so that leftovers cannot satisfy the checks.
 */
package com.Renrivo.android.sdk.login;

import com.Renrivo.android.sdk.R;
import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void facebookButtonLogsInAndRenewsTheSessionWithRenewFB() throws Exception {
        LoginManager.getInstance().clearTobitSession();
        // getActiveSession may return null when no session is active, so a session is closed only
        // when one exists.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the user signs in with Facebook (the SDK stand-in's sign-in)
        Session.openActiveSessionWithAccessToken("fb-token-anna", Arrays.asList("public_profile"),
                new GraphUser("fb-anna", "Anna", "Berger"), null);

        // The click starts the login, and the web-token renewal finishes asynchronously.
        activity.findViewById(R.id.btnLogin).performClick();

        // Polls up to 100 times at 50 ms, about 5 s, for SESSION_STATUS to reach 1; if it never
        // does, the loop just ends and the assertions below fail.
        for (int i = 0; i < 100 && Preferences.getPreference(activity, Prefs.SESSION_STATUS, 0) != 1; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle, so work posted right after the status changed runs before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("fb-token-anna", Preferences.getPreference(RuntimeEnvironment.getApplication(), "facebook_access_token", null));
        assertEquals("Anna Berger", LoginManager.getInstance().getName());
        assertTrue(LoginManager.getInstance().isFBLoggedIn());
        // the web token renewed by Login/RenewFB names the person
        assertEquals(1, Preferences.getPreference(activity, Prefs.SESSION_STATUS, 0));
        assertEquals("fb-anna", LoginManager.getInstance().getFBID());
        assertEquals("P-1001", LoginManager.getInstance().getPersonID());
    }
}
