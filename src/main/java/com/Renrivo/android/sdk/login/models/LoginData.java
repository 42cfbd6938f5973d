/*
 * Wraps the user produced by a Facebook login or permission request and is passed to the callbacks
 * in FacebookManager.
 */
package com.Renrivo.android.sdk.login.models;

/*
 * Ergebnis einer Anmeldung bzw. Berechtigungsanfrage
 */
public class LoginData {

    private User m_user;

    public LoginData(User _user) {
        m_user = _user;
    }

    public User getUser() {
        return m_user;
    }
}
