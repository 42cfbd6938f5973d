/*
 * Shows the location news from the local database (tapp id 0) in a list whose header holds an
 * optional banner image. For logged-in users outside Slitte Pro, the header also shows an account
 * QR code with the user's name. BaseListTappFragment drives the list and calls the overridden
 * hooks for adapter choice, item loading, item identity and clicks; server update and tab change
 * events feed back into it. A Timer rebuilds the QR code every minute off the UI thread. It is
 * started through showAdBannerChanged, stopped on pause, and each new bitmap is posted to the UI
 * thread.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebDetailActivity;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterDefault;
import com.Renrivo.android.slitte.adapters.Ticker.TickerListAdapterShort;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListTappFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticker-Tapp: die Neuigkeiten der Location (DBNewsManager, Tapp 0).
 * Im Kopf das Ticker-Bild der Location (Banner) und fuer angemeldete Nutzer der QR-Code ihres Kontos,
 * der regelmaessig mit neuem Zeitstempel erzeugt wird, solange der Ticker sichtbar ist.
 */
public class TickerFragment extends BaseListTappFragment<News> {

	/** Tapp-Id der Location-Neuigkeiten in der Datenbank */
	private static final int LOCATION_TICKER_TAPP_ID = 0;
	/** Typ der Album-Karte */
	private static final int NEWS_TYPE_ALBUM = 90;
	/**
	 * 60 * 1000 ms, so the code is regenerated once a minute and its timestamp stays within about
	 * a minute of the current time.
	 */
	private static final long QR_CODE_UPDATE_INTERVAL = 60 * 1000;
	/**
	 * Bitmap size in pixels for the generated code; it is scaled into the 160 dp view made in
	 * createBannerView.
	 */
	private static final int QR_CODE_SIZE = 256;

	private LinearLayout m_llBanner = null;
	private ImageView m_ivBanner = null;
	private ImageView m_ivQRCode = null;
	private TextView m_tvQRCodeName = null;
	/**
	 * Non-null exactly while QR updates are scheduled. The UI callback in updateQRCode reads it to
	 * drop bitmaps that arrive after a stop.
	 */
	private Timer m_qrCodeTimer = null;

	@Subscribe
	public void onUpdateCompleteEvent(OnUpdateCompleteEvent _event) {
		// Only ticker, all and tab updates refresh the list; updates of any other data type are
		// ignored.
		if (_event.getDataType() == Globals.eDataTypes.Ticker || _event.getDataType() == Globals.eDataTypes.All
				|| _event.getDataType() == Globals.eDataTypes.Tabs) {
			super.onServerData();
		}
	}

	@Subscribe
	public void onTabsChangedEvent(OnTabsChangedEvent _event) {
		super.onTabChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		// Kopf mit Banner und QR-Code vor den Eintraegen
		getListView().addHeaderView(createBannerView(), null, false);
		// Runs after the header was added, because on older Android versions a ListView accepts
		// header views only before an adapter is set. The false argument keeps the header from
		// being selectable.
		super.onActivityCreated(savedInstanceState);

		// der Ticker ist die Startseite: Eintraege gleich laden
		initFragment();
		// Fills the header right away instead of waiting for the first resume.
		showAdBannerChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when the header exists and the fragment is marked visible to the user, so
		// a hidden ticker does not start the QR timer.
		if (m_llBanner != null && getUserVisibleHint()) {
			showAdBannerChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops regeneration while paused; onResume restarts it through showAdBannerChanged.
		stopQRCodeTimer();
	}

	private View createBannerView() {
		m_llBanner = new LinearLayout(getActivity());
		m_llBanner.setOrientation(LinearLayout.VERTICAL);
		m_llBanner.setGravity(Gravity.CENTER_HORIZONTAL);

		m_ivBanner = new ImageView(getActivity());
		m_ivBanner.setAdjustViewBounds(true);
		// Hidden until showAdBannerChanged finds a banner URL.
		m_ivBanner.setVisibility(View.GONE);
		m_llBanner.addView(m_ivBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Converts 160 dp to pixels for this display, e.g. 320 px at a density of 2.0.
		int iQRSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
		m_ivQRCode = new ImageView(getActivity());
		m_ivQRCode.setVisibility(View.GONE);
		m_llBanner.addView(m_ivQRCode, new LinearLayout.LayoutParams(iQRSize, iQRSize));

		m_tvQRCodeName = new TextView(getActivity());
		m_tvQRCodeName.setGravity(Gravity.CENTER);
		m_tvQRCodeName.setVisibility(View.GONE);
		m_llBanner.addView(m_tvQRCodeName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return m_llBanner;
	}

	/**
	 * Prueft Banner und QR-Code neu (beim Wechsel auf den Ticker): Banner nur mit Ticker-Bild der Location,
	 * QR-Code nur fuer angemeldete Nutzer (nicht in Slitte Pro).
	 */
	public void showAdBannerChanged() {
		Logger.enter();
		if (m_llBanner == null) {
			return;
		}

		Settings settings = SlitteApp.getSettings();
		String strBannerUrl = settings != null ? settings.getTickerBackgroundImageURL() : null;
		// A missing settings object and an empty URL both hide the banner.
		if (TextUtils.isEmpty(strBannerUrl)) {
			m_ivBanner.setVisibility(View.GONE);
		} else {
			m_ivBanner.setVisibility(View.VISIBLE);
			// The ImageLoader is given the URL wrapped in a dummy album and loads it into the view
			// as a background image.
			ImageLoader.getInstance().load(Album.getDummyAlbum(0, null, null, strBannerUrl), m_ivBanner, FileManager.eImageTypes.BackgroundImage);
		}

		if (LoginManager.getInstance().isLoggedIn() && !SlitteApp.isSlittePro()) {
			// startQRCodeTimer cancels any running timer first, so repeated calls never leave two
			// timers scheduled.
			startQRCodeTimer();
		} else {
			// Logged out, or running as Slitte Pro: stop the updates and hide both the code and
			// the name.
			stopQRCodeTimer();
			m_ivQRCode.setVisibility(View.GONE);
			m_tvQRCodeName.setVisibility(View.GONE);
		}
	}

	private void startQRCodeTimer() {
		stopQRCodeTimer();
		m_qrCodeTimer = new Timer();
		// First run without delay, then every QR_CODE_UPDATE_INTERVAL. A java.util.Timer runs its
		// tasks on its own thread, not the UI thread.
		m_qrCodeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				updateQRCode();
			}
		}, 0, QR_CODE_UPDATE_INTERVAL);
	}

