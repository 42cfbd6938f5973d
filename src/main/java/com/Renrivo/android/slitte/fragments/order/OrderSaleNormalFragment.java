/*
 * Shows the basket of the current order from the OrderArticleResManager singleton, with the total
 * price and a comment. At locations without a delivery address it also shows a table number. On
 * every send tap the comment is copied into the manager before onSendClicked runs. Subclasses
 * change the view setup through initViews and the next step through onSendClicked. The basket
 * adapter reports prices back through updateTotalPrice.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IOrderUpdate;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.OrderBasketAdapter;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Warenkorb der normalen Bestellung: Artikel (OrderBasketAdapter), Summe, Tischnummer und Bemerkung.
 * Location mit Lieferadresse (OrderLocation): weiter zur Adresse, sonst wird direkt an den Tisch bestellt.
 * Basis der Warenkoerbe fuer Lieferdienst und TKWY.
 */
public class OrderSaleNormalFragment extends BaseFragment implements IOrderUpdate {

	protected ListView m_lvBasket = null;
	protected TextView m_tvTotalPrice = null;
	protected EditText m_etTableNumber = null;
	protected EditText m_etComment = null;
	protected RadioGroup m_rgOrderType = null;
	protected Button m_btnSend = null;
	protected OrderBasketAdapter m_adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();
		View vRoot = inflater.inflate(R.layout.fragment_order_sale, container, false);

		m_lvBasket = (ListView) vRoot.findViewById(R.id.lvOrderSaleBasket);
		m_tvTotalPrice = (TextView) vRoot.findViewById(R.id.tvOrderSaleTotalPrice);
		m_etTableNumber = (EditText) vRoot.findViewById(R.id.etOrderSaleTableNumber);
		m_etComment = (EditText) vRoot.findViewById(R.id.etOrderSaleComment);
		m_rgOrderType = (RadioGroup) vRoot.findViewById(R.id.rgOrderSaleType);
		m_btnSend = (Button) vRoot.findViewById(R.id.btnOrderSaleSend);

		// Restores a comment entered earlier in this order.
		m_etComment.setText(OrderArticleResManager.getInstance().getComment());
		// A hook called after all views are bound, so overrides can use every field.
		initViews();

		m_btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				// Saved before onSendClicked, so each path, including subclass overrides, finds
				// the current comment in the manager.
				OrderArticleResManager.getInstance().setComment(m_etComment.getText().toString());
				onSendClicked();
			}
		});
		return vRoot;
	}

	/** Tischnummer nur bei Bestellung an den Tisch */
	protected void initViews() {
		if (!SlitteApp.isOrderLocation()) {
			String strTable = OrderArticleResManager.getInstance().getTableNumber();
			// An empty or "0" table falls back to the kiosk default table, or stays empty when
			// none is saved.
			if (TextUtils.isEmpty(strTable) || "0".equals(strTable)) {
				strTable = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEFAULT_TABLE_NUMBER", "");
			}
			m_etTableNumber.setText(strTable);
			m_etTableNumber.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);

		OrderArticleResManager.getInstance().setBasketShowMode(true);
		// The adapter works on the manager's order list and gets this fragment as the IOrderUpdate
		// receiver of updateTotalPrice calls.
		m_adapter = new OrderBasketAdapter(m_lvBasket, getActivity(), OrderArticleResManager.getInstance().getOrderList(), this);
		m_lvBasket.setAdapter(m_adapter);
	}

	@Override
	public void updateTotalPrice(String _strTotalPrice) {
		// Ignores calls while the view field is not set.
		if (m_tvTotalPrice != null) {
			m_tvTotalPrice.setText(_strTotalPrice);
		}
	}

	protected OrderSaleActivity getOrderSaleActivity() {
		// Requires an OrderSaleActivity host; any other activity makes the cast fail.
		return (OrderSaleActivity) getActivity();
	}

	/** Knopf "Bestellen"/"Weiter" */
	protected void onSendClicked() {
		Logger.enter();
		if (SlitteApp.isOrderLocation()) {
			// At a location with a delivery address the address comes next, and sending happens in
			// a later step.
			getOrderSaleActivity().setFragment(Fragment.instantiate(getActivity(), OrderNormalAddressFragment.class.getName(), null));
		} else {
			String strTable = m_etTableNumber.getText().toString().trim();
			// An empty table is sent as "0": for example, "  " becomes "0" and " 7 " becomes "7".
			OrderArticleResManager.getInstance().saveTableNumber(TextUtils.isEmpty(strTable) ? "0" : strTable, false);
			// Sends the order right away; the second argument is null on this path.
			OrderTimeFragment.sendOrder(getOrderSaleActivity(), null);
		}
	}
}
