// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (sign-in service: no network): attaches the screen's status callback to the active session from onCreate/onResume to onDestroy, and keeps the session's token over a restart of the screen.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
    private final Session.StatusCallback m_callback;
    private boolean m_isAttached;

    public UiLifecycleHelper(Activity _activity, Session.StatusCallback _callback)
    {
        m_callback = _callback;
    }

    public void onCreate(Bundle _savedInstanceState)
    {
        // The saved bundle is ignored, whereas the SDK restores the active session from it here.
        attach();
    }

    public void onResume()
    {
        attach();
    }

    /** The callback stays attached while paused, so a sign-in finished behind another screen still reaches this one. */
    public void onPause()
    {
    }

    public void onDestroy()
    {
        if (m_isAttached)
            Session.removeActiveSessionCallback(m_callback);
        m_isAttached = false;
    }

    public void onSaveInstanceState(Bundle _outState)
    {
        Session.saveSession(Session.getActiveSession(), _outState);
    }

    /** The stand-in has no login activity whose result would have to be handed to the session. */
    public void onActivityResult(int _iRequestCode, int _iResultCode, Intent _data)
    {
    }

    private void attach()
    {
        if (m_isAttached || m_callback == null)
            return;
        Session.addActiveSessionCallback(m_callback);
        m_isAttached = true;
    }
}