	/**
	 * Haelt die Aktualisierung des QR-Codes an (beim Verlassen des Tickers).
	 */
	public void stopQRCodeTimer() {
		if (m_qrCodeTimer != null) {
			// A cancelled Timer cannot be scheduled again, so it is dropped and startQRCodeTimer
			// creates a new one.
			m_qrCodeTimer.cancel();
			m_qrCodeTimer = null;
		}
	}

	/** erzeugt den QR-Code des Kontos mit aktuellem Zeitstempel (Hintergrund-Thread) */
	private void updateQRCode() {
		QRCodeValueGenerator generator = new QRCodeValueGenerator();
		generator.LocationID = SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid);
		// PersonID is null when the preference was never saved.
		generator.PersonID = Preferences.getPreference(SlitteApp.getAppContext(), "person_id", null);
		generator.Timestamp = TimeManager.getInstance().getUTCTime();

		// Encoding and bitmap creation run on the timer thread; only the view updates go to the UI
		// thread.
		final Bitmap bmpQRCode = BarcodeUtils.createQRCode(generator.encodeForAccount(), QR_CODE_SIZE, QR_CODE_SIZE);
		final String strName = LoginManager.getInstance().getName();

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Skips results that arrive after stopQRCodeTimer, and keeps the previous code
					// when no bitmap was created.
					if (m_qrCodeTimer == null || bmpQRCode == null) {
						return;
					}
					m_ivQRCode.setImageBitmap(bmpQRCode);
					m_ivQRCode.setVisibility(View.VISIBLE);
					m_tvQRCodeName.setText(strName);
					// The name line is hidden when the login has no name.
					m_tvQRCodeName.setVisibility(TextUtils.isEmpty(strName) ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void initializeAdapter() {
		// Display type 1 of the tab selects the short layout; any other value, or a missing tab,
		// uses the default one.
		if (getTab() != null && getTab().getRssDisplayType() == 1) {
			setAdapter(new TickerListAdapterShort(getActivity(), new ArrayList<News>()));
		} else {
			setAdapter(new TickerListAdapterDefault(getActivity(), new ArrayList<News>()));
		}
	}

	@Override
	protected boolean listValide(Tab _tab) {
		return false;
	}

	@Override
	protected void checkItems() {
		// Replaces the shown entries with the same number of entries freshly read from the
		// database, each flagged as already animated. For example, 12 shown rows become the first
		// 12 database rows; if the database returns fewer, the list shrinks.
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
		// Negative offsets are clamped to 0; the limit is passed through unchanged.
		return DBNewsManager.getInstance().getNews(LOCATION_TICKER_TAPP_ID, Math.max(0, _offset), _limit);
	}

	@Override
	protected Intent onListItemClick(News _item) {
		Intent intent = null;
		// An album entry opens the album only if the album is still in the database. Any other
		// entry opens the web view only when it has a non-empty URL. Every remaining case returns
		// null.
		if (_item.getType() == NEWS_TYPE_ALBUM) {
			Album album = DBAlbumsManager.getInstance().getAlbum(_item.getAlbumID());
			if (album != null) {
				intent = new Intent(SlitteApp.getAppContext(), PhotoAlbumImagesActivity.class);
				intent.putExtra(PhotoAlbumImagesActivity.INTENT_EXTRA_ALBUM_DATA, album);
			}
		} else if (!TextUtils.isEmpty(_item.getUrl())) {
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
		// Two entries count as the same when their ids match.
		return _item1.getId() == _item2.getId();
	}
}
