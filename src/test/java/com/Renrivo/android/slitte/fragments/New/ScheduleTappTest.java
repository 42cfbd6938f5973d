/*
 * Checks that the scheduler tapp lists as many rows as the first page of 20 events in the
 * database. Clicking the first row starts the web detail activity, and the event passed as a
 * parcelable extra has that row's ID.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.content.Intent;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.fragments.TappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTappTest {

    @Test
    public void selectedSchedulerShowsEventsAndOpensDetail() throws Exception {
        ScheduleTapp schedule = (ScheduleTapp) TappHost.show(TappHost.syncedTab("Scheduler"));
        final ListView list = schedule.getListView();
        // Counted before initFragment, from the database query whose size the list must match.
        int iEvents = DBEventsManager.getInstance().getEvents(false, 0, 20).size();

        schedule.initFragment(); // as SlitteActivity.onPageSelected does
        // Makes sure there are events to show, so an empty list cannot pass the row check.
        assertTrue(iEvents > 0);
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == iEvents));

        int iFirst = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(iFirst, null, list), iFirst, 0);
        Intent detail = shadowOf(schedule.getActivity()).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row is read as News and the extra as Event; only their IDs are compared.
        assertEquals(((News) list.getItemAtPosition(iFirst)).getId(), ((Event) detail.getParcelableExtra("INTENT_EXTRA_EVENT_DATA")).getId());
    }
}
