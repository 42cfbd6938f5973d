/*
 * Reads the Code and Message of a reply status; only code 0 counts as success.
 */
package com.Renrivo.android.sdk.account.models.response;

import org.json.JSONObject;

/*
 * Status einer Antwort: {"Code": 0 = Erfolg, "Message": ...}
 */
public class StatusCode
{
	/**
	 * Stays -1 when the status object or its Code is missing, so isSuccess is false for such
	 * replies.
	 */
	private int		m_iCode			= -1;
	private String	m_strMessage	= null;

	public StatusCode(JSONObject _jsonStatus)
	{
		if (_jsonStatus != null)
		{
			m_iCode = _jsonStatus.optInt("Code", -1);
			// isNull is true for an absent key as well as for a JSON null, so both give a null
			// message.
			m_strMessage = _jsonStatus.isNull("Message") ? null : _jsonStatus.optString("Message");
		}
	}

	public boolean isSuccess()
	{
		return m_iCode == 0;
	}

	public int getCode()
	{
		return m_iCode;
	}

	public String getMessage()
	{
		return m_strMessage;
	}
}
