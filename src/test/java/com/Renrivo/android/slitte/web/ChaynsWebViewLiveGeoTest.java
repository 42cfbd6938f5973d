/*
 * Checks the position updates behind chaynsCall id 14. A callback name switches them on, and each
 * fix reaches the page as a javascript: URL. A null callback, or paging away from the tapp, stops
 * them. Fixes are injected through Robolectric's LocationManager shadow after the fine-location
 * permission is granted. The test also checks that the WebChromeClient allows browser geolocation
 * for the slitte.server origin and refuses another site.
 */
package com.Renrivo.android.slitte.web;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import android.support.v4.view.ViewPager;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WelcomeTappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChaynsWebViewLiveGeoTest {

    @Test
    public void positionFixReachesThePagesGeoCallback() {
        // Granted before the host starts, so any permission check made during the calls below sees
        // fine location as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(14,'onGeo()')");
        ShadowLooper.idleMainLooper();
        fix(52.0762, 7.0071, 3f);

        // The arguments are longitude first, then latitude, then speed, all as strings; the float
        // 3f is written as "3.0".
        assertEquals("javascript:onGeo(\"7.0071\",\"52.0762\",\"3.0\")", host.lastLoaded());

        // the tapp's own page may read the position in the browser too, another site may not
        List<Boolean> allowed = new ArrayList<>();
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> allowed.add(allow);
        WebChromeClient chrome = shadowOf(host.page).getWebChromeClient();
        // The answer callback records each allow flag in order, so the list must read true for the
        // server origin, then false for the other site.
        chrome.onGeolocationPermissionsShowPrompt(System.getProperty("slitte.server") + "/", answer);
        chrome.onGeolocationPermissionsShowPrompt("http://club.example/", answer);
        assertEquals(Arrays.asList(true, false), allowed);
    }

    @Test
    public void leavingThePageOrSwitchingOffStopsTheFixes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(14,'onGeo()')");
        // A null callback for id 14 switches updates off, so the next fix must not load an onGeo
        // call.
        host.call("chayns://chaynsCall(14,null)");
        fix(52.0, 7.0, 0f);
        // String.valueOf turns a null lastLoaded into the text "null", so the check holds even
        // when nothing was loaded.
        assertEquals("switched off by the page", false, String.valueOf(host.lastLoaded()).startsWith("javascript:onGeo"));

        host.call("chayns://chaynsCall(14,'onGeo()')");
        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.main_view_pager);
        // Switching to item 1 without animation and idling lets the page's leave handling run
        // before the next fix arrives.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        fix(52.1, 7.1, 0f);
        assertEquals("page left", false, String.valueOf(host.lastLoaded()).startsWith("javascript:onGeo"));
    }

    /**
     * Enables the GPS provider, pushes one location to the registered listeners through the
     * shadow, then idles the main looper so posted work reaches the page.
     */
    private static void fix(double _lat, double _lng, float _speed) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(_lat);
        location.setLongitude(_lng);
        location.setSpeed(_speed);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
