package com.Renrivo.android.slitte.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.slitte.SlitteApp;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Servicestellen (Plaetze) des Bestellservices: {"PlaceID": int, "Name": String}.
 */
public class OrderServiceAdapter extends ArrayAdapter<JSONObject> {

	public OrderServiceAdapter(ArrayList<JSONObject> _alPlaces) {
		// A null list becomes an empty list.
		super(SlitteApp.getAppContext(), android.R.layout.simple_list_item_1, _alPlaces != null ? _alPlaces : new ArrayList<JSONObject>());
	}

	/** Id der Servicestelle an der Position */
	public int getPlaceID(int _iPosition) {
		// optInt gives 0 when PlaceID is missing or not a number.
		return getItem(_iPosition).optInt("PlaceID");
	}

	@Override
	public View getView(int _iPosition, View _convertView, ViewGroup _parent) {
		if (_convertView == null) {
			// mit dem Context der Liste, damit das Theme der Activity gilt
			_convertView = LayoutInflater.from(_parent.getContext()).inflate(android.R.layout.simple_list_item_1, _parent, false);
		}
		((TextView) _convertView.findViewById(android.R.id.text1)).setText(getItem(_iPosition).optString("Name"));
		return _convertView;
	}
}
