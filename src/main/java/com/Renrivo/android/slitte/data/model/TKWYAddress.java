/*
 * Holds a delivery address that can be built empty, read from JSON, or written back with toJSON,
 * so the JSON constructor and toJSON must use the same keys. Name, street and city default to
 * empty strings while the other fields default to null, and only the first three are checked by
 * isNotComplete.
 */
package com.Renrivo.android.slitte.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Lieferadresse (Lieferdienst / TKWY); wird als JSON in den Preferences gespeichert
 */
public class TKWYAddress
{
	private String	m_strName			= "";
	private String	m_strAddress		= "";
	private String	m_strHouseNumber	= null;
	private String	m_strZipCode		= null;
	private String	m_strCity			= "";
	private String	m_strGPSAddress		= null;
	private String	m_strLatitude		= null;
	private String	m_strLongitude		= null;

	public TKWYAddress()
	{
	}

	public TKWYAddress(JSONObject _jsonAddress)
	{
		m_strName = _jsonAddress.optString("Name", "");
		m_strAddress = _jsonAddress.optString("Address", "");
		// The null fallback keeps absent keys as null, matching the field defaults. Because
		// org.json drops a key when null is put under it, a round trip through toJSON gives null
		// back again.
		m_strHouseNumber = _jsonAddress.optString("HouseNumber", null);
		m_strZipCode = _jsonAddress.optString("ZipCode", null);
		m_strCity = _jsonAddress.optString("City", "");
		m_strGPSAddress = _jsonAddress.optString("GPSAddress", null);
		m_strLatitude = _jsonAddress.optString("Latitude", null);
		m_strLongitude = _jsonAddress.optString("Longitude", null);
	}

	public JSONObject toJSON()
	{
		JSONObject retval = new JSONObject();
		// If a put fails, the catch prints the stack trace and returns the object with the keys
		// already added.
		try
		{
			retval.put("Name", m_strName);
			retval.put("Address", m_strAddress);
			retval.put("HouseNumber", m_strHouseNumber);
			retval.put("ZipCode", m_strZipCode);
			retval.put("City", m_strCity);
			retval.put("GPSAddress", m_strGPSAddress);
			retval.put("Latitude", m_strLatitude);
			retval.put("Longitude", m_strLongitude);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Name, Strasse und Ort muessen angegeben sein
	 */
	public boolean isNotComplete()
	{
		// TextUtils.isEmpty treats null and "" alike, so a name, street or city set to null
		// through a setter also makes the address incomplete. House number and ZIP are not
		// checked.
		return TextUtils.isEmpty(m_strName) || TextUtils.isEmpty(m_strAddress) || TextUtils.isEmpty(m_strCity);
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _strName)
	{
		m_strName = _strName;
	}

	public String getAddress()
	{
		return m_strAddress;
	}

	public void setAddress(String _strAddress)
	{
		m_strAddress = _strAddress;
	}

	public String getHouseNumber()
	{
		return m_strHouseNumber;
	}

	public void setHouseNumber(String _strHouseNumber)
	{
		m_strHouseNumber = _strHouseNumber;
	}

	public String getZipCode()
	{
		return m_strZipCode;
	}

	public void setZipCode(String _strZipCode)
	{
		m_strZipCode = _strZipCode;
	}

	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String _strCity)
	{
		m_strCity = _strCity;
	}

	public void setGPSAddress(String _strGPSAddress)
	{
		m_strGPSAddress = _strGPSAddress;
	}

	public String getLatitude()
	{
		return m_strLatitude;
	}

	public void setLatitude(String _strLatitude)
	{
		m_strLatitude = _strLatitude;
	}

	public String getLongitude()
	{
		return m_strLongitude;
	}

	public void setLongitude(String _strLongitude)
	{
		m_strLongitude = _strLongitude;
	}
}
