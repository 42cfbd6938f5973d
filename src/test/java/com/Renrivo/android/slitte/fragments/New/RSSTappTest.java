/*
 * Tests the RSS tapp. After initialisation, it lists the news the database holds for its tapp ID,
 * in the same order. A tab update that adds a hint text makes the text view in the list's header
 * visible with that text.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBTabsManager;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.TappHost;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RSSTappTest {

    @Test
    public void selectedRssTappShowsTheEntriesOfItsTapp() throws Exception {
        Tab blog = TappHost.syncedTab("Blog");
        RSSTapp rss = (RSSTapp) TappHost.show(blog);
        final ListView list = rss.getListView();
        // The expected rows come straight from the database: the first 20 news of this tab's tapp
        // ID.
        ArrayList<News> alNews = DBNewsManager.getInstance().getNews(blog.getTappID(), 0, 20);

        rss.initFragment(); // as SlitteActivity.onPageSelected does
        // Guards against a pass with nothing to compare, should the sync have stored no entries.
        assertTrue(!alNews.isEmpty());
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == alNews.size()));
        // The first data row after the headers must be the first database entry, which proves the
        // order and not only the count.
        assertEquals(alNews.get(0).getId(), ((News) list.getItemAtPosition(list.getHeaderViewsCount())).getId());
    }

    /** the tapp had no hint text; a tab update brings one: the list's head shows it */
    @Test
    public void hintTextAddedByATabUpdateIsShown() throws Exception {
        Tab blog = TappHost.syncedTab("Blog");
        RSSTapp rss = (RSSTapp) TappHost.show(blog);
        // The hint view belongs to the list's header, so it is found through the list view.
        TextView hint = (TextView) rss.getListView().findViewById(R.id.tvText);
        assertEquals(View.GONE, hint.getVisibility());

        blog.setHintText("Neues aus dem Café");
        // The tab is stored before the event is posted, so the stored tab already carries the hint
        // text when the event is handled.
        DBTabsManager.getInstance().addTab(blog);
        EventBus.getInstance().post(new OnTabsChangedEvent(false, false));

        // The update reaches the view asynchronously, so the visibility is polled rather than read
        // once.
        assertTrue(TappHost.waitFor(() -> hint.getVisibility() == View.VISIBLE));
        assertEquals("Neues aus dem Café", hint.getText().toString());
    }
}
