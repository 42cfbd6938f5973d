/*
 * Holds the numeric status code and message returned for an account action; they stay 0 and null
 * until set.
 */
package com.Renrivo.android.slitte.data.model;

/*
 * Ergebnis einer Konto-Aktion (Gutschein, Aufladung, Kartenzuordnung)
 */
public class AccountResult
{
	private int		m_iStatusCode		= 0;
	private String	m_strStatusMessage	= null;

	public AccountResult()
	{
	}

	public int getStatusCode()
	{
		return m_iStatusCode;
	}

	public void setStatusCode(int _iStatusCode)
	{
		m_iStatusCode = _iStatusCode;
	}

	public String getStatusText()
	{
		// Returns the value stored by setStatusMessage.
		return m_strStatusMessage;
	}

	public void setStatusMessage(String _strStatusMessage)
	{
		m_strStatusMessage = _strStatusMessage;
	}
}
