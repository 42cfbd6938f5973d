/*
 * Represents one ticker entry, built from server JSON, from an Event, or from a Parcel, or copied
 * wholesale through setAllValues. Images are kept as a list of NewsImage but travel as plain URL
 * strings through the Parcel and the JSON export. The type number selects the kind of entry, and
 * the image position, stored as an ordinal of eImagePosition, is honoured only while images exist.
 * m_bHasAnimated is not written to the Parcel, so a restored entry starts with it false.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Ticker-Eintrag (News, RSS, Event, Album ...). Zeiten in Sekunden (UTC-Wanduhrzeit).
 * Typen: 2/-2 Event/eTicket, 60 geteilt, 70 Video, 80 Link, 90 Album, sonst News
 */
public class News implements Parcelable
{
	/**
	 * Positions are stored and parcelled as ordinals, so reordering or inserting constants changes
	 * the meaning of values already saved.
	 */
	public enum eImagePosition
	{
		BOTTOM, LEFT, NONE, RIGHT, TOP
	}

	private long					m_lId					= 0;
	private int						m_iType					= 0;
	private int						m_iTappID				= 0;
	private String					m_strMessage			= null;
	private String					m_strCaption			= null;
	private String					m_strDescription		= null;
	private String					m_strName				= null;
	private String					m_strUrl				= null;
	/**
	 * Seconds since the epoch; getFormatedTime multiplies by 1000 to get the milliseconds a Date
	 * needs.
	 */
	private long					m_lCreationTimestamp	= 0;
	private long					m_lEventStartTime		= 0;
	private long					m_lAlbumID				= 0;
	private int						m_iImagePosition		= eImagePosition.NONE.ordinal();
	private ArrayList<NewsImage>	m_alImageUrls			= new ArrayList<NewsImage>();
	/**
	 * Copied only by setAllValues; neither the JSON constructor nor the Parcel path sets it.
	 */
	private boolean					m_bHasAnimated			= false;
	/**
	 * Set only when restored from a Parcel or copied through setAllValues.
	 */
	private boolean					m_bPlaceholder			= false;

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>()
	{
		@Override
		public News createFromParcel(Parcel _in)
		{
			return new News(_in);
		}

		@Override
		public News[] newArray(int _size)
		{
			return new News[_size];
		}
	};

	public News()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public News(JSONObject _jsonNews)
	{
		m_lId = _jsonNews.optLong("ID");
		m_iType = _jsonNews.optInt("Type");
		m_iTappID = _jsonNews.optInt("TappID");
		m_strMessage = _jsonNews.isNull("Message") ? null : _jsonNews.optString("Message");
		m_strCaption = _jsonNews.isNull("Caption") ? null : _jsonNews.optString("Caption");
		m_strDescription = _jsonNews.isNull("Description") ? null : _jsonNews.optString("Description");
		m_strName = _jsonNews.isNull("Name") ? null : _jsonNews.optString("Name");
		m_strUrl = _jsonNews.isNull("URL") ? null : _jsonNews.optString("URL");
		m_lCreationTimestamp = _jsonNews.optLong("CreationTimestamp");
		m_lEventStartTime = _jsonNews.optLong("EventStartTime");
		m_lAlbumID = _jsonNews.optLong("AlbumID");
		// Falls back to NONE when ImagePosition is absent. Out-of-range values are kept here and
		// filtered out later by getImagePosition.
		m_iImagePosition = _jsonNews.optInt("ImagePosition", eImagePosition.NONE.ordinal());
		// Replaces the list built by the field initializer. A missing Images key makes
		// optJSONArray return null, which leads to an empty list.
		setImageUrls(_jsonNews.optJSONArray("Images"));
	}

