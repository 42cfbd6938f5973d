/*
 * Tests how the login manager answers a refused session renewal. The test instance itself is the
 * Otto subscriber and records logout and login events in two lists. Each test clears the session
 * first and registers with the bus only around the part it watches. It polls the main looper up to
 * 100 times with 50 ms sleeps until an event arrives, and unregisters in a finally block so a
 * failed assertion leaves no subscriber behind.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.sdk.login.tobit.models.Session;
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    /**
     * Only the number of logout events is checked, so they are kept as plain objects.
     */
    private final List<Object> m_loggedOut = new ArrayList<>();
    private final List<OnLoggedInEvent> m_loggedIn = new ArrayList<>();

    @Subscribe
    public void onLoggedOut(OnLoggedOutEvent _event) {
        m_loggedOut.add(_event);
    }

    @Subscribe
    public void onLoggedIn(OnLoggedInEvent _event) {
        m_loggedIn.add(_event);
    }

    @Test
    public void renewalRefusedByTheLoginServerForcesLogout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().clearTobitSession();
        // A stored social account id that the forced logout must also remove.
        Preferences.setPreference(context, "facebook_id", "fb-anna");
        EventBus.getInstance().register(this);
        try {
            // a page token (base64url, no padding) that asks for the password in upper case
            String payload = "{\"PersonID\":\"P-1001\",\"FirstName\":\"A??>\",\"IsUpperCase\":true}";
            // A three-part token: fixed header and signature parts around the payload, encoded as
            // base64url without padding; only the middle part carries this test's data.
            String token = "eyJhbGciOiJIUzI1NiJ9."
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
            LoginManager.getInstance().openTobitSession(token, "anna", "kaffee");
            // Checked right after opening, so the hashed password is stored before any answer from
            // the server arrives.
            assertEquals("6ba59ecae062254a96c6fa6b6e08eac4", Preferences.getPreference(context, Prefs.PASSWORD, null)); // MD5("HurzKAFFEE!")

            // the server knows the password "kaffee" only: Code 2 + ForceLogout
            for (int i = 0; i < 100 && m_loggedOut.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // Exactly one logout event for the refused renewal.
            assertEquals(1, m_loggedOut.size());
            assertFalse(LoginManager.getInstance().isLoggedIn());
            // After the forced logout the stored status is 2, and the password and the social id
            // are both gone.
            assertEquals(2, Preferences.getPreference(context, Prefs.SESSION_STATUS, 0));
            assertNull(Preferences.getPreference(context, Prefs.PASSWORD, null));
            assertNull(Preferences.getPreference(context, "facebook_id", null));
        } finally {
            EventBus.getInstance().unregister(this);
        }
    }

    @Test
    public void renewalRefusedWithoutForcedLogoutStillAnswersTheLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().clearTobitSession();
        // The status is stored as the enum's ordinal int.
        Preferences.setPreference(context, Prefs.SESSION_STATUS, SessionStatus.NOT_LOGGED_IN.ordinal()); // a first sign-in
        // The session is fetched before registering, and the looper is drained, so events from
        // creating it are not recorded.
        Session session = LoginManager.getInstance().getTobitSession();
        ShadowLooper.idleMainLooper();
        EventBus.getInstance().register(this);
        try {
            // a Facebook account the server doesn't know: Code 1, no ForceLogout
            session.openSession(null, "fb-token-unknown");
            // Polls until a login event arrives; a refusal without forced logout must still answer
            // with one, marked unsuccessful.
            for (int i = 0; i < 100 && m_loggedIn.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals(1, m_loggedIn.size());
            assertFalse(m_loggedIn.get(0).isSuccess());
        } finally {
            EventBus.getInstance().unregister(this);
        }
    }
}
