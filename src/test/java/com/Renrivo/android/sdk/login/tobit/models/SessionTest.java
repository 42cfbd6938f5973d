/*
 * Checks that a stored login survives a renewal that cannot reach the server. The test plants a
 * logged-in session in preferences and asks LoginManager for the session. While registered on the
 * app's event bus, it then waits for the OnLoggedInEvent. Each event is recorded in m_loggedIn,
 * and afterwards the test checks the login state, the token, the person id and the services that
 * were started.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNet;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own sandbox (the extra instrumented package only sets it apart), so that TobitLoginNet reads the server setting
 * anew here: the login service is out of reach for this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.Renrivo.android.sdk.login.tobit.offline")
public class SessionTest {

    /**
     * The test expects getWebToken to return this exact string after the renewal, so it must not
     * be changed on its own.
     */
    private static final String STORED_TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJQZXJzb25JRCI6IlAtMTAwMSJ9.c2ln"; // {"PersonID":"P-1001"}

    /**
     * Filled by onLoggedIn on the bus; the wait loop polls its size.
     */
    private final List<OnLoggedInEvent> m_loggedIn = new ArrayList<>();

    /**
     * The bus calls this for each posted OnLoggedInEvent while this instance is registered.
     */
    @Subscribe
    public void onLoggedIn(OnLoggedInEvent _event) {
        m_loggedIn.add(_event);
    }

    @Test
    public void renewalWithoutNetworkKeepsTheStoredLogin() throws Exception {
        // Saved so that the finally block can put back the server setting that other tests use.
        String server = System.getProperty("slitte.server");
        System.setProperty("slitte.server", "http://127.0.0.1:9");
        try {
            // Built while the property names a local address, so the setting it reads is that one;
            // the real value is restored at once, even if construction throws.
            new TobitLoginNet();
        } finally {
            System.setProperty("slitte.server", server);
        }
        Context context = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().clearTobitSession();
        // the login stored by an earlier start
        Preferences.setPreference(context, Prefs.SESSION_STATUS, SessionStatus.LOGGED_IN.ordinal());
        Preferences.setPreference(context, Prefs.LOGIN_TYPE, LoginTypes.TOBIT.ordinal());
        Preferences.setPreference(context, Prefs.WEB_TOKEN, STORED_TOKEN);
        Preferences.setPreference(context, Prefs.ALIAS, "anna");
        Preferences.setPreference(context, Prefs.PASSWORD, "dc96a3f2cd1b2e1f8b380f20d44031aa");
        // Clears the record of started services, so the later scan sees only those started by this
        // renewal.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Registered before getTobitSession, so an event posted during the call is not missed.
        EventBus.getInstance().register(this);
        try {
            LoginManager.getInstance().getTobitSession();
            for (int i = 0; i < 100 && m_loggedIn.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // Exactly one event is expected, and it must report success even though the server was
            // out of reach.
            assertEquals(1, m_loggedIn.size());
            assertTrue(m_loggedIn.get(0).isSuccess());
            assertTrue(LoginManager.getInstance().isLoggedIn());
            assertEquals(STORED_TOKEN, LoginManager.getInstance().getWebToken());
            assertEquals("P-1001", LoginManager.getInstance().getPersonID());
            List<String> services = new ArrayList<>();
            Intent service;
            // Drains the queue of started services until getNextStartedService returns null; the
            // class names also serve as the failure message.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(service.getComponent().getClassName());
            }
            assertTrue(services.toString(), services.contains(QRCodeUpdateService.class.getName()));
        } finally {
            // Unregistered in finally, so the bus does not keep this test instance after a
            // failure.
            EventBus.getInstance().unregister(this);
        }
    }
}
