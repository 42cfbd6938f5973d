/*
 * Parses an AccountData/Bookings reply into its status and a list of AccountBooking objects, one
 * for each element of the Data array.
 */
package com.Renrivo.android.sdk.account.models.response;

import com.Renrivo.android.sdk.account.models.AccountBooking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Antwort von AccountData/Bookings: {"Status":{...}, "Data":[Buchungen]}
 */
public class AccountDataBookingsResponse
{
	private StatusCode					m_statusCode;
	/**
	 * Starts empty, so a reply without a Data array yields an empty list rather than null;
	 * getBookings returns this list itself.
	 */
	private ArrayList<AccountBooking>	m_alBookings	= new ArrayList<AccountBooking>();

	public AccountDataBookingsResponse(JSONObject _jsonResponse)
	{
		m_statusCode = new StatusCode(_jsonResponse.optJSONObject("Status"));
		JSONArray jsonBookings = _jsonResponse.optJSONArray("Data");
		if (jsonBookings != null)
		{
			// optJSONObject gives null for an element that is not an object, and that null is
			// handed to AccountBooking unchanged.
			for (int i = 0; i < jsonBookings.length(); i++)
				m_alBookings.add(new AccountBooking(jsonBookings.optJSONObject(i)));
		}
	}

	public StatusCode getStatusCode()
	{
		return m_statusCode;
	}

	public ArrayList<AccountBooking> getBookings()
	{
		return m_alBookings;
	}

}
