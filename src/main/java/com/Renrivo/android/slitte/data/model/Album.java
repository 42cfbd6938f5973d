/*
 * Represents a photo album with a cover image URL and a list of image URLs, built from server
 * JSON, from a Parcel, or as a cover-only placeholder. The JSON constructor fills the list through
 * setImageUrls and uses the first image as cover when no ImageURL is given. writeToParcel and the
 * Parcel constructor must keep the same field order. getImageUrlsAsJSON turns the list back into a
 * JSON array of strings.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Fotoalbum: Titelbild und die URLs der Bilder
 */
public class Album implements Parcelable
{
	private long				m_lId			= 0;
	private String				m_strName		= null;
	private String				m_strDescription	= null;
	private String				m_strImageURL	= null;		// Titelbild
	private int					m_iSortId		= 0;
	private long				m_lTimestamp	= 0;
	private ArrayList<String>	m_alImageUrls	= new ArrayList<String>();

	/**
	 * Used by Android to rebuild albums from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
	{
		@Override
		public Album createFromParcel(Parcel _in)
		{
			return new Album(_in);
		}

		@Override
		public Album[] newArray(int _size)
		{
			return new Album[_size];
		}
	};

	public Album()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Album(JSONObject _jsonAlbum)
	{
		m_lId = _jsonAlbum.optLong("ID");
		// isNull keeps these fields null for both a missing key and a JSON null, instead of taking
		// optString's fallback.
		m_strName = _jsonAlbum.isNull("Name") ? null : _jsonAlbum.optString("Name");
		m_strDescription = _jsonAlbum.isNull("Description") ? null : _jsonAlbum.optString("Description");
		m_strImageURL = _jsonAlbum.isNull("ImageURL") ? null : _jsonAlbum.optString("ImageURL");
		m_iSortId = _jsonAlbum.optInt("SortID");
		m_lTimestamp = _jsonAlbum.optLong("TimeStamp");
		setImageUrls(_jsonAlbum.optJSONArray("Images"));
		// Falls back to the first image as cover; for example, no ImageURL and Images
		// ["a.jpg","b.jpg"] gives the cover a.jpg.
		if (m_strImageURL == null && !m_alImageUrls.isEmpty())
			m_strImageURL = m_alImageUrls.get(0);
	}

	protected Album(Parcel _in)
	{
		// Reads in exactly the order writeToParcel writes; changing one without the other shifts
		// every later value.
		m_lId = _in.readLong();
		m_strName = _in.readString();
		m_strDescription = _in.readString();
		m_strImageURL = _in.readString();
		m_iSortId = _in.readInt();
		m_lTimestamp = _in.readLong();
		// Appends into the empty list created by the field initializer.
		_in.readStringList(m_alImageUrls);
	}

	/**
	 * Album nur zur Anzeige eines Titelbildes (z.B. Album-Eintrag im Ticker)
	 */
	public static Album getDummyAlbum(long _lId, String _strName, String _strDescription, String _strImageURL)
	{
		// Leaves the image list empty and the sort id and timestamp at 0.
		Album album = new Album();
		album.m_lId = _lId;
		album.m_strName = _strName;
		album.m_strDescription = _strDescription;
		album.m_strImageURL = _strImageURL;
		return album;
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
		_dest.writeString(m_strName);
		_dest.writeString(m_strDescription);
		_dest.writeString(m_strImageURL);
		_dest.writeInt(m_iSortId);
		_dest.writeLong(m_lTimestamp);
		_dest.writeStringList(m_alImageUrls);
	}

	/**
	 * Bild-URLs als JSON-Array (fuer die Datenbank)
	 */
	public JSONArray getImageUrlsAsJSON()
	{
		// Wraps the current list; each URL becomes a JSON string element.
		return new JSONArray(m_alImageUrls);
	}

	/**
	 * Setzt die Bilder aus einem JSON-Array von URLs oder Objekten {"URL":...}
	 */
	public void setImageUrls(JSONArray _jsonImages)
	{
		// Replaces the list with a new one instead of clearing it, so a list obtained earlier from
		// getImageUrls keeps its content; a null array leaves the new list empty.
		m_alImageUrls = new ArrayList<String>();
		if (_jsonImages != null)
		{
			for (int i = 0; i < _jsonImages.length(); i++)
			{
				JSONObject jsonImage = _jsonImages.optJSONObject(i);
				// Each element is read as an object's URL field or, if it is not an object, as a
				// plain string; for example, ["a.jpg", {"URL":"b.jpg"}, {}] yields a.jpg and
				// b.jpg, while the empty object gives null and is skipped.
				String strUrl = jsonImage != null ? jsonImage.optString("URL", null) : _jsonImages.optString(i, null);
				if (strUrl != null && strUrl.length() > 0)
					m_alImageUrls.add(strUrl);
			}
		}
	}

	public ArrayList<String> getImageUrls()
	{
		// Returns the live list, not a copy.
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

	public String getName()
	{
		return m_strName;
	}

	public void setName(String _strName)
	{
		m_strName = _strName;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String _strDescription)
	{
		m_strDescription = _strDescription;
	}

	public String getImageURL()
	{
		return m_strImageURL;
	}

	public void setImageURL(String _strImageURL)
	{
		m_strImageURL = _strImageURL;
	}

	public int getSortId()
	{
		return m_iSortId;
	}

	public void setSortId(int _iSortId)
	{
		m_iSortId = _iSortId;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public void setTimestamp(long _lTimestamp)
	{
		m_lTimestamp = _lTimestamp;
	}
}
