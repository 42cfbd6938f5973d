/*
 * Tests the web tapp fragment through its web view's last loaded URL. A pull refresh appends the
 * additional params, and refreshes without them once the tapp's URL param is removed from
 * SlitteApp. A fragment re-added with a replaced tab loads the new URL. Markers in the URL are
 * handled: one switches pull-to-refresh off, and the others are replaced by the location ID and
 * the OS name.
 */
package com.Renrivo.android.slitte.fragments;

import android.support.v4.app.FragmentManager;

import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewURLFragmentTest {

    @Test
    public void webTappLoadsTabUrlWithTappParamsAndReloadsOnPull() {
        Tab tab = TappHost.syncedTab("Willkommen");
        // With this flag, showing the fragment loads the page at once, so there is a last loaded
        // URL to compare.
        tab.setLoadOnFirstShow(true); // as SectionPagerAdapter does for the first page
        NewURLFragment web = (NewURLFragment) TappHost.show(tab);
        // The server base comes from the slitte.server system property.
        String strPage = System.getProperty("slitte.server") + "/pages/welcome.html";
        assertEquals(strPage, shadowOf(web.getWebView()).getLastLoadedUrl());

        web.getWebView().setAdditionalParams("?RenewToken=true"); // as SlitteActivity does for OnSelectTapEvent's URL params
        web.getRefreshableView().onRefresh(); // the pull gesture's listener
        // The params string is appended verbatim to the page URL.
        assertEquals(strPage + "?RenewToken=true", shadowOf(web.getWebView()).getLastLoadedUrl());

        // Removing the tapp's param from SlitteApp also removes the params set on the web view, as
        // the next refresh's bare URL shows.
        SlitteApp.removeTappURLParam(tab.getTappID());
        web.getRefreshableView().onRefresh();
        assertEquals(strPage, shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    /** the pager hands the fragment the synced tab with a new URL; the page leaves the pager's range and comes back */
    @Test
    public void newTabIsLoadedWhenThePageIsShownAgain() {
        Tab tab = TappHost.syncedTab("Willkommen");
        tab.setLoadOnFirstShow(true);
        NewURLFragment web = (NewURLFragment) TappHost.show(tab);
        Tab update = DBTabsManager.getInstance().getTab("Willkommen");
        update.setUrl(System.getProperty("slitte.server") + "/pages/start.html");
        update.setLoadOnFirstShow(true);

        web.setTab(update); // as SectionPagerAdapter.getItem does
        FragmentManager manager = web.getFragmentManager();
        // Removing and re-adding the same fragment through its manager tears its view down and
        // builds it again, and the rebuilt view loads the tab handed over by setTab.
        manager.beginTransaction().remove(web).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().add(android.R.id.content, web).commit();
        manager.executePendingTransactions();

        assertEquals(update.getUrl(), shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void disablePullToRefreshMarkerTurnsPullOffAndPlaceholdersAreFilled() {
        Tab tab = TappHost.syncedTab("Willkommen");
        // For example, "?l=##LocationID##&os=##os####disablepulltorefresh##" becomes
        // "?l=7001&os=Android": the location ID from the synced data and the OS name fill in, and
        // the pull marker is removed.
        tab.setUrl(tab.getUrl() + "?l=##LocationID##&os=##os####disablepulltorefresh##");
        tab.setLoadOnFirstShow(true);
        NewURLFragment web = (NewURLFragment) TappHost.show(tab);

        assertFalse(web.getRefreshableView().isEnabled());
        assertEquals(System.getProperty("slitte.server") + "/pages/welcome.html?l=7001&os=Android", shadowOf(web.getWebView()).getLastLoadedUrl());
    }
}
