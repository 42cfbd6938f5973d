/*
 * Keeps one shared login session per process, restoring its login type, web token, alias, password
 * and access token from preferences and renewing the token with the login server. Creating the
 * session, or opening one with new credentials, calls renewToken. renewToken either reports
 * NOT_LOGGED_IN at once when credentials are missing, or runs a background request and passes the
 * response to reinitSession. reinitSession updates and persists the token and status, or logs out
 * when the server demands it, and then notifies the static listener. Web tokens are split on dots,
 * and their middle part is decoded from base64url JSON into WebTokenData.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.Renrivo.android.sdk.R;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.json.WebTokenData;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponse;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNet;
import com.Renrivo.android.slitte.utils.Preferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class Session {

    /**
     * Created lazily and dropped by clearSession, so the next getActiveSession builds a new
     * session from the stored preferences.
     */
    private static Session        m_activeSession;
    /**
     * Static and shared by every instance, so the listener survives clearSession and is replaced
     * only by a non-null argument to getActiveSession.
     */
    private static LoginInterface m_interface;

    private Context               m_context;
    /**
     * The constructor overwrites this with the stored ordinal; afterwards it changes only on a
     * successful renewal, a forced logout or logout.
     */
    private SessionStatus         m_sessionStatus = SessionStatus.NOT_LOGGED_IN;

    private LoginTypes            m_loginType;
    private String                m_webToken;
    /**
     * Parsed payload of m_webToken, or null when the token is missing or malformed; it is set in
     * the constructor and after a successful renewal, not in openSession.
     */
    private WebTokenData          m_webTokenData;
    private String                m_alias;
    private String                m_password;
    private String                m_accessToken;
    /**
     * Read from an integer resource, so it is fixed for each app build and sent with every renewal
     * request.
     */
    private int                   m_locationID;

    private Session(Context _context) {
        m_context = _context;
        // Enum values are stored as ordinals; a missing entry defaults to 0, which selects the
        // first constant of each enum.
        m_sessionStatus = SessionStatus.values()[Preferences.getPreference(m_context,
                Prefs.SESSION_STATUS, 0)];
        m_loginType = LoginTypes.values()[Preferences.getPreference(m_context, Prefs.LOGIN_TYPE, 0)];
        m_webToken = Preferences.getPreference(m_context, Prefs.WEB_TOKEN, null);
        m_webTokenData = deserializeToken(m_webToken);
        m_alias = Preferences.getPreference(m_context, Prefs.ALIAS, null);
        m_password = Preferences.getPreference(m_context, Prefs.PASSWORD, null);
        // The access token is read from its own key, which this class never writes; if a token
        // exists while no login type is stored, the session is treated as a FACEBOOK login.
        m_accessToken = Preferences.getPreference(m_context,
                "facebook_access_token", null);
        if ((m_accessToken != null) && (m_loginType == LoginTypes.NONE)) {
            m_loginType = LoginTypes.FACEBOOK;
        }
        m_locationID = _context.getResources().getInteger(R.integer.locationid);
        // Starts renewal at once, so constructing the session may notify the listener
        // synchronously, or later from a background thread.
        renewToken();
    }

    public static Session getActiveSession(Context _context) {
        return getActiveSession(_context, null);
    }

    /**
     * The shared session keeps the context from the first call; contexts passed in later calls are
     * ignored.
     */
    public static Session getActiveSession(Context _context, LoginInterface _interface) {
        if (_interface != null) {
            m_interface = _interface;
        }
        if (m_activeSession == null) {
            m_activeSession = new Session(_context);
        }
        return m_activeSession;
    }

    public void openSession(String _webToken, String _alias, String _password) {
        openSession(LoginTypes.TOBIT, _webToken, _alias, _password, null);
    }

    public void openSession(String _webToken, String _accessToken) {
        openSession(LoginTypes.FACEBOOK, _webToken, null, null, _accessToken);
    }

    /**
     * Only the TOBIT type replaces alias and password; for FACEBOOK the previous alias and
     * password stay in memory and are written back to preferences unchanged.
     */
    private void openSession(LoginTypes _loginType, String _webToken, String _alias,
            String _password, String _accessToken) {
        m_loginType = _loginType;
        m_webToken = _webToken;
        if (m_loginType == LoginTypes.TOBIT) {
            WebTokenData tokenData = deserializeToken(m_webToken);
            // The case rule comes from the new token's payload: with isUpperCase true, a password
            // "abc" is hashed as "ABC", and an unparsable token means no case change.
            boolean isUpperCase = (tokenData != null) && tokenData.isUpperCase();
            m_alias = _alias;
            m_password = getMD5Hash((_password != null) && isUpperCase ? _password.toUpperCase()
                    : _password);
        }
        m_accessToken = _accessToken;
        // The session status is not persisted here; it is stored only when a renewal succeeds or a
        // logout happens.
        Preferences.setPreference(m_context, Prefs.LOGIN_TYPE, m_loginType.ordinal());
        Preferences.setPreference(m_context, Prefs.WEB_TOKEN, m_webToken);
        Preferences.setPreference(m_context, Prefs.ALIAS, m_alias);
        Preferences.setPreference(m_context, Prefs.PASSWORD, m_password);

        // The new credentials are checked only by this renewal, and callers learn the result
        // through onLogin.
        renewToken();
    }

    public void forceRenewToken() {
        renewToken();
    }

    public String getWebToken() {
        return m_webToken;
    }

    public WebTokenData getWebTokenData() {
        return m_webTokenData;
    }

    public String getAlias() {
        return m_alias;
    }

    public String getPassword() {
        return m_password;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public int getLocationID() {
        return m_locationID;
    }

    public LoginTypes getLoginType() {
        return m_loginType;
    }

    private void renewToken() {

        // Renewal needs a complete credential set for the current type: alias and password for
        // TOBIT, or a non-empty access token for FACEBOOK; any other combination, including NONE,
        // reports NOT_LOGGED_IN.
        if (((m_alias != null) && (m_password != null) && (m_loginType == LoginTypes.TOBIT))
                || ((m_accessToken != null) && (m_accessToken.length() > 0) && (m_loginType == LoginTypes.FACEBOOK))) {
            // Network calls must run off the main thread; since reinitSession runs inside
            // doInBackground, the listener's onLogin is called on that background thread, not the
            // UI thread.
            new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... _params) {
                    TobitLoginNet net = new TobitLoginNet();
                    TobitLoginResponse response = null;
                    // The type is read again when the task runs, so if logout has set it to NONE
                    // in the meantime, no request is sent and the response stays null.
                    switch (m_loginType) {
                        case TOBIT:
                            response = net.renew(Session.this);
                            break;

                        case FACEBOOK:
                            response = net.renewFB(Session.this);
                            break;
                    }
                    reinitSession(response);
                    return null;
                }

            }.execute("");
        }
        else {
            // Reported synchronously on the caller's thread, without changing or persisting
            // m_sessionStatus.
            if (m_interface != null) {
                m_interface.onLogin(SessionStatus.NOT_LOGGED_IN);
            }
        }
    }

    /**
     * The shared instance is dropped after logout has cleared the stored values, so the next
     * getActiveSession builds a session with no credentials.
     */
    public void clearSession() {
        logout();
        m_activeSession = null;
    }

    /**
     * Clears the credentials and persists the cleared values together with FORCE_LOGOUT, but does
     * not notify the listener; reinitSession does that after a logout forced by the server.
     */
    public void logout() {
        m_sessionStatus = SessionStatus.FORCE_LOGOUT;
        m_loginType = LoginTypes.NONE;
        m_webToken = null;
        m_alias = null;
        m_password = null;
        m_accessToken = null;
        Preferences.setPreference(m_context, Prefs.LOGIN_TYPE, m_loginType.ordinal());
        Preferences.setPreference(m_context, Prefs.WEB_TOKEN, m_webToken);
        Preferences.setPreference(m_context, Prefs.ALIAS, m_alias);
        Preferences.setPreference(m_context, Prefs.PASSWORD, m_password);
        Preferences.setPreference(m_context, Prefs.SESSION_STATUS, m_sessionStatus.ordinal());
    }

    /**
     * A null response, which TobitLoginNet returns after a network or parse failure, leaves the
     * state untouched and reports the current status.
     */
    private void reinitSession(TobitLoginResponse _response) {
        if (_response == null) {
            if (m_interface != null) {
                m_interface.onLogin(m_sessionStatus);
            }
        }
        else {
            // On success the new token replaces the old one in memory and in preferences, and its
            // payload is parsed again so that getWebTokenData matches it.
            if (_response.getStatus().isSuccess()) {
                m_webToken = _response.getWebToken();
                m_webTokenData = deserializeToken(m_webToken);
                Preferences.setPreference(m_context, Prefs.WEB_TOKEN, m_webToken);

                m_sessionStatus = SessionStatus.LOGGED_IN;
                Preferences.setPreference(m_context, Prefs.SESSION_STATUS,
                        m_sessionStatus.ordinal());

                if (m_interface != null) {
                    m_interface.onLogin(m_sessionStatus);
                }
            }
            else if (_response.getStatus().forceLogout()) {
                m_sessionStatus = SessionStatus.FORCE_LOGOUT;
                logout();
                if (m_interface != null) {
                    m_interface.onLogin(m_sessionStatus);
                }
            }
            else if (m_interface != null) {
                m_interface.onLogin(m_sessionStatus);
            }
        }
    }

    private WebTokenData deserializeToken(String _webToken) {
        WebTokenData retval = null;
        if ((_webToken != null) && (_webToken.length() > 0)) {
            try {
                // The dot is escaped because split takes a regex; a token needs exactly three
                // parts, and only the middle payload part is decoded.
                String[] tokenParts = _webToken.split("\\.");
                if (tokenParts.length == 3) {
                    String base64payLoad = tokenParts[1];
                    if (base64payLoad.length() > 0) {
                        // convert base64url to plain base64 and restore the padding
                        base64payLoad = base64payLoad.replace("-", "+");
                        base64payLoad = base64payLoad.replace("_", "/");
                        // Padding brings the length back to a multiple of four: a 10-character
                        // payload leaves remainder 2 and gets "==", an 11-character one gets "=",
                        // and remainder 0 needs nothing.
                        switch (base64payLoad.length() % 4) {
                            case 2:
                                base64payLoad += "==";
                                break;
                            case 3:
                                base64payLoad += "=";
                                break;
                        }

                        // The decoded bytes become a string in the platform default charset.
                        String payLoad = new String(Base64.decode(base64payLoad, Base64.DEFAULT));
                        JSONObject jsonObject = new JSONObject(payLoad);
                        retval = new WebTokenData(jsonObject);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Returns the lowercase hex MD5 of the value wrapped in a fixed prefix and suffix, or an empty
     * string if MD5 is unavailable.
     */
    private String getMD5Hash(String _value) {
        String hashString = "";

        try {
            String saltedString = "Hurz" + _value + "!";
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of a non-ASCII password
            // depends on that charset.
            md.update(saltedString.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0 through 255, so byte -1 becomes
                // "ff"; the loop pads single digits such as "5" to "05", giving 32 characters for
                // the 16-byte digest.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hashString = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashString;
    }
}
