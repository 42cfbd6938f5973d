/*
 * Keeps one lazily created analytics tracker and an enabled flag for the whole app; both methods
 * lock the class, so creation and flag changes never interleave.
 */
package com.Renrivo.android.slitte.utils.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.Tracker;

/**
 * Zugang zum Analytics-Tracker; aktiv nur, wenn die Location es erlaubt (Settings "AllowGoogleAnalytics").
 */
public class AnalyticsHelper
{
    private static final String TRACKING_ID = "UA-SLITTE-ANDROID";

    private static Tracker m_tracker = null;
    /**
     * False by default, so a tracker created before any setEnableAnalytics call starts disabled.
     */
    private static boolean m_isEnabled = false;

    public static synchronized Tracker getTracker(Context _context)
    {
        if (m_tracker == null)
        {
            m_tracker = new Tracker(TRACKING_ID);
            m_tracker.setEnabled(m_isEnabled);
        }
        return m_tracker;
    }

    public static synchronized void setEnableAnalytics(boolean _isEnabled)
    {
        m_isEnabled = _isEnabled;
        // Before the first getTracker call only the flag changes, and getTracker applies it when
        // it creates the tracker.
        if (m_tracker != null)
            m_tracker.setEnabled(_isEnabled);
    }
}
