/*
 * Fetches account data and account bookings from a remote JSON service on background threads and
 * hands each result to a listener. Each public method starts an AsyncTask whose doInBackground
 * serializes the request and posts it through sendRequest to a base URL plus a function name. It
 * then wraps the parsed JSON in a response model and passes on a result only when the status
 * reports success. The listener receives null for every failure, and it is called on the worker
 * thread, not the UI thread.
 */
package com.Renrivo.android.sdk.account.network;

import android.os.AsyncTask;

import com.Renrivo.android.sdk.account.interfaces.AccountDataInterface;
import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.sdk.account.models.request.AccountDataBookingsRequest;
import com.Renrivo.android.sdk.account.models.request.AccountDataRequest;
import com.Renrivo.android.sdk.account.models.response.AccountDataBookingsResponse;
import com.Renrivo.android.sdk.account.models.response.AccountDataResponse;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AccountNet
{
    /**
     * The debug flag chooses between these two bases; sendRequest appends the function name, so
     * "Get" goes to the base URL followed by "Get".
     */
    private static final String BASE_URL = NetworkConnectorInterface.getServerURL("https://service.example/api/AccountData/"); //$NON-NLS-1$
    private static final String BASE_URL_DEBUG = NetworkConnectorInterface.getServerURL("https://service.example/qa/api/AccountData/"); //$NON-NLS-1$
    
    /**
     * May be null, in which case each request still runs but its result is discarded.
     */
    private AccountDataInterface m_interface;
    
    public AccountNet(AccountDataInterface _interface)
    {
        this.m_interface = _interface;
    }

    /**
     * The listener is called exactly once per call, with the payload from getData on success or
     * with null.
     */
    public void getAccountData(final AccountDataRequest _request, final boolean _debug)
    {
        new AsyncTask<String, String, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                // Stays null for a null response, a non-success status or any exception, so the
                // listener cannot tell these cases apart.
                AccountData retval = null;
                try
                {
                    JSONObject response = sendRequest(_request.toJson(), "Get", _debug); //$NON-NLS-1$
                    if(response != null)
                    {
                        AccountDataResponse accountDataResponse = new AccountDataResponse(response);
                        if(accountDataResponse.getStatusCode().isSuccess())
                        {
                            retval = accountDataResponse.getData();
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // This runs inside doInBackground, so a listener that touches views must move the
                // work to the UI thread itself.
                if(m_interface != null)
                {
                    m_interface.onAccountData(retval);
                }
                return null;
            }
        }.execute(""); //$NON-NLS-1$
    }
    
    /**
     * Unlike getAccountData, this hands the listener the whole response object rather than an
     * extracted payload.
     */
    public void getAccountBookings(final AccountDataBookingsRequest _request, final boolean _debug)
    {
        new AsyncTask<String, String, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                AccountDataBookingsResponse retval = null;
                try
                {
                    JSONObject response = sendRequest(_request.toJson(), "Bookings", _debug); //$NON-NLS-1$
                    if(response != null)
                    {
                        AccountDataBookingsResponse accountDataBookingsResponse = new AccountDataBookingsResponse(response);
                        if(accountDataBookingsResponse.getStatusCode().isSuccess())
                        {
                            retval = accountDataBookingsResponse;
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(m_interface != null)
                {
                    m_interface.onAccountBookings(retval);
                }
                return null;
            }
        }.execute(""); //$NON-NLS-1$
    }
    
    /**
     * Returns the parsed response body, or null when the connection fails, the body is empty or
     * the body is not a JSON object; every error is printed and swallowed.
     */
    private JSONObject sendRequest(JSONObject _request, String _function, boolean _debug)
    {
        JSONObject retval = null;
        String strBaseUrl;
        if(_debug)
        {
            strBaseUrl = BASE_URL_DEBUG;
        }
        else
        {
            strBaseUrl = BASE_URL;
        }

        // With _function "Bookings" the POST target is the chosen base URL followed directly by
        // "Bookings", so each base must end with a slash.
        HttpPost httpPost = new HttpPost(strBaseUrl + _function);
        try
        {
            // Encodes the body explicitly as UTF-8 so that non-ASCII request values survive.
            final StringEntity stringEntity = new StringEntity(_request.toString(), "UTF-8"); //$NON-NLS-1$
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Accept-Encoding", "gzip,deflate"); //$NON-NLS-1$ //$NON-NLS-2$
            httpPost.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            httpPost.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
         
    		// Set timeout parameters.
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpParams params = httpclient.getParams();
    		// 120000 ms is two minutes, applied both to establishing the connection and to each
    		// wait for socket data.
    		int timeoutConnection = 120000;
    		HttpConnectionParams.setConnectionTimeout(params,
    				timeoutConnection);
    		int timeoutSocket = 120000;
    		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
    		
    		try
    		{
         	   // Blocks until the server answers or a timeout fires; this is safe here only
         	   // because both callers run it inside doInBackground.
         	   HttpResponse httpResponse = httpclient.execute(httpPost);
         	   
         	   InputStream inputStream = httpResponse.getEntity().getContent();
         	   
         	   
         	   //Check whether data is encoded with GZIP
         	   Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding"); //$NON-NLS-1$
         	   // The comparison ignores case, so both "gzip" and "GZIP" are unwrapped; any other
         	   // encoding is read as it arrives.
         	   if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) //$NON-NLS-1$
         	   {
         		   inputStream = new GZIPInputStream(inputStream);
         	   }
         	   
         	    BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
         	    StringBuilder sbObject = new StringBuilder();
         	    String strLine;
         	    // readLine drops line breaks, and JSON treats them as whitespace between tokens,
         	    // so joining the lines still yields a parseable document.
         	    while ((strLine = bReader.readLine()) != null) 
         	    {
         	    	sbObject.append(strLine);
         	    }
         	    inputStream.close();
         	    if(sbObject != null)
         	    {
         	    	// An empty body leaves retval null instead of attempting to parse an empty
         	    	// string.
         	    	if(sbObject.length() > 0)
         	    	{
						try
						{
							// Throws for text that is not a JSON object (for example a top-level
							// array); the catch below leaves retval null.
							retval = new JSONObject(sbObject.toString());
						}
		 				catch(Throwable t)
		 				{
		 					//No valid json
		 					t.printStackTrace();
		 				}
         	    	}
         	    }
    		}
    		catch(Throwable t)
    		{
    			t.printStackTrace();
    		}
        }
        catch(Throwable t) 
        {
        	t.printStackTrace();
        }
        return retval;
    }
}
