package com.Renrivo.android.slitte.fragments;

import android.content.Intent;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.data.model.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TickerFragmentTest {

    @Test
    public void tickerTabShowsLocationNewsAndOpensDetail() throws Exception {
        final TickerFragment ticker = (TickerFragment) TappHost.show(TappHost.syncedTab("Ticker"));
        final ListView list = ticker.getListView();
        int iNews = DBNewsManager.getInstance().getNews(0, 0, 20).size();

        assertTrue(iNews > 0);
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == iNews));

        int iFirst = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(iFirst, null, list), iFirst, 0);
        Intent detail = shadowOf(ticker.getActivity()).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((News) list.getItemAtPosition(iFirst)).getUrl(),
                ((News) detail.getParcelableExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA)).getUrl());
    }
}
