/*
 * An Android fragment that shows a delivery address form (name, street, city, remark) and keeps
 * the shared OrderArticleResManager singleton in step with every keystroke. After the activity is
 * created it prefills the name from a chain of fallbacks, wires a GPS button that asks for a
 * location update and then, on a background thread, has the connector set the delivery address,
 * and attaches one text watcher per field. While resumed, the fragment is registered on the event
 * bus, so an address-selected event can write the stored address back into the city and street
 * fields and re-enable the GPS button. fillAdress pushes all field contents into the manager in
 * one call.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class OrderDeliveryAddressFragment extends BaseFragment {

	/**
	 * Captured in onCreate and handed to the connector from background runnables, so it is set
	 * before any click or event can use it.
	 */
	private Activity							m_Activity									= null;

	private EditText							m_etOrderTKWYAddressCity;
	private EditText							m_etOrderTKWYAddressName;
	private EditText							m_etOrderTKWYAddressStreet;
	private EditText							m_etOrderTKWYAddressRemark;

	private Button								m_btnOrderDeliveryUseAddressGPS;

	/**
	 * Connector singleton shared by the GPS click handler and the address-selected handler.
	 */
	private PayBitSystemConnector				m_pbscSystemConnector;

	public OrderDeliveryAddressFragment() {
		Logger.enter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		m_Activity = getActivity();
		m_pbscSystemConnector = PayBitSystemConnector.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();

		// Inflated without a parent; the framework attaches the returned view itself.
		View vOrderDeliveryAddress = inflater.inflate(R.layout.fragment_delivery_address, null);

		m_etOrderTKWYAddressName = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressName);
		m_etOrderTKWYAddressStreet = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressStreet);
		m_etOrderTKWYAddressCity = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressCity);
		m_etOrderTKWYAddressRemark = (EditText) vOrderDeliveryAddress.findViewById(R.id.etOrderTKWYAddressRemark);

		m_btnOrderDeliveryUseAddressGPS = (Button) vOrderDeliveryAddress.findViewById(R.id.btnOrderTKWYAddressGPS);

		// In order-location mode the remark row is hidden, so the remark watcher below sees no
		// user edits there.
		if (SlitteApp.isOrderLocation()) vOrderDeliveryAddress.findViewById(R.id.rlOrderTKWYAddressRemark).setVisibility(View.GONE);

		return vOrderDeliveryAddress;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();

		super.onActivityCreated(savedInstanceState);

		// The name is taken from the first non-empty source in this order. Example: no stored
		// address, "tkwy_name" empty and "user_name" equal to "Anna" gives "Anna", and the
		// edit-text fallback is never read.
		String strTKWYName = null;

		if (OrderArticleResManager.getInstance().getTKWYAddress() != null) strTKWYName = OrderArticleResManager.getInstance().getTKWYAddress().getName();
		// If we have an old name, use this
		if (TextUtils.isEmpty(strTKWYName)) strTKWYName = Preferences.getPreference(SlitteApp.getAppContext(), "tkwy_name", "");
		// Else use the stored user name
		if (TextUtils.isEmpty(strTKWYName)) strTKWYName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
		//Was there something in the EditText before?
		if (TextUtils.isEmpty(strTKWYName)) strTKWYName = OrderArticleResManager.getInstance().getEditTextName();

		// The text watchers are attached only further down, so this setText does not fire the name
		// watcher; that is why the manager's name is set explicitly first. The selection moves the
		// cursor to the end of the text.
		if (!TextUtils.isEmpty(strTKWYName)) {
			OrderArticleResManager.getInstance().setTKWYName(strTKWYName);
			m_etOrderTKWYAddressName.setText(strTKWYName);
			m_etOrderTKWYAddressName.setSelection(strTKWYName.length());
		}

		// The button stays disabled from a click until onAdressSelected re-enables it.
		m_btnOrderDeliveryUseAddressGPS.setEnabled(true);
		m_btnOrderDeliveryUseAddressGPS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger.enter();
				m_btnOrderDeliveryUseAddressGPS.setEnabled(false);
				SlitteApp.getGPSManager().updateUserLocation();
				// The GPS-address flag is only switched on here, never off.
				if (!m_pbscSystemConnector.isTKWYGPSUpdateOn()) m_pbscSystemConnector.setTKWYAddressFromGPS(true);
				// The connector call runs off the UI thread and receives the activity captured in
				// onCreate.
				TaskExecutor.executeAsynchronous(new Runnable() {

					@Override
					public void run() {
						Logger.enter();
						m_pbscSystemConnector.tkwySetDeliveryAddress(m_Activity);
					}
				});
			}
		});

		// Each address watcher follows the same pattern: fetch the manager's address or create
		// one, set one field from the EditText, and store it back. Reusing the same object keeps
		// the other fields intact.
		m_etOrderTKWYAddressName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.enter();

				TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();

				if (tkwyAddress == null) tkwyAddress = new TKWYAddress();

				tkwyAddress.setName(m_etOrderTKWYAddressName.getText().toString());

				OrderArticleResManager.getInstance().setTKWYAddress(tkwyAddress);
				// The name is also stored on its own, apart from the address object.
				OrderArticleResManager.getInstance().setTKWYName(m_etOrderTKWYAddressName.getText().toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.enter();
			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.enter();
			}
		});

		m_etOrderTKWYAddressCity.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.enter();

				TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();

				if (tkwyAddress == null) tkwyAddress = new TKWYAddress();

				tkwyAddress.setCity(m_etOrderTKWYAddressCity.getText().toString());

				OrderArticleResManager.getInstance().setTKWYAddress(tkwyAddress);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.enter();
			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.enter();
			}
		});

		m_etOrderTKWYAddressStreet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.enter();

				TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();

				if (tkwyAddress == null) tkwyAddress = new TKWYAddress();

				tkwyAddress.setAddress(m_etOrderTKWYAddressStreet.getText().toString());

				OrderArticleResManager.getInstance().setTKWYAddress(tkwyAddress);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.enter();
			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.enter();
			}
		});

		// The remark goes into the order comment, not into the address object.
		m_etOrderTKWYAddressRemark.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.enter();
				OrderArticleResManager.getInstance().setComment(m_etOrderTKWYAddressRemark.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.enter();
			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.enter();
			}
		});

		// The cast requires the host to be an OrderSaleActivity. Setting the street text here
		// fires the street watcher, which is already attached. The manager's address is then
		// replaced by this object, which already holds that street.
		if (SlitteApp.isOrderLocation()) {
			OrderSaleActivity orderActivity = ((OrderSaleActivity) getActivity());

			TKWYAddress address = orderActivity.getLastAdress();

			if (address != null) m_etOrderTKWYAddressStreet.setText(address.getAddress());
			if (address == null) {
				address = new TKWYAddress();
			}

			// The name comes from the field, so a last address without a name still gets the
			// prefilled one.
			address.setName(m_etOrderTKWYAddressName.getText().toString());

			OrderArticleResManager.getInstance().setTKWYAddress(address);
		}
	}

	/**
	 * An Otto subscriber that only receives events between onResume and onPause. When no address
	 * is stored, it only re-enables the button.
	 */
	@Subscribe
	public void onAdressSelected(OnAdressSelectedEvent _event) {
		Logger.enter();
		if (OrderArticleResManager.getInstance().getTKWYAddress() != null) {
			TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();
			// Outside the deliver-service mode, the address is sent again on a background thread.
			if (!SlitteApp.isDeliverService()) TaskExecutor.executeAsynchronous(new Runnable() {

				@Override
				public void run() {
					Logger.enter();
					m_pbscSystemConnector.tkwySetDeliveryAddress(m_Activity);
				}
			});

			// The city text keeps the city alone when the zip is absent or already contained in
			// it. Otherwise it is "zip city", trimmed, with a null treated as empty. Examples: zip
			// "10115" and city "Berlin" give "10115 Berlin"; city "10115 Berlin" stays unchanged;
			// zip "10115" with no city gives "10115".
			String strPLZCity = "";

			if (tkwyAddress != null && tkwyAddress.getCity() != null && (tkwyAddress.getZipCode() == null || tkwyAddress.getCity().contains(tkwyAddress.getZipCode()))) strPLZCity = tkwyAddress.getCity();
			else
				if (tkwyAddress != null) strPLZCity = (StringUtils.defaultString(tkwyAddress.getZipCode()) + " " + StringUtils.defaultString(tkwyAddress.getCity())).trim();

			final String strPLZCityFinal = strPLZCity;
			final String strAdressFinal = tkwyAddress != null ? tkwyAddress.getAddress() : null;

			// Posting runs the updates on the UI thread. Each setText fires its watcher, so the
			// stored address's city becomes this combined zip-and-city string.
			m_etOrderTKWYAddressCity.post(new Runnable() {

				@Override
				public void run() {
					Logger.enter();
					m_etOrderTKWYAddressCity.setText(strPLZCityFinal);
					m_etOrderTKWYAddressStreet.setText(strAdressFinal);
				}
			});
		}
		// This runs whether or not an address was stored, ending the disabled state set by the
		// click handler.
		if (m_btnOrderDeliveryUseAddressGPS != null) {
			m_btnOrderDeliveryUseAddressGPS.post(new Runnable() {

				@Override
				public void run() {
					m_btnOrderDeliveryUseAddressGPS.setEnabled(true);
				}
			});
		}
	}

	@Override
	public void onResume() {
		Logger.enter();
		super.onResume();
		// Paired with the unregister call in onPause, so events reach the fragment only while it
		// is in the foreground.
		EventBus.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		Logger.enter();
		super.onDestroy();
	}
	
	/**
	 * Copies all four fields into the manager in one step, without waiting for the watchers. It
	 * needs onCreateView to have run, because it reads the EditText fields directly.
	 */
	public void fillAdress() {
		TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();

		if (tkwyAddress == null) tkwyAddress = new TKWYAddress();

		tkwyAddress.setName(m_etOrderTKWYAddressName.getText().toString());
		tkwyAddress.setAddress(m_etOrderTKWYAddressStreet.getText().toString());
		tkwyAddress.setCity(m_etOrderTKWYAddressCity.getText().toString());

		OrderArticleResManager.getInstance().setTKWYAddress(tkwyAddress);
		OrderArticleResManager.getInstance().setComment(m_etOrderTKWYAddressRemark.getText().toString());
	}

}
