/*
 * Reads the names, Facebook user ID, person ID, Tobit user ID and upper-case flag from a decoded
 * web token payload, and derives a display name when the payload has none.
 */
package com.Renrivo.android.sdk.login.tobit.models.json;

import org.json.JSONObject;

/*
 * Inhalt (Payload) des Web-Tokens
 */
public class WebTokenData {

    private String  m_strFirstName;
    private String  m_strLastName;
    private String  m_strName;
    private String  m_strFacebookUserID;
    private String  m_strPersonID;
    private int     m_iTobitUserID;
    private boolean m_bUpperCase;

    /**
     * The payload must not be null, because every field is read from it without a check.
     */
    public WebTokenData(JSONObject _jsonPayload) {
        // isNull is true for a missing key and for a JSON null, so either leaves the field null;
        // optString turns any other value into a string.
        m_strFirstName = _jsonPayload.isNull("FirstName") ? null : _jsonPayload.optString("FirstName");
        m_strLastName = _jsonPayload.isNull("LastName") ? null : _jsonPayload.optString("LastName");
        m_strName = _jsonPayload.isNull("Name") ? null : _jsonPayload.optString("Name");
        // Name falls back to the first and last name joined by a space, e.g. FirstName "A" and
        // LastName "B" give "A B" and FirstName "A" alone gives "A"; without a first name, Name
        // stays null even when a last name exists.
        if (m_strName == null && m_strFirstName != null) {
            m_strName = m_strLastName != null ? m_strFirstName + " " + m_strLastName : m_strFirstName;
        }
        m_strFacebookUserID = _jsonPayload.isNull("FacebookUserID") ? null : _jsonPayload.optString("FacebookUserID");
        m_strPersonID = _jsonPayload.isNull("PersonID") ? null : _jsonPayload.optString("PersonID");
        // A missing or non-numeric value gives 0 here, and a missing flag gives false below, which
        // are the optInt and optBoolean defaults.
        m_iTobitUserID = _jsonPayload.optInt("TobitUserID");
        m_bUpperCase = _jsonPayload.optBoolean("IsUpperCase");
    }

    public String getFirstName() {
        return m_strFirstName;
    }

    public String getLastName() {
        return m_strLastName;
    }

    public String getName() {
        return m_strName;
    }

    public String getFacebookUserID() {
        return m_strFacebookUserID;
    }

    public String getPersonID() {
        return m_strPersonID;
    }

    public int getTobitUserID() {
        return m_iTobitUserID;
    }

    /**
     * Passwort vor dem Hashen in Grossbuchstaben wandeln?
     */
    public boolean isUpperCase() {
        return m_bUpperCase;
    }
}
