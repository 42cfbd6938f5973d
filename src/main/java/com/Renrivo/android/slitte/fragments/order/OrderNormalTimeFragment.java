/*
 * Shows the delivery times for an order with a delivery address, loading them in the background
 * before the time list is filled. It uses the send button, empty text and progress bar set up by
 * OrderTimeFragment. The cast below requires it to be hosted in an OrderSaleActivity.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.os.Bundle;
import android.view.View;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * Zeitauswahl der Bestellung mit Lieferadresse (OrderLocation): laedt die Lieferzeiten zur eingegebenen Adresse.
 */
public class OrderNormalTimeFragment extends OrderTimeFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		// Sending stays disabled and the spinner shows until the times are loaded.
		m_btnSend.setEnabled(false);
		m_tvEmpty.setVisibility(View.GONE);
		m_pbLoading.setVisibility(View.VISIBLE);

		// Taken on the UI thread, because getActivity may return null by the time the background
		// task ends.
		final OrderSaleActivity activity = (OrderSaleActivity) getActivity();
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				// Type 2 (delivery) is set on the shared connector before the times are fetched
				// into the manager.
				PayBitSystemConnector.getInstance().setDeliverserviceType(2);
				PayBitSystemConnector.getInstance().addPickUpTimes(activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The fragment may have been detached while loading.
						if (getActivity() != null) {
							showTimes(OrderArticleResManager.getInstance().getTKWYTimes());
						}
					}
				});
			}
		});
	}
}
