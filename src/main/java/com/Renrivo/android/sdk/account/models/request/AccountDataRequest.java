/*
 * Holds a web token and an optional location person ID and turns them into the JSON body of an
 * account data request.
 */
package com.Renrivo.android.sdk.account.models.request;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Anfrage der Kontodaten mit dem Web-Token; LocationPersonID fuer das Konto der Location (Admin), sonst null
 */
public class AccountDataRequest
{
	private String	m_strWebToken;
	private String	m_strLocationPersonID;

	public AccountDataRequest(String _strWebToken, String _strLocationPersonID)
	{
		m_strWebToken = _strWebToken;
		m_strLocationPersonID = _strLocationPersonID;
	}

	/**
	 * A missing value is written as JSONObject.NULL because put with a plain null drops the key,
	 * so both keys are always sent; a JSONException is only printed and the object built so far is
	 * returned.
	 */
	public JSONObject toJson()
	{
		JSONObject retval = new JSONObject();
		try
		{
			retval.put("WebToken", m_strWebToken != null ? m_strWebToken : JSONObject.NULL);
			retval.put("LocationPersonID", m_strLocationPersonID != null ? m_strLocationPersonID : JSONObject.NULL);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return retval;
	}
}
