// Stand-in for the Google Analytics v2/v3 SDK's Tracker (not served; no analytics service here): logs each hit it is given with android.util.Log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
    private static final String TAG = "Tracker";

    private final String m_strTrackingId;
    private boolean m_isEnabled = true;

    public Tracker(String _strTrackingId)
    {
        m_strTrackingId = _strTrackingId;
    }

    /** A disabled tracker drops its hits. */
    public void setEnabled(boolean _enabled)
    {
        m_isEnabled = _enabled;
    }

    public void sendView(String _strScreenName)
    {
        send("view " + _strScreenName);
    }

    /**
     * A primitive long here; the real v2 sendEvent takes a nullable Long.
     */
    public void sendEvent(String _strCategory, String _strAction, String _strLabel, long _lValue)
    {
        send("event " + _strCategory + "/" + _strAction + "/" + _strLabel + " = " + _lValue);
    }

    public void sendException(String _strDescription, boolean _fatal)
    {
        send((_fatal ? "fatal " : "") + "exception " + _strDescription);
    }

    private void send(String _strHit)
    {
        if (m_isEnabled)
            Log.i(TAG, m_strTrackingId + ": " + _strHit);
    }
}
