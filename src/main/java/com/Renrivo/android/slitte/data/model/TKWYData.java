package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Daten einer laufenden TKWY-Bestellung (Antwort des Lieferdienstes), z.B. fuer den Abbruch
 */
public class TKWYData
{
	private JSONObject	m_jsonData		= null;

	public TKWYData(JSONObject _jsonData)
	{
		m_jsonData = _jsonData;
	}

	public TKWYData(TKWYData _data)
	{
		// Shares the same JSONObject instead of copying it. A null source gives null data.
		this(_data != null ? _data.m_jsonData : null);
	}

	public JSONObject toJSON()
	{
		return m_jsonData;
	}
}
