/*
 * Parses a Login/Renew or Login/RenewFB reply into a status and the new web token; the nested
 * Status class reads the code, the message and a force-logout flag.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.response;

import org.json.JSONObject;

/*
 * Antwort von Login/Renew(FB): {"Status":{"Code": 0 = Erfolg, "Message", "ForceLogout"}, "WebToken"}
 */
public class TobitLoginResponse {

    private Status m_status;
    private String m_strWebToken;

    public TobitLoginResponse(JSONObject _jsonResponse) {
        m_status = new Status(_jsonResponse.optJSONObject("Status"));
        // An absent or JSON-null WebToken gives null.
        m_strWebToken = _jsonResponse.isNull("WebToken") ? null : _jsonResponse.optString("WebToken");
    }

    public Status getStatus() {
        return m_status;
    }

    public String getWebToken() {
        return m_strWebToken;
    }

    public static class Status {

        /**
         * These defaults stay when the reply has no Status object: code -1 makes isSuccess false,
         * and ForceLogout stays false.
         */
        private int     m_iCode        = -1;
        private String  m_strMessage   = null;
        private boolean m_bForceLogout = false;

        public Status(JSONObject _jsonStatus) {
            if (_jsonStatus != null) {
                m_iCode = _jsonStatus.optInt("Code", -1);
                m_strMessage = _jsonStatus.isNull("Message") ? null : _jsonStatus.optString("Message");
                // optBoolean gives false for a missing or non-boolean ForceLogout.
                m_bForceLogout = _jsonStatus.optBoolean("ForceLogout");
            }
        }

        public boolean isSuccess() {
            return m_iCode == 0;
        }

        /**
         * Independent of the code, so a failed reply need not force a logout.
         */
        public boolean forceLogout() {
            return m_bForceLogout;
        }

        public String getMessage() {
            return m_strMessage;
        }
    }
}
