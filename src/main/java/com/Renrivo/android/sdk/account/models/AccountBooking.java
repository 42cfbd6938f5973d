/*
 * Reads one booking from a JSON object into fields, with defaults for missing keys; the getters
 * only return those fields.
 */
package com.Renrivo.android.sdk.account.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Eine Buchung des Kontos; Preis in Cent, Datum als "yyyy-MM-dd'T'HH:mm:ss"
 */
public class AccountBooking
{
	private Date	m_date			= null;
	private double	m_dArticleCount	= 1;
	private String	m_strText		= null;
	private String	m_strZusatzText	= null;
	private int		m_iPrice		= 0;

	public AccountBooking(JSONObject _jsonBooking)
	{
		String strDate = _jsonBooking.optString("Date", null);
		if (strDate != null)
		{
			try
			{
				// Parsed with Locale.US in the device's default time zone. A missing or malformed
				// date leaves the field null, and the parse error is only printed.
				m_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(strDate);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		// A missing count stays 1. Text and ZusatzText are null when absent or JSON null, and a
		// missing Price becomes 0.
		m_dArticleCount = _jsonBooking.optDouble("ArticleCount", 1);
		m_strText = _jsonBooking.isNull("Text") ? null : _jsonBooking.optString("Text");
		m_strZusatzText = _jsonBooking.isNull("ZusatzText") ? null : _jsonBooking.optString("ZusatzText");
		m_iPrice = _jsonBooking.optInt("Price");
	}

	public Date getDate()
	{
		return m_date;
	}

	public double getArticleCount()
	{
		return m_dArticleCount;
	}

	public String getText()
	{
		return m_strText;
	}

	public String getZusatzText()
	{
		return m_strZusatzText;
	}

	public int getPrice()
	{
		return m_iPrice;
	}
}
