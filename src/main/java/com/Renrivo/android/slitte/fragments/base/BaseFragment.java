package com.Renrivo.android.slitte.fragments.base;

import android.support.v4.app.Fragment;

/**
 * Basis der Tapp- und Bestell-Fragments.
 */
public class BaseFragment extends Fragment {

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public BaseFragment() {
	}
}
