package com.Renrivo.android.slitte.network.events;

/**
 * Event that is thrown when the tab configuration has changed after loading the tabs from server.
 * 
 */
public class OnTabsChangedEvent {

	/**
	 * Slitte can decide whether tabs have changed, if certain conditions are met.
	 * This event allows to override this behavior.
	 */
	private boolean	m_showDrawer;

	/**
	 * Force the drawer to be closed.
	 */
	private boolean	m_closeDrawer;

	/**
	 * Creates a new OnTabsChangedEvent
	 * 
	 * @param _showDrawer
	 *            - Shows the drawer
	 * @param _closeDrawer
	 *            - Closes the drawer
	 */
	public OnTabsChangedEvent(boolean _showDrawer, boolean _closeDrawer) {
		// Both flags are stored as given, and nothing stops both from being true. Receivers decide
		// which one wins.
		this.m_showDrawer = _showDrawer;
		this.m_closeDrawer = _closeDrawer;
	}

	/**
	 * Returns wether the drawer should be forced to show or not.
	 * @return true if the drawer should be shown
	 */
	public boolean forceShowDrawer() {
		return m_showDrawer;
	}
	
	/**
	 * Returns whether the drawer should be forced closed.
	 */
	public boolean forceCloseDrawer() {
		return m_closeDrawer;
	}
}
