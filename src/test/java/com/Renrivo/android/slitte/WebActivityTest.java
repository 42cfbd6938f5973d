/*
 * Checks that the web screen loads the URL and shows the title it is given. The first case starts
 * it from call 31 on the main screen's welcome page. The second case has an already running screen
 * receive a second page as a new intent.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void pageOpenedByAChaynsCallIsShownWithItsTitle() {
        WelcomeTappHost host = WelcomeTappHost.start();
        String url = System.getProperty("slitte.server") + "/pages/welcome.html";

        // Call 31 carries the URL and the title as quoted arguments. The main screen answers by
        // starting an activity, and Robolectric only records that intent, so the test takes it
        // from the started-activity queue and builds the web screen from it.
        host.call("chayns://chaynsCall(31,'" + url + "','Speisekarte')");
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // pageIn returns the first web page view anywhere in the screen, without regard to its
        // tab.
        assertEquals(url, shadowOf(WelcomeTappHost.pageIn(web)).getLastLoadedUrl());
        assertEquals("Speisekarte", String.valueOf(web.getActionBar().getTitle()));
    }

    /** the shown page opens another page (singleTop: the running screen gets it as a new intent) */
    @Test
    public void pageOpenedWhileTheScreenRunsReplacesTheShownPage() {
        String first = System.getProperty("slitte.server") + "/pages/welcome.html";
        String second = System.getProperty("slitte.server") + "/pages/karte.html";
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, new Intent(SlitteApp.getAppContext(), WebActivity.class)
                .putExtra(WebActivity.INTENT_EXTRA_URL_EXTERN, first).putExtra(WebActivity.INTENT_EXTRA_TITLE, "Willkommen")).setup();
        ShadowLooper.idleMainLooper();

        // The pause, newIntent and resume steps follow how a running singleTop activity receives
        // an intent. The same instance must then load the second URL and show the second title.
        controller.pause().newIntent(new Intent(SlitteApp.getAppContext(), WebActivity.class)
                .putExtra(WebActivity.INTENT_EXTRA_URL_EXTERN, second).putExtra(WebActivity.INTENT_EXTRA_TITLE, "Speisekarte")).resume();
        ShadowLooper.idleMainLooper();

        // controller.get() is still the instance built above, so this shows that the page was
        // replaced rather than a new screen being built.
        assertEquals(second, shadowOf(WelcomeTappHost.pageIn(controller.get())).getLastLoadedUrl());
        assertEquals("Speisekarte", String.valueOf(controller.get().getActionBar().getTitle()));
    }
}
