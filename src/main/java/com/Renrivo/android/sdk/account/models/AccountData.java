/*
 * Holds a person ID and an account balance, both read once from a JSON object.
 */
package com.Renrivo.android.sdk.account.models;

import org.json.JSONObject;

/*
 * Kontodaten des angemeldeten Benutzers; Kontostand in Cent
 */
public class AccountData
{
	private String	m_strPersonID		= null;
	private int		m_iAccountBalance	= 0;

	public AccountData(JSONObject _jsonData)
	{
		// Null when PersonID is absent or JSON null; a missing balance reads as 0.
		m_strPersonID = _jsonData.isNull("PersonID") ? null : _jsonData.optString("PersonID");
		m_iAccountBalance = _jsonData.optInt("AccountBalance");
	}

	public String getPersonID()
	{
		return m_strPersonID;
	}

	public int getAccountBalance()
	{
		return m_iAccountBalance;
	}
}
