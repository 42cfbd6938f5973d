/*
 * Checks DebugActivity's three check boxes: test server, payment sandbox and pro mode. After they
 * are clicked, a UserActivity and a PayPalWebDialogActivity are built, and loaded reads the URL
 * that each one's web page opened. The @After sets SlitteApp's static sandbox flag back to false.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @After
    public void sandboxOff() {
        SlitteApp.m_bUseSandboxPayPalURL = false;
    }

    @Test
    public void debugSwitchesSendUserPageToQaAndPayPalToSandboxAndTurnOnProMode() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        debug.findViewById(R.id.cbActivityDebugUseTestServer).performClick();
        debug.findViewById(R.id.cbActivityDebugPayPalSandbox).performClick();
        debug.findViewById(R.id.cbActivityDebugProModus).performClick();

        String user = loaded(Robolectric.buildActivity(UserActivity.class).setup().get());
        // The user page must carry both the debug path and Debug=true; the URL itself is the
        // failure message.
        assertTrue(user, user.contains("/ChaynsPBA/Home/Index") && user.contains("Debug=true"));
        // A top-up intent with an amount and a person id, so the dialog has a page to load.
        Intent topUp = new Intent(debug, PayPalWebDialogActivity.class)
                .putExtra(PayPalWebDialogActivity.INTENT_EXTRA_AMOUNT, "10").putExtra(PayPalWebDialogActivity.INTENT_EXTRA_PERSON_ID, "P-1001");
        String payPal = loaded(Robolectric.buildActivity(PayPalWebDialogActivity.class, topUp).setup().get());
        assertTrue(payPal, payPal.contains("Sandbox=1"));
        assertTrue(SlitteApp.isSlittePro());
    }

    /**
     * Idles the main looper so that a page load posted during setup runs, then returns the web
     * view's last loaded URL. String.valueOf turns a null URL into "null", so contains fails with
     * a message rather than a NullPointerException.
     */
    private static String loaded(android.app.Activity _activity) {
        ShadowLooper.idleMainLooper();
        return String.valueOf(shadowOf(WelcomeTappHost.pageIn(_activity)).getLastLoadedUrl());
    }
}
