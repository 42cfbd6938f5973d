/*
 * Lists the open bookings of the person whose data the app currently holds. The list is reloaded
 * on every resume and whenever a card is placed or removed; those events arrive only while the
 * fragment is resumed. Without person data an empty adapter is set, so the no-card text shows.
 * Otherwise the bookings are fetched in the background, and a new BookingAdapter replaces the list
 * on the UI thread.
 */
package com.Renrivo.android.slitte.fragments.Pro;

import android.os.Bundle;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.BookingAdapter;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListFragment;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Slitte Pro: die offenen Buchungen der aufgelegten Karte, nach Tagen gegliedert.
 */
public class ProOpenBookingFragment extends BaseListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		// Shown whenever the list is empty, including the case with no person data.
		setEmptyText(getString(R.string.slitte_pro_no_card));
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getInstance().register(this);
		loadBookings();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onProCard(OnProCardEvent _event) {
		loadBookings();
	}

	@Subscribe
	public void onRemoveCard(OnRemoveCardEvent _event) {
		loadBookings();
	}

	private void loadBookings() {
		Logger.enter();
		final PersonData personData = SlitteApp.getPersonData();
		if (personData == null) {
			// An empty adapter instead of none, so the list shows its empty text right away.
			setListAdapter(new BookingAdapter(getActivity(), 0, new ArrayList<Booking>(), true));
			return;
		}

		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				// The flag is true only when the card type is exactly "CREDIT". Calling equals on
				// the literal keeps a null card type from throwing.
				ArrayList<Booking> alResult = PayBitSystemConnector.getInstance().slitteProGetBookings(personData, "CREDIT".equals(personData.getCardType()));
				// A null result is turned into an empty list, so the adapter never gets null.
				final ArrayList<Booking> alBookings = alResult != null ? alResult : new ArrayList<Booking>();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Checked again on the UI thread, because the fragment can be detached
							// between posting and running.
							if (getActivity() != null) {
								setListAdapter(new BookingAdapter(getActivity(), 0, alBookings, true));
							}
						}
					});
				}
			}
		});
	}
}
