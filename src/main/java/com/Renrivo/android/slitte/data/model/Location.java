/*
 * Holds three location settings read from server JSON: a FacebookID string, an accounting type
 * number and a name string. The strings become null when their key is missing or JSON null.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Location (Site) fuer Abrechnung und Facebook-Check-in
 */
public class Location
{
	private String	m_strFaceBookId			= null;
	private int		m_iAccountingTypeId		= 0;
	private String	m_strTobitNetName		= null;

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Location(JSONObject _jsonLocation)
	{
		m_strFaceBookId = _jsonLocation.isNull("FacebookID") ? null : _jsonLocation.optString("FacebookID");
		// optInt yields 0 for a missing or non-numeric AccountingTypeID, so 0 also stands for "no
		// type sent".
		m_iAccountingTypeId = _jsonLocation.optInt("AccountingTypeID");
		m_strTobitNetName = _jsonLocation.isNull("TobitNetName") ? null : _jsonLocation.optString("TobitNetName");
	}

	public String getFaceBookId()
	{
		return m_strFaceBookId;
	}

	public int getAccountingTypeId()
	{
		return m_iAccountingTypeId;
	}

	public String getTobitNetName()
	{
		return m_strTobitNetName;
	}
}
