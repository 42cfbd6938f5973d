/*
 * Holds the status code and message of a server reply, filled either through the setters or from a
 * JSON object. If the JSON object is null or lacks a field, the code stays 0 and the message stays
 * null.
 */
package com.Renrivo.android.slitte.network.data;

import org.json.JSONObject;

/*
 * Statuscode und -meldung einer Serverantwort ("ResponseStatus")
 */
public class ResponseStatus
{
	private int		m_iStatusCode		= 0;
	private String	m_strStatusMessage	= null;

	public ResponseStatus()
	{
	}

	public ResponseStatus(JSONObject _jsonStatus)
	{
		if (_jsonStatus != null)
		{
			m_iStatusCode = _jsonStatus.optInt("StatusCode", 0);
			// isNull is checked first because optString would turn a JSON null into the text
			// "null". A missing key also counts as null here.
			m_strStatusMessage = _jsonStatus.isNull("StatusMessage") ? null : _jsonStatus.optString("StatusMessage");
		}
	}

	public int getStatusCode()
	{
		return m_iStatusCode;
	}

	public void setStatusCode(int _iStatusCode)
	{
		m_iStatusCode = _iStatusCode;
	}

	public String getStatusMessage()
	{
		return m_strStatusMessage;
	}

	public void setStatusMessage(String _strStatusMessage)
	{
		m_strStatusMessage = _strStatusMessage;
	}
}
