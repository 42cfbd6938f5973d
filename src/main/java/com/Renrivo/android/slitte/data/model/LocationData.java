/*
 * Holds location settings read once from server JSON and exposed read-only: a FacebookID, a
 * licence number, a check-in notice, a maximum check-in distance and coordinates. Strings fall
 * back to null, and numbers fall back to 0 when the key is missing or cannot be read.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Daten der Location: Facebook-Seite, Koordinaten, Check-in-Hinweis/-Entfernung (Meter), chayns Pro Lizenz
 */
public class LocationData
{
	private String	m_strFacebookID			= null;
	private int		m_iChaynsProLicence		= 0;
	private String	m_strCheckInNotice		= null;
	/**
	 * 0 when MaxCheckindistance is missing, so readers cannot tell "no limit sent" apart from an
	 * explicit 0.
	 */
	private int		m_iMaxCheckindistance	= 0;
	private double	m_dLatitude				= 0;
	private double	m_dLongitude			= 0;

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public LocationData(JSONObject _jsonLocationData)
	{
		m_strFacebookID = _jsonLocationData.isNull("FacebookID") ? null : _jsonLocationData.optString("FacebookID");
		// optInt yields 0 for a missing or non-numeric value.
		m_iChaynsProLicence = _jsonLocationData.optInt("ChaynsProLicence");
		m_strCheckInNotice = _jsonLocationData.isNull("CheckInNotice") ? null : _jsonLocationData.optString("CheckInNotice");
		m_iMaxCheckindistance = _jsonLocationData.optInt("MaxCheckindistance");
		// A missing or non-numeric coordinate becomes 0, the same value as a real 0 degrees.
		m_dLatitude = _jsonLocationData.optDouble("Latitude", 0);
		m_dLongitude = _jsonLocationData.optDouble("Longitude", 0);
	}

	public String getFacebookID()
	{
		return m_strFacebookID;
	}

	public int getChaynsProLicence()
	{
		return m_iChaynsProLicence;
	}

	public String getCheckInNotice()
	{
		return m_strCheckInNotice;
	}

	public int getMaxCheckindistance()
	{
		return m_iMaxCheckindistance;
	}

	public double getLatitude()
	{
		return m_dLatitude;
	}

	public double getLongitude()
	{
		return m_dLongitude;
	}
}
