package com.Renrivo.android.slitte.fragments.base;

import android.support.v4.app.ListFragment;

/**
 * Basis der Listen-Fragments (Tapps mit Listen, Pro-Listen).
 */
public class BaseListFragment extends ListFragment {

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public BaseListFragment() {
	}
}
