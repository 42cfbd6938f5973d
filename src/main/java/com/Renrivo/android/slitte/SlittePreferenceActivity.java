/*
 * Hosts SlittePreferenceFragment under a fixed tag and relays activity results to it, so the tag
 * is the only link between this activity and the fragment.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment;

/**
 * Einstellungen: zeigt das SlittePreferenceFragment.
 */
public class SlittePreferenceActivity extends BaseActivity {

	private static final String FRAGMENT_TAG = "SlittePreferenceFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.settings));
		}

		// After a configuration change the fragment manager restores the fragment under this tag,
		// so a new one is added only when none exists.
		if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SlittePreferenceFragment(), FRAGMENT_TAG).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.enter();
		super.onActivityResult(requestCode, resultCode, data);

		// Login (Facebook) wird aus dem Fragment gestartet, das Ergebnis kommt hier an
		android.app.Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		// The fragment is looked up by tag again because it may have been recreated since
		// onCreate. With no fragment, the result is dropped.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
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
