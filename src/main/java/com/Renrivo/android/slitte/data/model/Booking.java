/*
 * Carries one booking line with its text, article count, price and timestamp, read from server
 * JSON and passed between Android components as a Parcelable; it offers getters only.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/*
 * Offene Buchung einer Karte (Slitte Pro); Preis in Cent, Zeit in Sekunden
 */
public class Booking implements Parcelable
{
	private long	m_lBookingId	= 0;
	private String	m_strText		= null;
	/**
	 * Defaults to 1, and the JSON constructor also uses 1 when ArticleCount is missing.
	 */
	private int		m_iArticleCount	= 1;
	private int		m_iPrice		= 0;
	private long	m_lTimestamp	= 0;

	public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>()
	{
		@Override
		public Booking createFromParcel(Parcel _in)
		{
			return new Booking(_in);
		}

		@Override
		public Booking[] newArray(int _size)
		{
			return new Booking[_size];
		}
	};

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Booking(JSONObject _jsonBooking)
	{
		m_lBookingId = _jsonBooking.optLong("BookingID");
		m_strText = _jsonBooking.isNull("Text") ? null : _jsonBooking.optString("Text");
		m_iArticleCount = _jsonBooking.optInt("ArticleCount", 1);
		m_iPrice = _jsonBooking.optInt("Price");
		m_lTimestamp = _jsonBooking.optLong("Timestamp");
	}

	protected Booking(Parcel _in)
	{
		// Reads fields in the same order writeToParcel writes them; both must change together.
		m_lBookingId = _in.readLong();
		m_strText = _in.readString();
		m_iArticleCount = _in.readInt();
		m_iPrice = _in.readInt();
		m_lTimestamp = _in.readLong();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _flags)
	{
		_dest.writeLong(m_lBookingId);
		_dest.writeString(m_strText);
		_dest.writeInt(m_iArticleCount);
		_dest.writeInt(m_iPrice);
		_dest.writeLong(m_lTimestamp);
	}

	public String getText()
	{
		return m_strText;
	}

	public int getArticleCount()
	{
		return m_iArticleCount;
	}

	public int getPrice()
	{
		return m_iPrice;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}
}
