/*
 * Lists the news entries of this tab's tapp from DBNewsManager, paged by the base fragment through
 * getItems. The adapter is chosen once in initializeAdapter from the tab's RSS display type; a
 * click opens an entry that has a URL in WebDetailActivity. Bus events for ticker or full updates,
 * and tab changes, make the base class reload.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.content.Intent;
import android.text.TextUtils;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterShort;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListTappFragment;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * RSS-Tapp (TappTypeID 6): die Eintraege des Tapps aus der Datenbank,
 * als Karten oder (RSSDisplayType 1) als kurze Liste.
 */
public class RSSTapp extends BaseListTappFragment<News> {

	@Subscribe
	public void onUpdateCompleteEvent(OnUpdateCompleteEvent _event) {
		// Only ticker or full updates reload this list; other data types are ignored.
		if (_event.getDataType() == Globals.eDataTypes.Ticker || _event.getDataType() == Globals.eDataTypes.All) {
			super.onServerData();
		}
	}

	@Subscribe
	public void onTabsChangedEvent(OnTabsChangedEvent _event) {
		super.onTabChanged();
	}

	@Override
	protected void initializeAdapter() {
		// Display type 1 selects the short list; any other value, or no tab yet, uses the card
		// adapter.
		if (getTab() != null && getTab().getRssDisplayType() == 1) {
			setAdapter(new TickerListAdapterShort(getActivity(), new ArrayList<News>()));
		} else {
			setAdapter(new TickerListAdapterDefault(getActivity(), new ArrayList<News>()));
		}
	}

	@Override
	protected boolean listValide(Tab _tab) {
		// neue Eintraege: Liste neu aufbauen
		return false;
	}

	@Override
	protected void checkItems() {
		// Reloads as many entries as are shown from the database, marks them as animated and
		// replaces the adapter content; an empty adapter is left as it is.
		int iCount = getAdapter().getCount();
		if (iCount > 0) {
			ArrayList<News> alNews = getItems(0, iCount);
			getAdapter().clear();
			for (News news : alNews) {
				news.setHasAnimated(true);
				getAdapter().add(news);
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected ArrayList<News> getItems(int _offset, int _limit) {
		// A negative offset becomes 0 and the limit goes to the database manager as given;
		// getTab() must already be set here.
		return DBNewsManager.getInstance().getNews(getTab().getTappID(), Math.max(0, _offset), _limit);
	}

	@Override
	protected Intent onListItemClick(News _item) {
		Intent intent = null;
		// Entries without a URL, null or empty, return no intent.
		if (!TextUtils.isEmpty(_item.getUrl())) {
			intent = new Intent(SlitteApp.getAppContext(), WebDetailActivity.class);
			intent.putExtra(WebDetailActivity.INTENT_EXTRA_NEWS_DATA, _item);
		}
		return intent;
	}

	@Override
	protected Intent onListItemLongClick(News _item) {
		return null;
	}

	@Override
	protected boolean isSameItem(News _item1, News _item2) {
		// Entries match by news ID.
		return _item1.getId() == _item2.getId();
	}
}
