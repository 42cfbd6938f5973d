package com.Renrivo.android.slitte.fragments.New;

import android.widget.ListView;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.TappHost;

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
        ArrayList<News> alNews = DBNewsManager.getInstance().getNews(blog.getTappID(), 0, 20);

        rss.initFragment(); // as SlitteActivity.onPageSelected does
        assertTrue(!alNews.isEmpty());
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == alNews.size()));
        assertEquals(alNews.get(0).getId(), ((News) list.getItemAtPosition(list.getHeaderViewsCount())).getId());
    }
}
