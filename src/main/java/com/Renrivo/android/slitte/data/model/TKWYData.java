package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Daten einer laufenden TKWY-Bestellung (Antwort des Lieferdienstes), z.B. fuer den Abbruch
 */
public class TKWYData
{
	private String		m_strOrderId	= null;
	private long		m_lPlaceId		= 0;
	private int			m_iBlockTime	= 0;	// Sekunden bis zum automatischen Abbruch
	private JSONObject	m_jsonData		= null;

	public TKWYData(JSONObject _jsonData)
	{
		m_jsonData = _jsonData;
		if (_jsonData != null)
		{
			m_strOrderId = _jsonData.optString("OrderID", null);
			m_lPlaceId = _jsonData.optLong("PlaceID");
			m_iBlockTime = _jsonData.optInt("BlockTime");
		}
	}

	public TKWYData(TKWYData _data)
	{
		this(_data != null ? _data.m_jsonData : null);
	}

	public JSONObject toJSON()
	{
		return m_jsonData;
	}
}
