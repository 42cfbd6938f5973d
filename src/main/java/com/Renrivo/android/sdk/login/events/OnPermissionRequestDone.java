/*
 * Reports whether a request for more Facebook permissions succeeded.
 */
package com.Renrivo.android.sdk.login.events;

/**
 * Die Anfrage nach weiteren Facebook-Berechtigungen ist abgeschlossen.
 */
public class OnPermissionRequestDone {

    private boolean m_isSuccess;

    public OnPermissionRequestDone(Boolean _isSuccess) {
        // A null Boolean counts as failure, which also keeps the unboxing from throwing.
        m_isSuccess = _isSuccess != null && _isSuccess;
    }

    public boolean isSuccess() {
        return m_isSuccess;
    }

}
