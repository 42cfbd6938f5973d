/*
 * Pairs a display text with a timestamp, given directly or read from JSON. A missing key gives a
 * null text or a timestamp of 0.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Waehlbare Abhol-/Lieferzeit (Anzeigetext + Zeitpunkt in Sekunden)
 */
public class TKWYTime
{
	private String	m_strText		= null;
	private long	m_lTimestamp	= 0;

	public TKWYTime(String _strText, long _lTimestamp)
	{
		m_strText = _strText;
		m_lTimestamp = _lTimestamp;
	}

	public TKWYTime(JSONObject _jsonTime)
	{
		m_strText = _jsonTime.optString("Text", null);
		m_lTimestamp = _jsonTime.optLong("Timestamp");
	}

	public String getText()
	{
		return m_strText;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	@Override
	public String toString()
	{
		// String conversion of the object yields the display text, which may be null.
		return m_strText;
	}
}
