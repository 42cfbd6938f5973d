/*
 * Sends two account requests, voucher redemption and loading an account by debit payment, and
 * returns an AccountResult. Both methods follow the same steps: check the network, set the
 * downloading flag, build JSON with request data and a person ID, send it, and copy the server's
 * ResponseStatus code and message. On no connection, a missing status or any Throwable they return
 * -1 with a method-specific message. The downloading flag is set only after the network check and
 * is cleared again on every later return path.
 */
package com.Renrivo.android.slitte.network;

import android.app.Activity;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

public class AccountDataConnector extends NetworkConnectorInterface
{
    private boolean   m_fTransferMoneyIsRunning = false;

    public AccountDataConnector()
    {
        super();
    }

    /**
     * Returns the server's status for the voucher code, or -1 with the no-connection or
     * coupon-failure text.
     */
    public AccountResult useVoucher(Activity _activity, String _strPersonId, String _strVoucherCode)
    {
        Logger.enter();
        
        AccountResult retval = new AccountResult();
        JSONObject jsonRequest;
        JSONObject jsonResponse;
        
        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
            
            return retval;
        }
        
        // Set only after the network check, so the early return above leaves the flag unchanged.
        setIsDownloading(true);
        
        try
        {
            jsonRequest = new JSONObject();
            
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            // Null person ID or voucher code is sent as an empty string, so both keys are always
            // present.
            jsonRequest.put("PersonID", (_strPersonId == null ? "" : _strPersonId));
            jsonRequest.put("VoucherCode", _strVoucherCode == null ? "" : _strVoucherCode);
            
            // Posts to the "UseVoucher" endpoint of the BARFORCE_ORDER service.
            jsonResponse = sendRequest(eWebServiceType.BARFORCE_ORDER, "UseVoucher", jsonRequest, true);

            if (jsonResponse != null)
            {
                if (jsonResponse.has("ResponseStatus"))
                {
                    JSONObject jsonResponseStatus = jsonResponse.getJSONObject("ResponseStatus");

                    ResponseStatus responseStatus = new ResponseStatus(jsonResponseStatus);

                    retval.setStatusCode(responseStatus.getStatusCode());
                    retval.setStatusMessage(responseStatus.getStatusMessage());
                    
                    // Cleared before this success return, because the shared clear below is not
                    // reached from here.
                    setIsDownloading(false);
                    return retval;
                }
            }

            // A null response after the transfer was stopped is not logged as a warning.
            if (!isDataTransferStoped())
                Logger.w("UseVoucher-Response == null");
        } 
        catch (Throwable e)
        {
            // Throwable also catches Errors; after logging, control falls through to the failure
            // result below.
            Logger.e(ExceptionUtils.getStackTrace(e));
            
            // log manual, set not fatal
            AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendException(ExceptionUtils.getStackTrace(e), false);
        }
        
        // Covers both the null or status-less response and the exception path.
        setIsDownloading(false);
        
        retval.setStatusCode(-1);
        retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.account_coupon_code_failure));

        return retval;
    }

    
    /**
     * Same steps as useVoucher, but it posts to "LoadAccount" on the BARFORCE service and uses the
     * debit-failure text.
     */
    public AccountResult sendDebitPayment(String _strPersonId, String _amount)
    {
        Logger.enter();
        
        AccountResult retval = new AccountResult();
        JSONObject jsonRequest;
        JSONObject jsonResponse;
        
        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
            
            return retval;
        }
        
        setIsDownloading(true);
        
        try
        {
            jsonRequest = new JSONObject();
            
            // The first argument is true here but false in useVoucher.
            jsonRequest.put("ReqData", getRequestData(true, Globals.eDataTypes.None));
            jsonRequest.put("PersonID", _strPersonId == null ? "" : _strPersonId);
            // Unlike the person ID, a null amount is not replaced; JSONObject drops the Amount key
            // for null.
            jsonRequest.put("Amount", _amount);
            
            jsonResponse = sendRequest(eWebServiceType.BARFORCE, "LoadAccount", jsonRequest, true);

            if (jsonResponse != null)
            {
                if (jsonResponse.has("ResponseStatus"))
                {
                    JSONObject jsonResponseStatus = jsonResponse.getJSONObject("ResponseStatus");

                    ResponseStatus responseStatus = new ResponseStatus(jsonResponseStatus);

                    retval.setStatusCode(responseStatus.getStatusCode());
                    retval.setStatusMessage(responseStatus.getStatusMessage());
                    
                    setIsDownloading(false);
                    return retval;
                }
            }

            if (!isDataTransferStoped())
                Logger.w("sendDebitPayment-Response == null");
        } 
        catch (Throwable e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
            
            // log manual, set not fatal
            AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendException(ExceptionUtils.getStackTrace(e), false);
        }
        
        // Reached after a null response, a missing ResponseStatus or an exception, so the flag is
        // cleared on each of these paths.
        setIsDownloading(false);
        
        retval.setStatusCode(-1);
        retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.account_debit_failure));
        
        return retval;
    }

}
