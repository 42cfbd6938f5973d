package com.Renrivo.android.slitte;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void pageOpenedByAChaynsCallIsShownWithItsTitle() {
        WelcomeTappHost host = WelcomeTappHost.start();
        String url = System.getProperty("slitte.server") + "/pages/welcome.html";

        host.call("chayns://chaynsCall(31,'" + url + "','Speisekarte')");
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(url, shadowOf((WebView) WelcomeTappHost.pageIn(web)).getLastLoadedUrl());
        assertEquals("Speisekarte", String.valueOf(web.getActionBar().getTitle()));
    }
}
