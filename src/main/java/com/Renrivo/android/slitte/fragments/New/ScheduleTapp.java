/*
 * Lists events from DBEventsManager as News items, limited to e-tickets when the tab name is
 * "etickets", reusing the paging, header and click handling of BaseListTappFragment. A
 * changed-events bus message triggers onServerData, which, with listValide returning false,
 * rebuilds the adapter and then runs checkItems to sync rows with the database. A tap opens
 * WebDetailActivity with the stored Event; a long press shows a toast and adds the event to the
 * calendar.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.content.Intent;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseListTappFragment;
import com.Renrivo.android.slitte.network.events.OnEventsChangedEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ScheduleTapp extends BaseListTappFragment<News> {

    @Subscribe
    public void onEventsChangedEvent(OnEventsChangedEvent _event) {
        super.onServerData();
    }

    @Subscribe
    public void onTabsChangedEvent(OnTabsChangedEvent _event) {
        super.onTabChanged();
    }

    @Override
    protected void initializeAdapter() {
        setAdapter(new TickerListAdapterDefault(getActivity(), new ArrayList<News>(), false));
    }

    /**
     * Returning false sends every onServerData call down the rebuild path in the base class.
     */
    @Override
    protected boolean listValide(Tab _tab) {

        return false;
    }

    @Override
    protected boolean isSameItem(News _item1, News _item2) {
        return _item1.getId() == _item2.getId();
    }

    @Override
    protected Intent onListItemLongClick(News _item) {
        Toast.makeText(SlitteApp.getAppContext(), SlitteApp.getAppContext().getString(R.string.add_event_to_calendar), Toast.LENGTH_LONG).show();
        Event event = DBEventsManager.getInstance().getEvent(_item.getId());

        if (event != null) {
            StaticMethods.addEventToCalendar(event, getActivity(), false);
        }

        // Null means the base class starts no activity after the long press.
        return null;
    }

    @Override
    protected ArrayList<News> getItems(int _offset, int _limit) {

        // Offset and limit come from the base class's scroll paging; each Event is wrapped in a
        // new News for the adapter.
        ArrayList<Event> events = DBEventsManager.getInstance().getEvents(isETicketTapp(), _offset, _limit);

        ArrayList<News> retval = new ArrayList<>();
        if (events != null && events.size() > 0) {
            for (Event event : events) {
                retval.add(new News(event));
            }
        }
        return retval;
    }

    @Override
    protected void checkItems() {
        if (getAdapter().getCount() > 0) {
            int i;
            int count = 0;

            // Finds the index of the first News row; count stays 0 if none is found.
            for (i = 0; i < getAdapter().getCount(); i++) {
                if (getAdapter().getItem(i) instanceof News) {
                    count = i;
                    break;
                }
            }

            // Loads, keyed by id, as many events as the adapter holds from that index on; for
            // example, 25 rows from index 0 fetch the first 25 events.
            LongSparseArray<Event> newItems = DBEventsManager.getInstance().getEventsAsHashMap(isETicketTapp(), 0, getAdapter().getCount() - count);

            ArrayList<News> removeList = new ArrayList<News>();

            // Rows missing from the map are only collected here, because removing inside the loop
            // would shift the indices being walked; matched rows take fresh values and leave the
            // map, so it ends holding only events not yet shown.
            for (i = count; i < getAdapter().getCount(); i++) {
                Event event = newItems.get(getAdapter().getItem(i).getId());

                if (event == null) {
                    removeList.add(getAdapter().getItem(i));
                } else {
                    News news = convertEventToNews(event);
                    news.setHasAnimated(true);

                    getAdapter().getItem(i).setAllValues(news);
                    newItems.remove(getAdapter().getItem(i).getId());
                }
            }

            for (News news : removeList) {
                getAdapter().remove(news);
            }

            // Each remaining event is inserted at the top, so the last map entry ends up first.
            for (i = 0; i < newItems.size(); i++) {
                News newNews = convertEventToNews(newItems.valueAt(i));
                getAdapter().insert(newNews, 0);
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    private News convertEventToNews(Event _event) {
        Logger.enter();
        News retval = null;

        if (_event != null) {
            retval = new News(_event);
        }
        return retval;
    }

    private boolean isETicketTapp() {
        // Case-insensitive, so "ETickets" also selects the e-ticket list.
        return getTab().getName().equalsIgnoreCase("etickets");
    }

    @Override
    protected Intent onListItemClick(News _item) {
        Intent intent = null;
        // No Intent, and so no activity start, when the event is no longer in the database.
        Event event = DBEventsManager.getInstance().getEvent(_item.getId());

        if (event != null) {
            intent = new Intent(SlitteApp.getAppContext(), WebDetailActivity.class);
            intent.putExtra("INTENT_EXTRA_EVENT_DATA", event);
        }
        return intent;
    }

}
