/*
 * Adds TKWY handling to the delivery basket. Besides pickup, a chosen service place loads its
 * times directly, and an already validated address with known times skips to OrderTimeFragment.
 * Otherwise OrderTKWYAddressFragment collects the address. Address validation results arrive on
 * the event bus while the fragment is resumed, and they open the time choice when delivery is
 * selected.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.support.v4.app.Fragment;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * Warenkorb fuer TKWY: Abholen, Liefern (Adresse ueber OrderTKWYAddressFragment; nach der Pruefung mit Zeiten
 * geht es zur Zeitauswahl) oder an eine zuvor gewaehlte Servicestelle.
 */
public class OrderSaleTKWYFragment extends OrderSaleDeliveryFragment {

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
	public void onDeliveryAddressValidation(OnDeliveryAddressValidationEvent _event) {
		Logger.enter();
		// All four must hold: delivery is chosen, the address is valid, the times are ready and
		// the fragment is still attached.
		if (!isPickupChecked() && _event.isValidate() && _event.isTimesReady() && getActivity() != null) {
			showDeliveryTimes();
		}
	}

	private void showDeliveryTimes() {
		// Both order types are set to Delivery before the time screen opens.
		OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Delivery);
		OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Delivery);
		getOrderSaleActivity().setFragment(Fragment.instantiate(getActivity(), OrderTimeFragment.class.getName(), null));
	}

	@Override
	protected void onSendClicked() {
		Logger.enter();
		OrderArticleResManager manager = OrderArticleResManager.getInstance();

		if (isPickupChecked()) {
			// The branches are tried in order, so pickup wins over a service place chosen earlier.
			startPickup();
		} else if (manager.getTKWYOrderType() == Globals.eTKWYOrderTypes.Service && manager.getServiceSelectedEventStack() != null) {
			// Servicestelle gewaehlt (ServiceListFragment): deren Zeiten
			loadTimesAndShow(1);
		} else if (manager.addressValidation() && manager.getTKWYTimes() != null && !manager.getTKWYTimes().isEmpty()) {
			// Skips the address step when a validated address and a non-empty time list are
			// already present.
			showDeliveryTimes();
		} else {
			getOrderSaleActivity().setFragment(Fragment.instantiate(getActivity(), OrderTKWYAddressFragment.class.getName(), null));
		}
	}
}
