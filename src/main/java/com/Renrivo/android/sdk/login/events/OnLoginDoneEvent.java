/*
 * Carries whether a login succeeded and the user it produced; getUser returns whatever was passed
 * in, null included.
 */
package com.Renrivo.android.sdk.login.events;

import com.Renrivo.android.sdk.login.models.User;

/**
 * Der Login ist abgeschlossen.
 */
public class OnLoginDoneEvent {

    private boolean m_isSuccess;
    private User m_user;

    public OnLoginDoneEvent(boolean _isSuccess, User _user) {
        m_isSuccess = _isSuccess;
        m_user = _user;
    }

    public boolean isSuccess() {
        return m_isSuccess;
    }

    public User getUser() {
        return m_user;
    }

}
