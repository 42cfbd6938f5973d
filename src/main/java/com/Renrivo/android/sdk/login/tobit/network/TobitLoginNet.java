/*
 * Sends session renewal requests to the login server and parses the replies. renew and renewFB
 * each build a JSON request from the Session's getters, one with alias and password and the other
 * with the access token, and pass it to sendRequest along with an endpoint name. sendRequest posts
 * the request synchronously, unzips a gzip reply and parses the body into a TobitLoginResponse.
 * Each failure is logged and turned into a null result, which Session treats as a failed renewal.
 */
package com.Renrivo.android.sdk.login.tobit.network;

import com.Renrivo.android.sdk.login.tobit.models.Session;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewFBRequest;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewRequest;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponse;
import com.Renrivo.android.slitte.network.NetworkConnectorInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class TobitLoginNet {

    /**
     * Resolved once, when the class loads, by passing the default login address to getServerURL;
     * endpoint names such as Renew are appended directly to it.
     */
    private final static String BASE_URL = NetworkConnectorInterface.getServerURL("https://login.service.example/Login/");

    /**
     * Returns null for a null session, or when building or sending the request throws, so callers
     * must handle null.
     */
    public TobitLoginResponse renew(Session _session) {
        TobitLoginResponse retval = null;
        if (_session != null) {
            TobitRenewRequest request = new TobitRenewRequest(_session.getWebToken(),
                    _session.getAlias(), _session.getPassword(), _session.getLocationID());
            try {
                retval = sendRequest(request.toJson(), "Renew");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Same contract as renew, but sends the web token and access token to the RenewFB endpoint.
     */
    public TobitLoginResponse renewFB(Session _session) {
        TobitLoginResponse retval = null;
        if (_session != null) {
            TobitRenewFBRequest request = new TobitRenewFBRequest(_session.getWebToken(),
                    _session.getAccessToken(), _session.getLocationID());
            try {
                retval = sendRequest(request.toJson(), "RenewFB");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Blocks until the reply arrives or a timeout ends the wait, so it must not run on Android's
     * main thread; Session calls it from an AsyncTask.
     */
    private TobitLoginResponse sendRequest(JSONObject _request, String _function) {

        TobitLoginResponse retval = null;
        HttpPost httpPost = new HttpPost(BASE_URL + _function);

        try {
            JSONObject jsonObject = _request;
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Accept-Encoding", "gzip,deflate");
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Connection", "Keep-Alive");

            HttpClient httpClient = new DefaultHttpClient();

            HttpParams params = httpClient.getParams();
            // Both limits are in milliseconds, so 120000 allows up to two minutes to connect and
            // two minutes of waiting between reads.
            HttpConnectionParams.setConnectionTimeout(params, 120000);
            HttpConnectionParams.setSoTimeout(params, 120000);

            InputStream inputStream;
            StringBuilder stringBuilder;
            try {
                HttpResponse response = httpClient.execute(httpPost);
                inputStream = response.getEntity().getContent();
                Header contentEncoding;
                contentEncoding = response.getFirstHeader("Content-Encoding");
                // The server may compress the body; the header is compared case-insensitively, and
                // a body with any other encoding is read as it is.
                if (contentEncoding != null
                        && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        inputStream));

                stringBuilder = new StringBuilder();

                String strLine = null;
                // readLine drops line breaks, so a multi-line body is joined without separators,
                // which still leaves the JSON parseable.
                while ((strLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(strLine);
                }

                inputStream.close();
                // An empty body or unparsable JSON leaves retval null.
                if ((stringBuilder != null) && (stringBuilder.length() > 0)) {

                    try {
                        jsonObject = new JSONObject(stringBuilder.toString());
                        retval = new TobitLoginResponse(jsonObject);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }
            catch (Throwable e) {
                e.printStackTrace();
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return retval;
    }
}
