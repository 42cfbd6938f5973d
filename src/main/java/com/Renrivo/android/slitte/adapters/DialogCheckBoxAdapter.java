/*
 * Shows titled checkboxes and enforces a master switch at position 0. Clicks on a row or on a
 * checkbox go to toggle, which changes items through setActive. setActive reports only real
 * changes to the listener, so turning the master off reports one call for each other item that was
 * still on.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;

import java.util.List;

/**
 * Liste von Schaltern (Titel + CheckBox), z.B. die Push-Einstellungen.
 * Der erste Eintrag ist der Hauptschalter: ist er aus, sind alle aus; wird ein anderer eingeschaltet, wird er mit eingeschaltet.
 */
public class DialogCheckBoxAdapter extends ArrayAdapter<DialogCheckBox> {

	private IPushPreferenceChange m_onChange = null;

	public DialogCheckBoxAdapter(Context _context, List<DialogCheckBox> _alItems) {
		super(_context, R.layout.item_dialog_checkbox, _alItems);
	}

	public void setOnChangeListener(IPushPreferenceChange _onChange) {
		m_onChange = _onChange;
	}

	/**
	 * Schaltet den Eintrag um (mit der Abhaengigkeit vom Hauptschalter) und meldet jede Aenderung.
	 */
	public void toggle(int _iPosition) {
		DialogCheckBox item = getItem(_iPosition);
		setActive(item, !item.getActive());

		// Turning the master off clears every other item. Switching any other item on also
		// switches the master on; for example, enabling events while news is off reports both
		// events and news.
		if (_iPosition == 0 && !item.getActive()) {
			for (int i = 1; i < getCount(); i++) {
				setActive(getItem(i), false);
			}
		} else if (_iPosition != 0 && item.getActive() && getCount() > 0) {
			setActive(getItem(0), true);
		}
		notifyDataSetChanged();
	}

	private void setActive(DialogCheckBox _item, boolean _bActive) {
		if (_item.getActive() != _bActive) {
			_item.setActive(_bActive);
			if (m_onChange != null) {
				m_onChange.callback(_item.getTitle(), _bActive);
			}
		}
	}

	@Override
	public View getView(final int _iPosition, View _convertView, ViewGroup _parent) {
		if (_convertView == null) {
			_convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_checkbox, _parent, false);
		}

		DialogCheckBox item = getItem(_iPosition);
		((TextView) _convertView.findViewById(R.id.tvDialogCheckBoxTitle)).setText(item.getTitle());

		CheckBox cbActive = (CheckBox) _convertView.findViewById(R.id.cbDialogCheckBox);
		cbActive.setChecked(item.getActive());
		// A focusable checkbox would take the row's clicks away from the ListView's item click
		// listener.
		cbActive.setFocusable(false);
		// A new listener is set on each bind, so a recycled row toggles its current position.
		cbActive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				toggle(_iPosition);
			}
		});

		return _convertView;
	}
}
