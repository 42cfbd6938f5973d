/*
 * Tests the ticker tapp. It shows as many rows as the database query returns for the first page of
 * 20 news. Clicking the first row opens the web detail activity with that news item's URL. A
 * recycled album row whose news has an empty description shows empty message text, not the text of
 * the row it reuses.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.data.model.News;

import org.json.JSONObject;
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
        // The expected count comes from the same kind of database query, for tapp ID 0 and the
        // first 20 entries.
        int iNews = DBNewsManager.getInstance().getNews(0, 0, 20).size();

        // Guards against a pass with no news to show.
        assertTrue(iNews > 0);
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == iNews));

        int iFirst = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(iFirst, null, list), iFirst, 0);
        Intent detail = shadowOf(ticker.getActivity()).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The news item is compared by URL, the field the detail activity loads.
        assertEquals(((News) list.getItemAtPosition(iFirst)).getUrl(),
                ((News) detail.getParcelableExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA)).getUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumRowWithoutDescriptionShowsNoTextOfTheRecycledRow() throws Exception {
        TickerFragment ticker = (TickerFragment) TappHost.show(TappHost.syncedTab("Ticker"));
        final ListView list = ticker.getListView();
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) > 0));
        // Because the list has header views, its adapter is a HeaderViewListAdapter, and items are
        // added to the adapter it wraps.
        ArrayAdapter<News> adapter = (ArrayAdapter<News>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Two news items of the same type: the first with a description, the second with an empty
        // one.
        adapter.add(new News(new JSONObject("{\"ID\":9001,\"Type\":90,\"Name\":\"Sommerfest\",\"Description\":\"Die Bilder vom Fest\"}")));
        adapter.add(new News(new JSONObject("{\"ID\":9002,\"Type\":90,\"Name\":\"Terrasse\",\"Description\":\"\"}")));

        View row = adapter.getView(adapter.getCount() - 2, null, list);
        // The second getView gets the first row as its convertView, so the adapter reuses that
        // view. The description text must be cleared, not left from the first item.
        row = adapter.getView(adapter.getCount() - 1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tvTickerCardMessage)).getText().toString());
    }
}
