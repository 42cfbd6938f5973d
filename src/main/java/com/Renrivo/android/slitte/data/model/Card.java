/*
 * Holds one card entry read from server JSON or restored from a Parcel, with amounts as ints, and
 * orders cards by table number and then person ID. The header flag is never read from JSON; it is
 * set only through setHeader or carried across a Parcel, so a list can mark some entries as
 * headers.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/*
 * Aktive Karte (Slitte Pro): Person, Tisch und Guthaben in Cent; sortiert nach Tischnummer
 */
public class Card implements Parcelable, Comparable<Card>
{
	/**
	 * Taken from the RFID key when that key is present and not null, otherwise from PersonID;
	 * stays null when both are missing or null.
	 */
	private String	m_strPersonId		= null;
	private String	m_strFirstName		= null;
	private String	m_strLastName		= null;
	/**
	 * Starts as the empty string, and the JSON constructor maps a null or missing value to empty,
	 * so compareTo can call methods on it.
	 */
	private String	m_strTablenumber	= "";
	private int		m_iAmountAvailable	= 0;
	private int		m_iAccountBalance	= 0;
	private boolean	m_bHeader			= false;

	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>()
	{
		@Override
		public Card createFromParcel(Parcel _in)
		{
			return new Card(_in);
		}

		@Override
		public Card[] newArray(int _size)
		{
			return new Card[_size];
		}
	};

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Card(JSONObject _jsonCard)
	{
		m_strPersonId = !_jsonCard.isNull("RFID") ? _jsonCard.optString("RFID") : _jsonCard.isNull("PersonID") ? null : _jsonCard.optString("PersonID");
		m_strFirstName = _jsonCard.isNull("FirstName") ? null : _jsonCard.optString("FirstName");
		m_strLastName = _jsonCard.isNull("LastName") ? null : _jsonCard.optString("LastName");
		m_strTablenumber = _jsonCard.isNull("Tablenumber") ? "" : _jsonCard.optString("Tablenumber");
		m_iAmountAvailable = _jsonCard.optInt("AmountAvailable");
		m_iAccountBalance = _jsonCard.optInt("AccountBalance");
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other mixes up the values.
	 */
	protected Card(Parcel _in)
	{
		m_strPersonId = _in.readString();
		m_strFirstName = _in.readString();
		m_strLastName = _in.readString();
		m_strTablenumber = _in.readString();
		m_iAmountAvailable = _in.readInt();
		m_iAccountBalance = _in.readInt();
		m_bHeader = _in.readInt() == 1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _flags)
	{
		_dest.writeString(m_strPersonId);
		_dest.writeString(m_strFirstName);
		_dest.writeString(m_strLastName);
		_dest.writeString(m_strTablenumber);
		_dest.writeInt(m_iAmountAvailable);
		_dest.writeInt(m_iAccountBalance);
		_dest.writeInt(m_bHeader ? 1 : 0);
	}

	/**
	 * Nach Tischnummer (numerisch, wenn moeglich), dann nach PersonID
	 */
	@Override
	public int compareTo(Card _other)
	{
		int retval;
		try
		{
			// Numeric compare when both table numbers parse, so "9" sorts before "10". If either
			// fails to parse, for example an empty string or "A1", a plain string compare is used
			// instead, and there "10" would sort before "9".
			retval = Integer.compare(Integer.parseInt(m_strTablenumber), Integer.parseInt(_other.m_strTablenumber));
		}
		catch (NumberFormatException e)
		{
			retval = m_strTablenumber.compareTo(_other.m_strTablenumber);
		}
		// Ties are broken by person ID only when both IDs are non-null; otherwise equal table
		// numbers compare as 0.
		if (retval == 0 && m_strPersonId != null && _other.m_strPersonId != null)
			retval = m_strPersonId.compareTo(_other.m_strPersonId);
		return retval;
	}

	public String getPersonId()
	{
		return m_strPersonId;
	}

	public String getFirstName()
	{
		return m_strFirstName;
	}

	public String getLastName()
	{
		return m_strLastName;
	}

	public String getTablenumber()
	{
		return m_strTablenumber;
	}

	public int getAmountAvailable()
	{
		return m_iAmountAvailable;
	}

	public int getAccountBalance()
	{
		return m_iAccountBalance;
	}

	public boolean isHeader()
	{
		return m_bHeader;
	}

	public void setHeader(boolean _bHeader)
	{
		m_bHeader = _bHeader;
	}
}