	/**
	 * Ticker-Eintrag aus einer Veranstaltung (Terminkalender / eTickets)
	 */
	public News(Event _event)
	{
		m_lId = _event.getId();
		// E-ticket only (IsETicket 1, IsEvent not 1) gives -2; every other combination, for
		// example both flags 1, gives 2.
		m_iType = (_event.getIsETicket() == 1 && _event.getIsEvent() != 1) ? -2 : 2;
		m_strName = _event.getName();
		m_strMessage = _event.getDescription();
		m_strUrl = _event.getURL();
		// A creation timestamp of 0 or less falls back to the start time, so the entry still has a
		// time to show.
		m_lCreationTimestamp = _event.getCreationTimestamp() > 0 ? _event.getCreationTimestamp() : _event.getStartTimeInt();
		m_lEventStartTime = _event.getStartTimeInt();
		// Null or empty picture links are skipped, so the list never holds an empty URL.
		if (_event.getPictureLink() != null && _event.getPictureLink().length() > 0)
			m_alImageUrls.add(new NewsImage(_event.getPictureLink()));
	}

	protected News(Parcel _in)
	{
		m_lId = _in.readLong();
		m_iType = _in.readInt();
		m_iTappID = _in.readInt();
		m_strMessage = _in.readString();
		m_strCaption = _in.readString();
		m_strDescription = _in.readString();
		m_strName = _in.readString();
		m_strUrl = _in.readString();
		m_lCreationTimestamp = _in.readLong();
		m_lEventStartTime = _in.readLong();
		m_lAlbumID = _in.readLong();
		m_iImagePosition = _in.readInt();
		// Images were written as a string list, so each URL is wrapped again in a new NewsImage.
		ArrayList<String> alUrls = new ArrayList<String>();
		_in.readStringList(alUrls);
		for (String strUrl : alUrls)
			m_alImageUrls.add(new NewsImage(strUrl));
		// Read last because writeToParcel writes this flag after the URL list.
		m_bPlaceholder = _in.readInt() == 1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _dest, int _flags)
	{
		_dest.writeLong(m_lId);
		_dest.writeInt(m_iType);
		_dest.writeInt(m_iTappID);
		_dest.writeString(m_strMessage);
		_dest.writeString(m_strCaption);
		_dest.writeString(m_strDescription);
		_dest.writeString(m_strName);
		_dest.writeString(m_strUrl);
		_dest.writeLong(m_lCreationTimestamp);
		_dest.writeLong(m_lEventStartTime);
		_dest.writeLong(m_lAlbumID);
		_dest.writeInt(m_iImagePosition);
		ArrayList<String> alUrls = new ArrayList<String>();
		for (NewsImage image : m_alImageUrls)
			alUrls.add(image.getURL());
		_dest.writeStringList(alUrls);
		_dest.writeInt(m_bPlaceholder ? 1 : 0);
	}

	/**
	 * Uebernimmt alle Werte eines anderen Eintrags
	 */
	public void setAllValues(News _news)
	{
		m_lId = _news.m_lId;
		m_iType = _news.m_iType;
		m_iTappID = _news.m_iTappID;
		m_strMessage = _news.m_strMessage;
		m_strCaption = _news.m_strCaption;
		m_strDescription = _news.m_strDescription;
		m_strName = _news.m_strName;
		m_strUrl = _news.m_strUrl;
		m_lCreationTimestamp = _news.m_lCreationTimestamp;
		m_lEventStartTime = _news.m_lEventStartTime;
		m_lAlbumID = _news.m_lAlbumID;
		m_iImagePosition = _news.m_iImagePosition;
		// The list itself is copied, so later adds or removes on either entry leave the other
		// alone, but both lists hold the same NewsImage objects.
		m_alImageUrls = new ArrayList<NewsImage>(_news.m_alImageUrls);
		m_bHasAnimated = _news.m_bHasAnimated;
		m_bPlaceholder = _news.m_bPlaceholder;
	}

