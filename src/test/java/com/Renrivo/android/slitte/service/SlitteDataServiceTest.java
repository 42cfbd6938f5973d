/*
 * Runs SlitteDataService under Robolectric and checks what it leaves in the databases and on the
 * event bus. The first test does a full sync and expects a Ticker tab and stored news. The second
 * does a full sync first, so there is news that could be lost. It then points the slitte.server
 * property at an unreachable local port and asks for a Ticker-only sync. It expects exactly one
 * failed OnUpdateCompleteEvent for Ticker and an unchanged news count.
 */
package com.Renrivo.android.slitte.service;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlitteDataServiceTest {

    @Test
    public void syncOfAllDataFillsTabsAndTicker() {
        // create().handleIntent() calls onHandleIntent on the test thread, so the databases are
        // filled before the asserts below run.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();

        assertNotNull(DBTabsManager.getInstance().getTab("Ticker"));
        assertFalse(DBNewsManager.getInstance().getNews(0, 0, 10).isEmpty());
    }

    @Test
    public void failedSyncReportsFailureAndKeepsTheStoredTicker() {
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
        // Baseline taken after a successful sync; the same getNews(0, 0, 0) call is repeated at
        // the end, so any news the failed sync removed would show as a smaller size.
        int iStored = DBNewsManager.getInstance().getNews(0, 0, 0).size();
        assertTrue(iStored > 0);
        List<OnUpdateCompleteEvent> completed = new ArrayList<>();
        // Otto finds @Subscribe methods by reflection on the registered object, so an anonymous
        // class with a public handler is enough to collect the events.
        Object listener = new Object() {
            @Subscribe
            public void onUpdateComplete(OnUpdateCompleteEvent _event) {
                completed.add(_event);
            }
        };
        String strServer = System.getProperty("slitte.server");
        System.setProperty("slitte.server", "http://127.0.0.1:1");   // nothing listens there
        EventBus.getInstance().register(listener);
        try {
            Robolectric.buildIntentService(SlitteDataService.class,
                    SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker)).create().handleIntent();
        } finally {
            EventBus.getInstance().unregister(listener);
            // Restoring in finally keeps the unreachable server address from reaching later tests
            // that run in the same JVM.
            System.setProperty("slitte.server", strServer);
        }

        assertEquals(1, completed.size());
        assertEquals(Globals.eDataTypes.Ticker, completed.get(0).getDataType());
        assertFalse(completed.get(0).isSuccess());
        assertEquals(iStored, DBNewsManager.getInstance().getNews(0, 0, 0).size());
    }
}
