/*
 * Lists the service places from the adapter held by the OrderArticleResManager singleton. A tap
 * marks the order as a service order and announces the chosen place on the event bus.
 */
package com.Renrivo.android.slitte.fragments.Pro;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.adapters.OrderServiceAdapter;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.fragments.base.BaseListFragment;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * Auswahl der Servicestelle des Bestellservices (Liste aus dem OrderServiceAdapter des OrderArticleResManager).
 */
public class ServiceListFragment extends BaseListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		setListAdapter(OrderArticleResManager.getInstance().getOrderServiceAdapter());
	}

	@Override
	public void onListItemClick(ListView _listView, View _view, int _iPosition, long _lId) {
		Logger.enter();
		// The only adapter ever set is the OrderServiceAdapter from onActivityCreated, so the cast
		// holds. The list has no header, so the position maps straight to the adapter row.
		OrderServiceAdapter adapter = (OrderServiceAdapter) getListAdapter();
		// Set before posting, so subscribers handling the event already see the Service order
		// type.
		OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Service);
		EventBus.getInstance().post(new OnTKWYServiceSelectedEvent(adapter.getPlaceID(_iPosition)));
	}
}
