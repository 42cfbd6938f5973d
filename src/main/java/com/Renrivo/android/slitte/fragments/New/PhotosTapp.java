/*
 * Shows the locally stored albums as a list of album cards. getItems reads albums from
 * DBAlbumsManager and turns each into a News of type 90 so the ticker adapter can render it; the
 * base fragment pages through getItems and routes clicks to onListItemClick, which looks the album
 * up again by ID and opens its images. Bus events for album or full updates, and tab changes, hand
 * control back to the base class to reload.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.content.Intent;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListTappFragment;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Fotos-Tapp: die Alben der Location als Album-Karten; ein Klick oeffnet die Bilder des Albums.
 */
public class PhotosTapp extends BaseListTappFragment<News> {

	/** Typ der Album-Karte im TickerListAdapterDefault */
	private static final int NEWS_TYPE_ALBUM = 90;

	@Subscribe
	public void onUpdateCompleteEvent(OnUpdateCompleteEvent _event) {
		// Only album or full updates trigger a reload; other data types leave the list as it is.
		if (_event.getDataType() == Globals.eDataTypes.Album || _event.getDataType() == Globals.eDataTypes.All) {
			super.onServerData();
		}
	}

	@Subscribe
	public void onTabsChangedEvent(OnTabsChangedEvent _event) {
		super.onTabChanged();
	}

	@Override
	protected void initializeAdapter() {
		setAdapter(new TickerListAdapterDefault(getActivity(), new ArrayList<News>()));
	}

	@Override
	protected boolean listValide(Tab _tab) {
		// Returns false for every tab, whatever is passed.
		return false;
	}

	@Override
	protected void checkItems() {
		// Rebuilds the adapter from the database with as many albums as it currently shows,
		// marking each card as already animated before re-adding it; an empty adapter is left
		// untouched.
		int iCount = getAdapter().getCount();
		if (iCount > 0) {
			ArrayList<News> alAlbums = getItems(0, iCount);
			getAdapter().clear();
			for (News news : alAlbums) {
				news.setHasAnimated(true);
				getAdapter().add(news);
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected ArrayList<News> getItems(int _offset, int _limit) {
		ArrayList<News> retval = new ArrayList<News>();
		ArrayList<Album> alAlbums = DBAlbumsManager.getInstance().getAlbums();
		if (alAlbums != null) {
			// A negative offset starts at 0; a limit of 0 or less means all remaining albums.
			// Example: 5 albums, offset 3, limit 10 gives iEnd = min(5, 13) = 5, so indices 3 and
			// 4; an offset past the end yields an empty list.
			int iStart = Math.max(0, _offset);
			int iEnd = _limit > 0 ? Math.min(alAlbums.size(), iStart + _limit) : alAlbums.size();
			for (int i = iStart; i < iEnd; i++) {
				retval.add(albumToNews(alAlbums.get(i)));
			}
		}
		return retval;
	}

	/** Album als Album-Karte (News vom Typ 90) */
	private static News albumToNews(Album _album) {
		News news = new News();
		news.setId(_album.getId());
		news.setType(NEWS_TYPE_ALBUM);
		news.setAlbumID(_album.getId());
		news.setName(_album.getName());
		news.setDescription(_album.getDescription());
		news.setCreationTimestamp(_album.getTimestamp());
		// The image list holds at most the album's one image URL and stays empty when it has none.
		JSONArray jsonImages = new JSONArray();
		if (_album.getImageURL() != null) {
			jsonImages.put(_album.getImageURL());
		}
		news.setImageUrls(jsonImages);
		return news;
	}

	@Override
	protected Intent onListItemClick(News _item) {
		Intent intent = null;
		// The album is fetched again by ID, so a card whose album is no longer in the database
		// yields null instead of an intent.
		Album album = DBAlbumsManager.getInstance().getAlbum(_item.getAlbumID());
		if (album != null) {
			intent = new Intent(SlitteApp.getAppContext(), PhotoAlbumImagesActivity.class);
			intent.putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, album);
		}
		return intent;
	}

	@Override
	protected Intent onListItemLongClick(News _item) {
		return null;
	}

	@Override
	protected boolean isSameItem(News _item1, News _item2) {
		// Cards match by album ID, the same value albumToNews also sets as the News ID.
		return _item1.getAlbumID() == _item2.getAlbumID();
	}
}
