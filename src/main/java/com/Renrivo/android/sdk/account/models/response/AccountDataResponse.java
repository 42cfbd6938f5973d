/*
 * Parses an AccountData/Get reply into its status and an AccountData built from the Data object.
 */
package com.Renrivo.android.sdk.account.models.response;

import com.Renrivo.android.sdk.account.models.AccountData;

import org.json.JSONObject;

/*
 * Antwort von AccountData/Get: {"Status":{...}, "Data":{"PersonID", "AccountBalance"}}
 */
public class AccountDataResponse
{
	private StatusCode	m_statusCode;
	/**
	 * Stays null when Data is missing or not a JSON object, so callers must check getData for
	 * null.
	 */
	private AccountData	m_data	= null;

	public AccountDataResponse(JSONObject _jsonResponse)
	{
		m_statusCode = new StatusCode(_jsonResponse.optJSONObject("Status"));
		JSONObject jsonData = _jsonResponse.optJSONObject("Data");
		if (jsonData != null)
			m_data = new AccountData(jsonData);
	}

	public StatusCode getStatusCode()
	{
		return m_statusCode;
	}

	public AccountData getData()
	{
		return m_data;
	}
}
