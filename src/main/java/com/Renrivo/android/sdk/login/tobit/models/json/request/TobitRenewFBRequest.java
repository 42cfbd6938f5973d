/*
 * Builds the JSON body for a Facebook-based login renewal from the web token, the Facebook access
 * token and the location ID.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.request;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Anfrage Login/RenewFB: Web-Token (bei der ersten Anmeldung null), Facebook-AccessToken, LocationID
 */
public class TobitRenewFBRequest {

    private String m_strWebToken;
    private String m_strFacebookAccessToken;
    private int    m_iLocationID;

    public TobitRenewFBRequest(String _strWebToken, String _strFacebookAccessToken, int _iLocationID) {
        m_strWebToken = _strWebToken;
        m_strFacebookAccessToken = _strFacebookAccessToken;
        m_iLocationID = _iLocationID;
    }

    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        try {
            // JSONObject.NULL keeps the key with a JSON null, as on a first login with no web
            // token yet; a plain null would make put drop the key.
            retval.put("WebToken", m_strWebToken != null ? m_strWebToken : JSONObject.NULL);
            retval.put("FacebookAccessToken", m_strFacebookAccessToken != null ? m_strFacebookAccessToken : JSONObject.NULL);
            // The int ID is always written, 0 included.
            retval.put("LocationID", m_iLocationID);
        }
        catch (JSONException e) {
            // The exception is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return retval;
    }
}
