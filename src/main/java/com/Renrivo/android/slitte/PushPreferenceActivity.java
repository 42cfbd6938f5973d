/*
 * Shows the three push switches as a list built in code and keeps each one in its own preference
 * key. onCreate seeds every checkbox from the stored preference, with the matching Settings flag
 * as the fallback, and hands the list to DialogCheckBoxAdapter. The adapter reports each changed
 * item back through callback, which maps the title to its key and writes the new value.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;

/**
 * Push-Einstellungen: Neuigkeiten (Hauptschalter), Veranstaltungen, Bestellbestaetigungen.
 * Die Werte landen in den Preferences; SlittePreferenceFragment.onStop sendet sie an den Server.
 */
public class PushPreferenceActivity extends BaseActivity implements IPushPreferenceChange {

	private static final String PREF_NEWS = "PREFERENCES_PUSH_SETTINGS_NEWS";
	private static final String PREF_EVENTS = "PREFERENCES_PUSH_SETTINGS_EVENTS";
	private static final String PREF_ORDER = "PREFERENCES_PUSH_SETTINGS_ORDER";

	private DialogCheckBoxAdapter m_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.c2dm_name));
		}

		Settings settings = SlitteApp.getSettings();
		ArrayList<DialogCheckBox> alItems = new ArrayList<DialogCheckBox>();
		// Order matters: the adapter treats position 0 as the master switch, so news must stay
		// first. A Settings flag counts as on only when its value is exactly 1, and as off when no
		// Settings exist.
		alItems.add(new DialogCheckBox(getString(R.string.push_news), isActive(PREF_NEWS, settings != null && settings.getPushNews() == 1)));
		alItems.add(new DialogCheckBox(getString(R.string.push_events), isActive(PREF_EVENTS, settings != null && settings.getUsePushEvents() == 1)));
		alItems.add(new DialogCheckBox(getString(R.string.push_confirm), isActive(PREF_ORDER, settings != null && settings.getPushConfirm() == 1)));

		m_adapter = new DialogCheckBoxAdapter(this, alItems);
		m_adapter.setOnChangeListener(this);

		ListView lvPush = new ListView(this);
		lvPush.setAdapter(m_adapter);
		// Row clicks and checkbox clicks both end in the adapter's toggle, so the same
		// master-switch rules apply either way.
		lvPush.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId) {
				m_adapter.toggle(_iPosition);
			}
		});
		setContentView(lvPush);
	}

	/**
	 * Reads the key through Preferences and passes the value derived from the server Settings as
	 * the default.
	 */
	private boolean isActive(String _strKey, boolean _bDefault) {
		return Preferences.getPreference(SlitteApp.getAppContext(), _strKey, _bDefault);
	}

	@Override
	public void callback(String _strTitle, boolean _isActive) {
		Logger.enter();
		String strKey = null;
		// Titles are matched against the same localized strings used in onCreate; a title that
		// matches none writes nothing but still refreshes the list.
		if (getString(R.string.push_news).equals(_strTitle)) {
			strKey = PREF_NEWS;
		} else if (getString(R.string.push_events).equals(_strTitle)) {
			strKey = PREF_EVENTS;
		} else if (getString(R.string.push_confirm).equals(_strTitle)) {
			strKey = PREF_ORDER;
		}

		if (strKey != null) {
			Preferences.setPreference(SlitteApp.getAppContext(), strKey, _isActive);
		}
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
