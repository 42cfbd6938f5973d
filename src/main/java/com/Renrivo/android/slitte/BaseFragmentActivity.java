package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Renrivo.android.helpers.Logger;

/**
 * Basis der Activities mit Fragments (SlitteActivity, OrderSaleActivity, Web-Activities):
 * ActionBar mit Zurueck-Pfeil; die Unterklassen behandeln android.R.id.home selbst.
 */
public class BaseFragmentActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);

		// The guard covers themes without an action bar; subclasses still have to handle the home
		// click themselves.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}
