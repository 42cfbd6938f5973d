/*
 * Builds the JSON body for a password-based login renewal from the web token, alias, password and
 * location ID.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.request;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Anfrage Login/Renew: Web-Token, Alias und Passwort-Hash, LocationID
 */
public class TobitRenewRequest {

    private String m_strWebToken;
    private String m_strAlias;
    private String m_strPassword;
    private int    m_iLocationID;

    public TobitRenewRequest(String _strWebToken, String _strAlias, String _strPassword, int _iLocationID) {
        m_strWebToken = _strWebToken;
        m_strAlias = _strAlias;
        m_strPassword = _strPassword;
        m_iLocationID = _iLocationID;
    }

    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            // Each missing string is sent as a JSON null instead of being left out, because put
            // with a plain null removes the key; the location ID is written as given, 0 included.
            retval.put("WebToken", m_strWebToken != null ? m_strWebToken : JSONObject.NULL);
            retval.put("Alias", m_strAlias != null ? m_strAlias : JSONObject.NULL);
            retval.put("Password", m_strPassword != null ? m_strPassword : JSONObject.NULL);
            retval.put("LocationID", m_iLocationID);
        }
        catch (JSONException e) {
            // A failed put is only printed, so callers may receive an object that lacks the later
            // keys.
            e.printStackTrace();
        }
        return retval;
    }
}