	/**
	 * Erstellungszeit als Text, z.B. "24.12.2014 18:30"
	 */
	public String getFormatedTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
		// Formatting in UTC keeps the device time zone from shifting the stored time; for example
		// 0 prints as 01.01.1970 00:00.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The field is a long, so multiplying by 1000 happens in long arithmetic and cannot
		// overflow an int.
		return sdf.format(new Date(m_lCreationTimestamp * 1000));
	}

	/**
	 * Bildurls als JSON-Array (fuer die Datenbank)
	 */
	public JSONArray getImageUrlsAsJSON()
	{
		JSONArray retval = new JSONArray();
		for (NewsImage image : m_alImageUrls)
			retval.put(image.getURL());
		return retval;
	}

	/**
	 * Setzt die Bilder aus einem JSON-Array von URLs oder Objekten {"URL":...}
	 */
	public void setImageUrls(JSONArray _jsonImages)
	{
		m_alImageUrls = new ArrayList<NewsImage>();
		if (_jsonImages != null)
		{
			for (int i = 0; i < _jsonImages.length(); i++)
			{
				JSONObject jsonImage = _jsonImages.optJSONObject(i);
				// An element that is an object is read through its URL key. Any other element is
				// taken as a string, with null as the fallback.
				NewsImage image = jsonImage != null ? new NewsImage(jsonImage) : new NewsImage(_jsonImages.optString(i, null));
				// Null or empty URLs are dropped, so every kept image has text.
				if (image.getURL() != null && image.getURL().length() > 0)
					m_alImageUrls.add(image);
			}
		}
	}

	public ArrayList<NewsImage> getImageUrls()
	{
		// Returns the live list, so changes made by the caller alter this entry.
		return m_alImageUrls;
	}

	public long getId()
	{
		return m_lId;
	}

	public void setId(long _lId)
	{
		m_lId = _lId;
	}

	public int getType()
	{
		return m_iType;
	}

	public void setType(int _iType)
	{
		m_iType = _iType;
	}

	public int getTappID()
	{
		return m_iTappID;
	}

	public void setTappID(int _iTappID)
	{
		m_iTappID = _iTappID;
	}

	public String getMessage()
	{
		return m_strMessage;
	}

	public void setMessage(String _strMessage)
	{
		m_strMessage = _strMessage;
	}

	public String getCaption()
	{
		return m_strCaption;
	}

	public void setCaption(String _strCaption)
	{
		m_strCaption = _strCaption;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String _strDescription)
	{
		m_strDescription = _strDescription;
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _strName)
	{
		m_strName = _strName;
	}

	public String getUrl()
	{
		return m_strUrl;
	}

	public void setUrl(String _strUrl)
	{
		m_strUrl = _strUrl;
	}

	public long getCreationTimestamp()
	{
		return m_lCreationTimestamp;
	}

	public void setCreationTimestamp(long _lCreationTimestamp)
	{
		m_lCreationTimestamp = _lCreationTimestamp;
	}

	public long getEventStartTime()
	{
		return m_lEventStartTime;
	}

	public void setEventStartTime(long _lEventStartTime)
	{
		m_lEventStartTime = _lEventStartTime;
	}

	public long getAlbumID()
	{
		return m_lAlbumID;
	}

	public void setAlbumID(long _lAlbumID)
	{
		m_lAlbumID = _lAlbumID;
	}

	/**
	 * Bildposition als Ordinal von eImagePosition; ohne Bild (oder unbekannt) NONE
	 */
	public int getImagePosition()
	{
		// Example: with no images, or with a stored 7 while only five constants exist, the ordinal
		// of NONE is returned.
		if (m_alImageUrls.isEmpty() || m_iImagePosition < 0 || m_iImagePosition >= eImagePosition.values().length)
			return eImagePosition.NONE.ordinal();
		return m_iImagePosition;
	}

	public void setImagePosition(int _iImagePosition)
	{
		m_iImagePosition = _iImagePosition;
	}

	public boolean isHasAnimated()
	{
		return m_bHasAnimated;
	}

	public void setHasAnimated(boolean _bHasAnimated)
	{
		m_bHasAnimated = _bHasAnimated;
	}

	public boolean isPlaceholder()
	{
		return m_bPlaceholder;
	}

}
