/*
 * Event carrying the login outcome as one flag fixed at construction and read through isSuccess.
 */
package com.Renrivo.android.slitte.events;

/**
 * Der Login ist abgeschlossen.
 */
public class OnLoggedInEvent {

    private boolean m_isSuccess;

    public OnLoggedInEvent(boolean _isSuccess) {
        m_isSuccess = _isSuccess;
    }

    public boolean isSuccess() {
        return m_isSuccess;
    }

}
