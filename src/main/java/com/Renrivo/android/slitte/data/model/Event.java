/*
 * Carries an event or e-ticket record, filled from server JSON, from a Parcel, or field by field
 * through the setters after the no-argument constructor. Start and end times are stored as int
 * seconds, while the other timestamps and IDs are stored as long. The JSON and Parcel paths fill
 * the same fields, and writeToParcel must keep the exact order and types that the Parcel
 * constructor reads.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/*
 * Datenobjekt fuer Veranstaltungen und eTickets (Zeiten in Sekunden)
 */
public class Event implements Parcelable
{
	private long m_lId = 0;
	private String m_strName = null;
	private String m_strDescription = null;
	/**
	 * Seconds, as int; News(Event) widens this to long for its event start time and for its
	 * fallback creation time.
	 */
	private int m_iStartTime = 0;
	private int m_iEndTime = 0;
	private String m_strLocation = null;
	private String m_strStreet = null;
	private String m_strZIP = null;
	private String m_strCity = null;
	private String m_strFacebookID = null;
	/**
	 * Both coordinates stay 0 when the JSON has no usable number, so 0/0 cannot be told apart from
	 * a missing position.
	 */
	private double m_dLatitude = 0;
	private double m_dLongitude = 0;
	private int m_iAttending = 0;
	private int m_iDeclined = 0;
	private int m_iInvited = 0;
	private int m_iMayBe = 0;
	private String m_strPrivacy = null;
	private int m_iDeleted = 0;
	private long m_lTimestamp = 0;
	private String m_strPictureLink = null;
	private String m_strURL = null;
	private long m_lETicketId = 0;
	private long m_lCreationTimestamp = 0;
	private int m_iEventPrice = 0;
	/**
	 * Flags are kept as ints; News(Event) tests them against 1 to choose between the event type
	 * and the e-ticket type.
	 */
	private int m_iIsEvent = 0;
	private int m_iIsETicket = 0;

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
	{
		@Override
		public Event createFromParcel(Parcel _in)
		{
			return new Event(_in);
		}

		@Override
		public Event[] newArray(int _size)
		{
			return new Event[_size];
		}
	};

	/**
	 * Leaves every field at its default of 0 or null; callers fill it through the setters.
	 */
	public Event()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Event(JSONObject _jsonEvent)
	{
		// Numeric fields use optLong and optInt, so a missing or unparsable key yields 0 instead
		// of throwing.
		m_lId = _jsonEvent.optLong("ID");
		// isNull is true both for a missing key and for JSON null, so in either case the string
		// field stays null and optString is never reached.
		if (!_jsonEvent.isNull("Name"))
			m_strName = _jsonEvent.optString("Name");
		if (!_jsonEvent.isNull("Description"))
			m_strDescription = _jsonEvent.optString("Description");
		m_iStartTime = _jsonEvent.optInt("StartTime");
		m_iEndTime = _jsonEvent.optInt("EndTime");
		if (!_jsonEvent.isNull("Location"))
			m_strLocation = _jsonEvent.optString("Location");
		if (!_jsonEvent.isNull("Street"))
			m_strStreet = _jsonEvent.optString("Street");
		if (!_jsonEvent.isNull("ZIP"))
			m_strZIP = _jsonEvent.optString("ZIP");
		if (!_jsonEvent.isNull("City"))
			m_strCity = _jsonEvent.optString("City");
		if (!_jsonEvent.isNull("FacebookID"))
			m_strFacebookID = _jsonEvent.optString("FacebookID");
		// The 0 fallback covers both missing keys and values that are not numbers.
		m_dLatitude = _jsonEvent.optDouble("Latitude", 0);
		m_dLongitude = _jsonEvent.optDouble("Longitude", 0);
		m_iAttending = _jsonEvent.optInt("Attending");
		m_iDeclined = _jsonEvent.optInt("Declined");
		m_iInvited = _jsonEvent.optInt("Invited");
		m_iMayBe = _jsonEvent.optInt("MayBe");
		if (!_jsonEvent.isNull("Privacy"))
			m_strPrivacy = _jsonEvent.optString("Privacy");
		m_iDeleted = _jsonEvent.optInt("Deleted");
		// The key is spelled TimeStamp here, unlike CreationTimestamp below, and it must match the
		// server's spelling exactly.
		m_lTimestamp = _jsonEvent.optLong("TimeStamp");
		if (!_jsonEvent.isNull("PictureLink"))
			m_strPictureLink = _jsonEvent.optString("PictureLink");
		if (!_jsonEvent.isNull("URL"))
			m_strURL = _jsonEvent.optString("URL");
		m_lETicketId = _jsonEvent.optLong("ETicketID");
		m_lCreationTimestamp = _jsonEvent.optLong("CreationTimestamp");
		m_iEventPrice = _jsonEvent.optInt("EventPrice");
		m_iIsEvent = _jsonEvent.optInt("IsEvent");
		m_iIsETicket = _jsonEvent.optInt("IsETicket");
	}

