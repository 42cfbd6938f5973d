/*
 * Shows the synced Info tab in a test host and checks the exact address its web view loads after a
 * reload.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.TappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {

    @Test
    public void infoTabBecomesWebTappOnTheInfoPage() {
        // Kiosk mode is off, so the expected address ends with KioskMode=0.
        SlitteApp.setIsKioskMode(false);
        NewURLFragment info = (NewURLFragment) TappHost.show(TappHost.syncedTab("Info"));
        info.getWebView().reload(false); // as SlitteActivity.onPageSelected does

        // The base comes from the slitte.server system property, so the test needs that property
        // set.
        assertEquals(System.getProperty("slitte.server") + "/slitte/InfoTab.aspx?SiteID=60021-08255&AppName=slitte&SysName=Android&Version=1&KioskMode=0",
                shadowOf(info.getWebView()).getLastLoadedUrl());
    }
}
