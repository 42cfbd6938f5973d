/*
 * Asks the data server whether this app build may still run and passes the verdict to an
 * IClientVersionChecker. checkVersion builds a JSON request from the version code, OS and site ID
 * and sends it with sendRequest from NetworkConnectorInterface. It maps the reply to
 * eVersionCheckStati and then calls the callback once, on the calling thread.
 */
package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import org.json.JSONObject;

/**
 * Prueft beim Datenserver, ob diese App-Version noch verwendet werden darf.
 * Antwort des Servers: {"Status":"OK"|"WARNING"|"STOP","Message":"..."}.
 */
public class ClientVersionChecker extends NetworkConnectorInterface
{
    public enum eVersionCheckStati
    {
        OK, WARNING, STOP
    }

    /**
     * Optional receiver of the result; when it is null the result is only logged.
     */
    private IClientVersionChecker m_callback;

    public ClientVersionChecker(IClientVersionChecker _callback)
    {
        m_callback = _callback;
    }

    /**
     * Fragt den Versionsstatus synchron ab und meldet ihn an den Callback.
     * Ohne (gueltige) Antwort des Servers gilt die Version als OK.
     */
    public void checkVersion(Context _context)
    {
        Logger.enter();

        // These defaults hold when the request throws or returns null, so the result is then OK
        // with a null message.
        eVersionCheckStati eStatus = eVersionCheckStati.OK;
        String strMessage = null;
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("Version", StaticMethods.getVersionCode(_context));
            jsonRequest.put("OS", "Android");
            jsonRequest.put("SiteID", SlitteApp.getSiteID());

            JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE_DATA, "VersionCheck", jsonRequest, true);
            if (jsonResponse != null)
            {
                String strStatus = jsonResponse.optString("Status", eVersionCheckStati.OK.name());
                // The match is case-insensitive over all enum names, so "warning" gives WARNING.
                // An unknown status such as "BLOCK" matches nothing and leaves the OK default.
                for (eVersionCheckStati status : eVersionCheckStati.values())
                {
                    if (status.name().equalsIgnoreCase(strStatus))
                        eStatus = status;
                }
                strMessage = jsonResponse.optString("Message", null);
            }
        }
        catch (Exception e)
        {
            Logger.e(e.getMessage());
        }

        Logger.i("Versionscheck: " + eStatus.name());
        if (m_callback != null)
            m_callback.callbackClientVersionCheckResult(eStatus, strMessage);
    }
}
