package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Kontodaten einer Person/Karte vom Bezahlsystem; Betraege in Cent
 */
public class PersonData
{
	// nach dieser Zeit (ms) gelten die Daten als veraltet und werden neu geladen
	private static final long	MAX_AGE				= 60000;

	private String				m_strPersonId		= null;
	private String				m_strRfid			= null;
	private String				m_strCardType		= null;
	private int					m_iAmountAvailable	= 0;
	private int					m_iAccountBalance	= 0;
	/**
	 * Set at construction, so the age counts from when the response was parsed.
	 */
	private long				m_lTimestamp		= System.currentTimeMillis();

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public PersonData(JSONObject _jsonPerson)
	{
		m_strPersonId = _jsonPerson.isNull("PersonID") ? null : _jsonPerson.optString("PersonID");
		m_strRfid = _jsonPerson.isNull("RFID") ? null : _jsonPerson.optString("RFID");
		m_strCardType = _jsonPerson.isNull("CardType") ? null : _jsonPerson.optString("CardType");
		m_iAmountAvailable = _jsonPerson.optInt("AmountAvailable");
		m_iAccountBalance = _jsonPerson.optInt("AccountBalance");
	}

	public String getPersonId()
	{
		return m_strPersonId;
	}

	public String getRfid()
	{
		return m_strRfid;
	}

	public String getCardType()
	{
		return m_strCardType;
	}

	public int getAmountAvailable()
	{
		return m_iAmountAvailable;
	}

	public int getAccountBalance()
	{
		return m_iAccountBalance;
	}

	public boolean isTimeStampDeprecated()
	{
		// Stale only after more than 60000 ms: exactly 60000 ms is still fresh. Uses the wall
		// clock, so clock changes shift it.
		return System.currentTimeMillis() - m_lTimestamp > MAX_AGE;
	}
}
