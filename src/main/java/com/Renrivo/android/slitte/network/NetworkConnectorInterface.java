/*
 * Abstract base for server connectors. The static getServerURL swaps the scheme, host and port of
 * http(s) URLs for the "slitte.server" system property, and the eWebServiceType base URLs use it.
 * getRequestData builds the common JSON block of app, device and login identifiers, optionally
 * adding AccountingData with the login name, password hash and card RFID. sendRequest performs one
 * GET or POST, unpacks gzip and parses the JSON reply. stopDataTransfer, called from another
 * thread, aborts the current request and makes sendRequest return null. setIsDownloading controls
 * whether that stop flag is cleared at the start of each request.
 */
package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.data.AccountingData;
import com.Renrivo.android.slitte.utils.Preferences;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

/**
 * Basis aller Server-Connectoren: Basisadressen der Webservices, ReqData-Block und JSON-Requests.
 */
public abstract class NetworkConnectorInterface
{
    /** Java-Property mit der Adresse des Servers, der alle Server-URLs ersetzt (z.B. http://127.0.0.1:8765). */
    public static final String SERVER_SETTING = "slitte.server";

    /**
     * Milliseconds, i.e. two minutes, used for both the connect timeout and the socket read
     * timeout.
     */
    private static final int TIMEOUT = 120000;

    public enum eWebServiceType
    {
        SLITTE_DATA("https://data.service.example/SlitteData/"),
        ACCOUNT_SSL("https://account.service.example/AccountSSL/"),
        BARFORCE("https://paybit.service.example/BarForce/"),
        BARFORCE_ORDER("https://paybit.service.example/BarForceOrder/");

        private final String m_strBaseURL;

        eWebServiceType(String _strBaseURL)
        {
            m_strBaseURL = _strBaseURL;
        }

        public String getBaseURL()
        {
            // The URL is resolved on every call, so a change to the property applies to the next
            // request.
            return getServerURL(m_strBaseURL);
        }
    }

    /**
     * These fields are volatile because stopDataTransfer may run on a different thread from
     * sendRequest.
     */
    private volatile boolean m_bIsDownloading = false;
    private volatile boolean m_bDataTransferStoped = false;
    private volatile HttpRequestBase m_currentRequest = null;

    public NetworkConnectorInterface()
    {
        Logger.enter();
    }

    /**
     * Ersetzt Schema, Host und Port der URL durch die Server-Einstellung, falls gesetzt.
     */
    public static String getServerURL(String _url)
    {
        String strServer = System.getProperty(SERVER_SETTING);
        // A null URL, or a property that is unset or blank, leaves the URL unchanged.
        if (_url == null || strServer == null || strServer.trim().length() == 0)
            return _url;

        int iHostStart = _url.indexOf("://");
        // Only http and https schemes (in any letter case) are rewritten. A URL without "://" or
        // with another scheme is returned as is.
        if (iHostStart < 0 || !_url.substring(0, iHostStart).matches("(?i)https?"))
            return _url;
        iHostStart += 3;

        // The path starts at the first '/', '?' or '#' after the host. If there is none,
        // everything after the scheme counts as host and nothing is appended.
        int iPathStart = _url.length();
        for (char c : new char[] { '/', '?', '#' })
        {
            int iPos = _url.indexOf(c, iHostStart);
            if (iPos >= 0 && iPos < iPathStart)
                iPathStart = iPos;
        }

        // Trailing slashes of the property are stripped so they do not double the path's leading
        // '/'. The original scheme, host and port are dropped entirely.
        strServer = strServer.trim();
        while (strServer.endsWith("/"))
            strServer = strServer.substring(0, strServer.length() - 1);

        return strServer + _url.substring(iPathStart);
    }

