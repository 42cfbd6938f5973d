/*
 * Extends the normal basket with a pickup/delivery choice. Pickup sets both order types to Pickup,
 * loads the pickup times in the background and then opens OrderTimeFragment. Delivery sets only
 * the delivery service order type and opens OrderDeliveryAddressFragment.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.support.v4.app.Fragment;
import android.view.View;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * Warenkorb des Lieferdienstes: Abholen (weiter zur Zeitauswahl) oder Liefern (weiter zur Lieferadresse,
 * deren Pruefung die OrderSaleActivity uebernimmt).
 */
public class OrderSaleDeliveryFragment extends OrderSaleNormalFragment {

	@Override
	protected void initViews() {
		m_rgOrderType.setVisibility(View.VISIBLE);
		m_btnSend.setText(R.string.next);
	}

	protected boolean isPickupChecked() {
		return m_rgOrderType.getCheckedRadioButtonId() == R.id.rbOrderSalePickup;
	}

	@Override
	protected void onSendClicked() {
		Logger.enter();
		// Any selection other than the pickup button, including none, counts as delivery.
		if (isPickupChecked()) {
			startPickup();
		} else {
			OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Delivery);
			getOrderSaleActivity().setFragment(Fragment.instantiate(getActivity(), OrderDeliveryAddressFragment.class.getName(), null));
		}
	}

	/** Abholung: Abholzeiten laden, dann zur Zeitauswahl */
	protected void startPickup() {
		OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Pickup);
		OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Pickup);
		// Type 1 loads the pickup times.
		loadTimesAndShow(1);
	}

	/**
	 * Laedt die Zeiten im Hintergrund und zeigt dann die Zeitauswahl.
	 * @param _iDeliverServiceType 1 Abholung, 2 Lieferung
	 */
	protected void loadTimesAndShow(final int _iDeliverServiceType) {
		// Blocks repeated taps while the times load.
		m_btnSend.setEnabled(false);
		final OrderSaleActivity activity = getOrderSaleActivity();
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				// Set before the fetch, so the connector loads times for the given service type.
				PayBitSystemConnector.getInstance().setDeliverserviceType(_iDeliverServiceType);
				PayBitSystemConnector.getInstance().addPickUpTimes(activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// No fragment change once the activity is finishing.
						if (!activity.isFinishing()) {
							activity.setFragment(Fragment.instantiate(activity, OrderTimeFragment.class.getName(), null));
						}
					}
				});
			}
		});
	}
}
