/*
 * Shows the active cards fetched from the server in a CardAdapter list. The adapter is created
 * empty once the activity exists and is filled by reload(), which fetches on a background thread
 * and hands the result to the UI thread. A card removal event arriving on the bus between onResume
 * and onPause triggers the same reload.
 */
package com.Renrivo.android.slitte.fragments.Pro;

import android.os.Bundle;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.adapters.CardAdapter;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListFragment;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Slitte Pro: die aktiven Karten der Location, nach Tischen gruppiert (CardAdapter).
 */
public class ProActiveCardFragment extends BaseListFragment {

	private CardAdapter m_adapter = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		// Starts with an empty list so the list view has an adapter before the first fetch
		// finishes.
		m_adapter = new CardAdapter(getActivity(), new ArrayList<Card>());
		setListAdapter(m_adapter);
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onRemoveCard(OnRemoveCardEvent _event) {
		reload();
	}

	/**
	 * Laedt die aktiven Karten neu vom Server.
	 */
	public void reload() {
		Logger.enter();
		// Does nothing while detached, or before onActivityCreated has created the adapter.
		if (getActivity() == null || m_adapter == null) {
			return;
		}

		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				// Runs on the background thread, so the network call never blocks the UI.
				final ArrayList<Card> alCards = PayBitSystemConnector.getInstance().slitteProGetActiveCards();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A null result from the connector clears the list instead of keeping
							// the old cards.
							m_adapter.setCards(alCards != null ? alCards : new ArrayList<Card>());
						}
					});
				}
			}
		});
	}
}
