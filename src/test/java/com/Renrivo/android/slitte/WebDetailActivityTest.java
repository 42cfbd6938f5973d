/*
 * Checks the detail screen for events and news, using data loaded by running the data service on
 * the test thread. For an event, the page URL is loaded, the formatted start time becomes the
 * title, and the share button builds a chooser around a send intent that carries the URL. A news
 * entry delivered as a new intent must replace the shown page.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.service.SlitteDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebDetailActivityTest {

    @Test
    public void eventDetailShowsTheEventPageUnderItsDateAndSharesItsUrl() {
        // handleIntent runs the service's work synchronously, so the events are already stored
        // when the next line reads them.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Events)).create().handleIntent();
        // Takes the first of up to 10 events from offset 0; if the sample data held no event,
        // get(0) would throw.
        Event event = DBEventsManager.getInstance().getEvents(false, 0, 10).get(0);
        Intent intent = new Intent(SlitteApp.getAppContext(), WebDetailActivity.class).putExtra(WebDetailActivity.INTENT_EXTRA_EVENT_DATA, event);

        WebDetailActivity detail = Robolectric.buildActivity(WebDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(event.getURL(), shadowOf(WelcomeTappHost.pageIn(detail)).getLastLoadedUrl());
        // The expected title uses the same helper with the same five flags; if the screen formats
        // the date differently, this check fails.
        assertEquals(StaticMethods.getTimeStringUTC(event.getStartTimeInt(), false, true, true, true, false),
                String.valueOf(detail.getActionBar().getTitle()));

        // the window builds the options menu; the share item's action view is the share button
        Menu menu = new RoboMenu(detail);
        // Setup does not hand this test a filled menu, so a RoboMenu is created and the activity
        // fills it as the window would for the options panel.
        detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The share action is reached through a click on the item's action view, not through
        // onOptionsItemSelected.
        menu.findItem(R.id.menu_item_ticker_share).getActionView().performClick();

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(event.getURL(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** a news entry opened while an event's detail is shown: the detail screen shows the news page */
    @Test
    public void newsOpenedWhileTheDetailIsShownReplacesItsPage() {
        // Requests all data types, so that both events and news are stored.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
        Event event = DBEventsManager.getInstance().getEvents(false, 0, 10).get(0);
        ActivityController<WebDetailActivity> controller = Robolectric.buildActivity(WebDetailActivity.class,
                new Intent(SlitteApp.getAppContext(), WebDetailActivity.class).putExtra(WebDetailActivity.INTENT_EXTRA_EVENT_DATA, event)).setup();
        ShadowLooper.idleMainLooper();
        News news = DBNewsManager.getInstance().getNews(5001);
        news.setUrl(System.getProperty("slitte.server") + "/pages/fruehstueck.html");

        // The same pause, newIntent and resume steps are used to deliver the news entry to the
        // running screen.
        controller.pause().newIntent(new Intent(SlitteApp.getAppContext(), WebDetailActivity.class)
                .putExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA, news)).resume();
        ShadowLooper.idleMainLooper();

        assertEquals(news.getUrl(), shadowOf(WelcomeTappHost.pageIn(controller.get())).getLastLoadedUrl());
    }
}