    /**
     * Baut den ReqData-Block, der jedem Request beiliegt.
     *
     * @param _bWithAccountingData AccountingData (Login bzw. Karte) mitsenden
     * @param _eDataType           angefragter Datentyp
     */
    protected JSONObject getRequestData(boolean _bWithAccountingData, Globals.eDataTypes _eDataType)
    {
        Logger.enter();

        Context context = SlitteApp.getAppContext();
        // If building fails, the exception is logged and the partly filled object is still
        // returned.
        JSONObject jsonReqData = new JSONObject();
        try
        {
            jsonReqData.put("SiteID", SlitteApp.getSiteID());
            jsonReqData.put("LocationID", context.getResources().getInteger(R.integer.locationid));
            jsonReqData.put("DeviceID", DeviceIdentifier.getDeviceIdentifier(context));
            jsonReqData.put("OS", "Android");
            jsonReqData.put("Version", StaticMethods.getVersionCode(context));
            jsonReqData.put("DataType", _eDataType.name());
            jsonReqData.put("SlittePro", SlitteApp.isSlittePro());
            jsonReqData.put("WebToken", LoginManager.getInstance().getWebToken());
            jsonReqData.put("PersonID", LoginManager.getInstance().getPersonID());
            jsonReqData.put("FBAccessToken", LoginManager.getInstance().getFBAccessToken());

            if (_bWithAccountingData)
            {
                // The AccountingData comes from the current location when one is set, and is empty
                // otherwise.
                AccountingData accountingData = SlitteApp.getLocation() != null ? new AccountingData(SlitteApp.getLocation()) : new AccountingData();

                String strUserName = Preferences.getPreference(context, "user_name", null);
                String strPassword = Preferences.getPreference(context, "password", null);
                // Login data is added only if both name and password are stored, and the password
                // is sent only as its hash.
                if (strUserName != null && strPassword != null)
                {
                    accountingData.setLoginName(strUserName);
                    accountingData.setPassword(getPasswordHash(strPassword));
                }
                // The card RFID is added only when person data exists.
                if (SlitteApp.getPersonData() != null)
                    accountingData.setCardRFID(SlitteApp.getPersonData().getRfid());

                jsonReqData.put("AccountingData", accountingData.toJSON());
            }
        }
        catch (Exception e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return jsonReqData;
    }

    /**
     * Sendet einen Request an den Webservice und liefert die JSON-Antwort (null bei Fehlern oder Abbruch).
     *
     * @param _eType     Webservice
     * @param _strFunction Funktion (Pfad relativ zur Basisadresse)
     * @param _jsonRequest Request-Body
     * @param _bPost     POST mit JSON-Body, sonst GET
     */
    protected JSONObject sendRequest(eWebServiceType _eType, String _strFunction, JSONObject _jsonRequest, boolean _bPost)
    {
        Logger.enter();

        // ohne laufenden Download gilt ein frueherer Abbruch nicht mehr
        if (!m_bIsDownloading)
            m_bDataTransferStoped = false;
        JSONObject retval = null;
        String strUrl = _eType.getBaseURL() + _strFunction;

        try
        {
            HttpRequestBase request;
            if (_bPost)
            {
                HttpPost httpPost = new HttpPost(strUrl);
                // A null request body is sent as "{}".
                httpPost.setEntity(new StringEntity(_jsonRequest != null ? _jsonRequest.toString() : "{}", "UTF-8"));
                httpPost.setHeader("Content-Type", "application/json");
                request = httpPost;
            }
            else
            {
                request = new HttpGet(strUrl);
            }
            request.setHeader("Accept-Encoding", "gzip,deflate");
            request.setHeader("Connection", "Keep-Alive");

            // A new client is created for every request.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);

            // The request is published before execute, so stopDataTransfer can abort it while it
            // is running.
            m_currentRequest = request;
            HttpResponse httpResponse = httpclient.execute(request);

            // Lines are joined without line breaks, which does not change the meaning of JSON.
            InputStream inputStream = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                inputStream = new GZIPInputStream(inputStream);

            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sbObject = new StringBuilder();
            String strLine;
            while ((strLine = bReader.readLine()) != null)
                sbObject.append(strLine);
            inputStream.close();

            // An empty body leaves the result null.
            if (sbObject.length() > 0)
                retval = new JSONObject(sbObject.toString());
        }
        catch (Throwable t)
        {
            // Failures caused by a deliberate stop are not logged.
            if (!m_bDataTransferStoped)
                Logger.e(strUrl + ": " + ExceptionUtils.getStackTrace(t));
        }
        finally
        {
            // Cleared on every outcome, so stopDataTransfer never aborts a request that has
            // already finished.
            m_currentRequest = null;
        }
        // Once the stop flag is set, the result is null even if a response was parsed.
        return m_bDataTransferStoped ? null : retval;
    }

    /**
     * Bricht den laufenden Request ab.
     */
    public void stopDataTransfer()
    {
        Logger.enter();
        // The flag is set before aborting. The field is copied into a local so it cannot turn null
        // between the check and the abort call.
        m_bDataTransferStoped = true;
        HttpRequestBase request = m_currentRequest;
        if (request != null)
            request.abort();
    }

    public boolean isDataTransferStoped()
    {
        return m_bDataTransferStoped;
    }

    public void setIsDownloading(boolean _bIsDownloading)
    {
        // Starting a download clears an earlier stop, and while downloading, sendRequest no longer
        // clears it itself.
        if (_bIsDownloading)
            m_bDataTransferStoped = false;
        m_bIsDownloading = _bIsDownloading;
    }

    /**
     * MD5-Hash des Passworts wie beim Tobit-Login ("Hurz" + Passwort + "!").
     */
    protected static String getPasswordHash(String _strPassword)
    {
        // Each digest byte becomes two lowercase hex digits, giving 32 characters. On failure the
        // result is an empty string.
        StringBuilder sbHash = new StringBuilder();
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte b : md.digest(("Hurz" + _strPassword + "!").getBytes("UTF-8")))
                sbHash.append(String.format("%02x", b));
        }
        catch (Exception e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return sbHash.toString();
    }
}
