package com.Renrivo.android.slitte.service;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.slitte.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SlitteDataServiceTest {

    @Test
    public void syncOfAllDataFillsTabsAndTicker() {
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();

        assertNotNull(DBTabsManager.getInstance().getTab("Ticker"));
        assertFalse(DBNewsManager.getInstance().getNews(0, 0, 10).isEmpty());
    }
}