	/**
	 * Must read in the same order and with the same types as writeToParcel; reading a long where
	 * an int was written would shift every later field.
	 */
	protected Event(Parcel _in)
	{
		m_lId = _in.readLong();
		m_strName = _in.readString();
		m_strDescription = _in.readString();
		m_iStartTime = _in.readInt();
		m_iEndTime = _in.readInt();
		m_strLocation = _in.readString();
		m_strStreet = _in.readString();
		m_strZIP = _in.readString();
		m_strCity = _in.readString();
		m_strFacebookID = _in.readString();
		m_dLatitude = _in.readDouble();
		m_dLongitude = _in.readDouble();
		m_iAttending = _in.readInt();
		m_iDeclined = _in.readInt();
		m_iInvited = _in.readInt();
		m_iMayBe = _in.readInt();
		m_strPrivacy = _in.readString();
		m_iDeleted = _in.readInt();
		m_lTimestamp = _in.readLong();
		m_strPictureLink = _in.readString();
		m_strURL = _in.readString();
		m_lETicketId = _in.readLong();
		m_lCreationTimestamp = _in.readLong();
		m_iEventPrice = _in.readInt();
		m_iIsEvent = _in.readInt();
		m_iIsETicket = _in.readInt();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _flags)
	{
		_dest.writeLong(m_lId);
		_dest.writeString(m_strName);
		_dest.writeString(m_strDescription);
		_dest.writeInt(m_iStartTime);
		_dest.writeInt(m_iEndTime);
		_dest.writeString(m_strLocation);
		_dest.writeString(m_strStreet);
		_dest.writeString(m_strZIP);
		_dest.writeString(m_strCity);
		_dest.writeString(m_strFacebookID);
		_dest.writeDouble(m_dLatitude);
		_dest.writeDouble(m_dLongitude);
		_dest.writeInt(m_iAttending);
		_dest.writeInt(m_iDeclined);
		_dest.writeInt(m_iInvited);
		_dest.writeInt(m_iMayBe);
		_dest.writeString(m_strPrivacy);
		_dest.writeInt(m_iDeleted);
		_dest.writeLong(m_lTimestamp);
		_dest.writeString(m_strPictureLink);
		_dest.writeString(m_strURL);
		_dest.writeLong(m_lETicketId);
		_dest.writeLong(m_lCreationTimestamp);
		_dest.writeInt(m_iEventPrice);
		_dest.writeInt(m_iIsEvent);
		_dest.writeInt(m_iIsETicket);
	}

	public long getId()
	{
		return m_lId;
	}

	public void setId(long _value)
	{
		m_lId = _value;
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _value)
	{
		m_strName = _value;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String _value)
	{
		m_strDescription = _value;
	}

	public int getStartTimeInt()
	{
		return m_iStartTime;
	}

	public void setStartTimeInt(int _value)
	{
		m_iStartTime = _value;
	}

	public int getEndTimeInt()
	{
		return m_iEndTime;
	}

	public void setEndTimeInt(int _value)
	{
		m_iEndTime = _value;
	}

	public String getLocation()
	{
		return m_strLocation;
	}

	public void setLocation(String _value)
	{
		m_strLocation = _value;
	}

	public String getStreet()
	{
		return m_strStreet;
	}

	public void setStreet(String _value)
	{
		m_strStreet = _value;
	}

	public String getZIP()
	{
		return m_strZIP;
	}

	public void setZIP(String _value)
	{
		m_strZIP = _value;
	}

	public String getCity()
	{
		return m_strCity;
	}

	public void setCity(String _value)
	{
		m_strCity = _value;
	}

	public String getFacebookID()
	{
		return m_strFacebookID;
	}

	public void setFacebookID(String _value)
	{
		m_strFacebookID = _value;
	}

	public double getLatitude()
	{
		return m_dLatitude;
	}

	public void setLatitude(double _value)
	{
		m_dLatitude = _value;
	}

	public double getLongitude()
	{
		return m_dLongitude;
	}

	public void setLongitude(double _value)
	{
		m_dLongitude = _value;
	}

	public int getAttending()
	{
		return m_iAttending;
	}

	public void setAttending(int _value)
	{
		m_iAttending = _value;
	}

	public int getDeclined()
	{
		return m_iDeclined;
	}

	public void setDeclined(int _value)
	{
		m_iDeclined = _value;
	}

	public int getInvited()
	{
		return m_iInvited;
	}

	public void setInvited(int _value)
	{
		m_iInvited = _value;
	}

	public int getMayBe()
	{
		return m_iMayBe;
	}

	public void setMayBe(int _value)
	{
		m_iMayBe = _value;
	}

	public String getPrivacy()
	{
		return m_strPrivacy;
	}

	public void setPrivacy(String _value)
	{
		m_strPrivacy = _value;
	}

	public void setDeleted(int _value)
	{
		m_iDeleted = _value;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public void setTimestamp(long _value)
	{
		m_lTimestamp = _value;
	}

	public String getPictureLink()
	{
		return m_strPictureLink;
	}

	public void setPictureLink(String _value)
	{
		m_strPictureLink = _value;
	}

	public String getURL()
	{
		return m_strURL;
	}

	public void setURL(String _value)
	{
		m_strURL = _value;
	}

	public long getETicketId()
	{
		return m_lETicketId;
	}

	public void setETicketId(long _value)
	{
		m_lETicketId = _value;
	}

	public long getCreationTimestamp()
	{
		return m_lCreationTimestamp;
	}

	public void setCreationTimestamp(long _value)
	{
		m_lCreationTimestamp = _value;
	}

	public int getEventPrice()
	{
		return m_iEventPrice;
	}

	public void setEventPrice(int _value)
	{
		m_iEventPrice = _value;
	}

	public int getIsEvent()
	{
		return m_iIsEvent;
	}

	public void setIsEvent(int _value)
	{
		m_iIsEvent = _value;
	}

	public int getIsETicket()
	{
		return m_iIsETicket;
	}

	public void setIsETicket(int _value)
	{
		m_iIsETicket = _value;
	}
}
