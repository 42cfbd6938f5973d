/*
 * Sends a credit-card charge for a person to the account service over SSL and reports the result
 * as a ResponseStatus. A missing network connection returns status 1 before any request is made. A
 * server reply with a ResponseStatus object passes its code and message through. Every other
 * outcome, including any Throwable, returns status 1 with the debit-failure text. The constructor
 * registers the instance on the app EventBus.
 */
package com.Renrivo.android.slitte.network;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

public class AccountConnector extends NetworkConnectorInterface
{
    public AccountConnector()
    {
        // Registers on the EventBus on each construction, so every new instance is registered.
        super();

        Logger.enter();
        
        // register on eventbus
        EventBus.getInstance().register(this);        
    }
    
    /**
     * Exceptions are caught as Throwable, logged, and sent to analytics as non-fatal, and the
     * method then returns the generic failure.
     */
    public ResponseStatus loadByCreditCard(String _personID, String _fbAccessToken, String _amount)
    {
        Logger.enter();
        
        ResponseStatus retval = new ResponseStatus();
        
        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            Logger.e("No connection");
            retval.setStatusCode(1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
            
            return retval;
        }
        
        try
        {
            JSONObject jsonRequest = new JSONObject();
            
            jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
            jsonRequest.put("PersonID", _personID);
            jsonRequest.put("FBAccessToken", _fbAccessToken);
            // The amount is sent as the given string; a null value makes JSONObject drop the
            // ChargeAmount key.
            jsonRequest.put("ChargeAmount", _amount);
            
            // Posts to the "CreditCardData/Charge" endpoint of the ACCOUNT_SSL service.
            JSONObject  jsonResponse = sendRequest(eWebServiceType.ACCOUNT_SSL, "CreditCardData/Charge", jsonRequest, true);

            if (jsonResponse != null)
            {
                if (jsonResponse.has("ResponseStatus"))
                {
                    ResponseStatus responseStatus = new ResponseStatus(jsonResponse.getJSONObject("ResponseStatus"));

                    if (responseStatus != null)
                    {
                        // Server codes are copied as given, so a caller cannot tell them apart
                        // from the local failure code 1 by value alone.
                        retval.setStatusCode(responseStatus.getStatusCode());
                        retval.setStatusMessage(responseStatus.getStatusMessage());
                        
                        return retval;
                    }
                }
                
            }
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
            
            // log manual, set not fatal
            AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendException(ExceptionUtils.getStackTrace(t), false);
        }
        
        // Reached when the response is null, has no ResponseStatus, or an exception was thrown.
        retval.setStatusCode(1);
        retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.account_debit_failure));
        
        return retval;
    }
}
