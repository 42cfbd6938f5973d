package com.Renrivo.android.slitte.events;

/**
 * Die Anfrage nach weiteren Facebook-Berechtigungen ist abgeschlossen.
 */
public class OnRequestPermissionsChangedEvent {

    private boolean m_isSuccess;

    /**
     * Also sent on refusal; false when the permissions were not granted.
     */
    public OnRequestPermissionsChangedEvent(boolean _isSuccess) {
        m_isSuccess = _isSuccess;
    }

    public boolean isSuccess() {
        return m_isSuccess;
    }

}
