/*
 * Edits the delivery address of an order in three text fields and keeps the OrderArticleResManager
 * singleton in step with them. The view is prefilled from the address saved as JSON in the
 * preferences; if there is none, only the manager's name is filled in. That address is handed to
 * the manager at once. Afterwards each text change rebuilds the manager's address from all three
 * trimmed fields, and getInvalidFields lets the hosting screen list the empty required fields.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lieferadresse der Bestellung (OrderLocation): Name, Strasse, Ort; vorbelegt mit der zuletzt verwendeten Adresse.
 * Jede Eingabe landet sofort im OrderArticleResManager; die OrderSaleActivity prueft mit getInvalidFields().
 */
public class OrderNormalAddressFragment extends BaseFragment {

	private EditText m_etName = null;
	private EditText m_etStreet = null;
	private EditText m_etCity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();
		View vRoot = inflater.inflate(R.layout.fragment_delivery_address, container, false);

		m_etName = (EditText) vRoot.findViewById(R.id.etOrderTKWYAddressName);
		m_etStreet = (EditText) vRoot.findViewById(R.id.etOrderTKWYAddressStreet);
		m_etCity = (EditText) vRoot.findViewById(R.id.etOrderTKWYAddressCity);
		// The remark and GPS parts of the shared layout are not used here.
		vRoot.findViewById(R.id.rlOrderTKWYAddressRemark).setVisibility(View.GONE);
		vRoot.findViewById(R.id.btnOrderTKWYAddressGPS).setVisibility(View.GONE);

		TKWYAddress address = loadLastAddress();
		m_etName.setText(address.getName());
		m_etStreet.setText(address.getAddress());
		m_etCity.setText(address.getCity());
		// Handed over right away, so the manager holds the prefilled address even if the user
		// changes nothing.
		OrderArticleResManager.getInstance().setTKWYAddress(address);

		TextWatcher twAddress = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence _s, int _iStart, int _iCount, int _iAfter) {
			}

			@Override
			public void onTextChanged(CharSequence _s, int _iStart, int _iBefore, int _iCount) {
			}

			@Override
			public void afterTextChanged(Editable _s) {
				// One watcher serves all three fields, because each change rewrites the whole
				// address from all of them.
				updateAddress();
			}
		};
		// Watchers are attached only after the prefill, so setting the initial texts does not
		// trigger updateAddress.
		m_etName.addTextChangedListener(twAddress);
		m_etStreet.addTextChangedListener(twAddress);
		m_etCity.addTextChangedListener(twAddress);

		return vRoot;
	}

	/** zuletzt bestellte Adresse (PREF_ORDER_ADDRESS), sonst nur der bekannte Name */
	private TKWYAddress loadLastAddress() {
		TKWYAddress address = null;
		String strAddress = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ORDER_ADDRESS", null);
		if (!TextUtils.isEmpty(strAddress)) {
			try {
				address = new TKWYAddress(new JSONObject(strAddress));
			} catch (JSONException e) {
				Logger.e(e.getMessage());
			}
		}
		if (address == null) {
			address = new TKWYAddress();
			// Fallback: an empty address carrying only the manager's edit-text name.
			address.setName(OrderArticleResManager.getInstance().getEditTextName());
		}
		return address;
	}

	private void updateAddress() {
		// The manager's address object is updated in place when present, so its other properties
		// keep their values.
		TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();
		if (address == null) {
			address = new TKWYAddress();
		}
		address.setName(m_etName.getText().toString().trim());
		address.setAddress(m_etStreet.getText().toString().trim());
		address.setCity(m_etCity.getText().toString().trim());
		OrderArticleResManager.getInstance().setTKWYAddress(address);
		// The name is also stored separately as the TKWY name.
		OrderArticleResManager.getInstance().setTKWYName(address.getName());
	}

	/**
	 * @return die Bezeichnungen (Hinweistexte) der leeren Pflichtfelder, durch Komma getrennt; "" wenn alles ausgefuellt ist
	 */
	public String getInvalidFields() {
		// Before onCreateView the fields do not exist, and "" is returned, the same as when
		// everything is filled.
		if (m_etName == null) {
			return "";
		}
		StringBuilder sbInvalid = new StringBuilder();
		for (EditText etField : new EditText[] { m_etName, m_etStreet, m_etCity }) {
			// Text made only of spaces counts as empty.
			if (TextUtils.isEmpty(etField.getText().toString().trim())) {
				if (sbInvalid.length() > 0) {
					sbInvalid.append(", ");
				}
				// Example: with the name filled and street and city blank, the result is "<street
				// hint>, <city hint>". A field without a hint adds an empty label but still gets
				// its separator.
				sbInvalid.append(etField.getHint() != null ? etField.getHint() : "");
			}
		}
		return sbInvalid.toString();
	}
}
