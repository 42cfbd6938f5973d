/*
 * Holds the Facebook ID, first name, last name and session access token of a signed-in Facebook
 * user; FacebookManager.loadUserData fills it from the Graph user and the session.
 */
package com.Renrivo.android.sdk.login.models;

/*
 * Facebook-Benutzer nach der Anmeldung
 */
public class User {

    private String m_strFacebookID;
    private String m_strFacebookFirstName;
    private String m_strFacebookLastName;
    /**
     * Holds the token the session had when the user was loaded; with no setter, it is never
     * updated afterwards.
     */
    private String m_strFacebookAccessToken;

    public User(String _strFacebookID, String _strFirstName, String _strLastName, String _strAccessToken) {
        m_strFacebookID = _strFacebookID;
        m_strFacebookFirstName = _strFirstName;
        m_strFacebookLastName = _strLastName;
        m_strFacebookAccessToken = _strAccessToken;
    }

    public String getFacebookID() {
        return m_strFacebookID;
    }

    public String getFacebookFirstName() {
        return m_strFacebookFirstName;
    }

    public String getFacebookLastName() {
        return m_strFacebookLastName;
    }

    public String getFacebookAccessToken() {
        return m_strFacebookAccessToken;
    }
}
