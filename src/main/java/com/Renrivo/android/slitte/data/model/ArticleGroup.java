/*
 * Models one article group as a plain data holder, filled from a database cursor, a JSON object or
 * a Parcel, and read back through getters and setters. The cursor constructor handles two row
 * shapes and picks one by whether an articleareaid column exists. Parcelling carries only the id,
 * name, sort id, area id, last article id, image id, hidden flag and delete flag, written and read
 * in the same order. The view, header, animation, favorite, last-order and special-type fields are
 * kept for list display only and return to their defaults after a Parcel round trip.
 */
package com.Renrivo.android.slitte.data.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleGroup implements Parcelable
{
	private long				m_lId					= 0;
	private String				m_strName				= null;
	private boolean				m_bDeleteFlag			= false;
	private long				m_lSortId				= 0;
	private long				m_lArticleAreaId		= 0;
	private long				m_lLastArticleId		= 0;
	private long				m_lAreaImageId			= 0;
	private boolean				m_bHidden				= false;
	/**
	 * Holds a View reference set through setConvertedView; it is neither parcelled nor read from a
	 * cursor or JSON.
	 */
	private View				m_vConvertedView		= null;
	private boolean				m_bIsHeader				= false;
	private boolean 			m_bAnimate 				= false;
	private boolean				m_bFavoriteAndLastOrderHistory 	= false;
	private boolean				m_bIsFavorite			= false;
	private boolean				m_bIsLastOrder			= false;
	private SpecialType			m_eSPecialType			= SpecialType.NONE;
	private boolean misCollapsAnimated;

	public static long ARTICLEGROUP_FAVORITES_ID = -5837;

	/**
	 * Rebuilds instances through the protected Parcel constructor, so both depend on the field
	 * order in writeToParcel.
	 */
	public static final Parcelable.Creator<ArticleGroup> CREATOR = new Parcelable.Creator<ArticleGroup>()
	{
		@Override
		public ArticleGroup createFromParcel(Parcel in)
		{
			return new ArticleGroup(in);
		}

		@Override
		public ArticleGroup[] newArray(int size)
		{
			return new ArticleGroup[size];
		}
	};

	public ArticleGroup()
	{
		super();
	}

	public ArticleGroup(long _lId)
	{
		super();
		m_lId = _lId;
	}

	@SuppressLint("InlinedApi")
	public ArticleGroup(Cursor _cursor)
	{
		super();
		
		// On a closed cursor nothing is read and every field keeps its default, for example an id
		// of 0 and a null name.
		if(!_cursor.isClosed())
		{
			// Rows with an articleareaid column are read as groups; other rows take name and
			// imageid instead, and their area id is set to -1.
			if (_cursor.getColumnIndex("articleareaid") != -1)
			{
				m_lId = _cursor.getLong(_cursor.getColumnIndex(BaseColumns._ID));
				m_strName = _cursor.getString(_cursor.getColumnIndex("articlegroupname"));
				// The sort id is read as an int and widened into the long field.
				m_lSortId = _cursor.getInt(_cursor.getColumnIndex("sortid"));
				m_lLastArticleId = _cursor.getLong(_cursor.getColumnIndex("lastarticleid"));
				m_lArticleAreaId = _cursor.getLong(_cursor.getColumnIndex("articleareaid"));
			}
			else
			{
				m_lId = _cursor.getLong(_cursor.getColumnIndex(BaseColumns._ID));
				m_strName = _cursor.getString(_cursor.getColumnIndex("name"));
				m_lAreaImageId = _cursor.getLong(_cursor.getColumnIndex("imageid"));
				m_lArticleAreaId = -1;
			}
		}
	}

	protected ArticleGroup(Parcel in)
	{
		// The reads must follow writeToParcel exactly, eight values in all; swapping two longs
		// would silently exchange their values.
		m_lId = in.readLong();
		m_strName = in.readString();
		m_lSortId = in.readLong();
		m_lArticleAreaId = in.readLong();
		m_lLastArticleId = in.readLong();
		m_lAreaImageId = in.readLong();
		m_bHidden = in.readByte() != 0;
		m_bDeleteFlag = in.readByte() != 0;
	}

	public ArticleGroup(JSONObject _jsonArticleGroup)
	{
		super();

		// Every key is optional, and a missing key keeps the field default. A JSONException, such
		// as a non-numeric SortID, ends the remaining reads but keeps the fields already set above
		// it.
		try
		{
			if (_jsonArticleGroup.has("ArticleGroupID"))
			{
				m_lId = _jsonArticleGroup.getLong("ArticleGroupID");
			}
			if (_jsonArticleGroup.has("ArticleGroupName"))
			{
				m_strName = _jsonArticleGroup.getString("ArticleGroupName");
			}
			if (_jsonArticleGroup.has("DeleteFlag"))
			{
				// Any positive DeleteFlag counts as set, while HiddenFlag must equal exactly 1: a
				// value of 2 marks the group deleted but not hidden.
				m_bDeleteFlag = _jsonArticleGroup.getInt("DeleteFlag") > 0;
			}
			if (_jsonArticleGroup.has("SortID"))
			{
				m_lSortId = _jsonArticleGroup.getInt("SortID");
			}
			if (_jsonArticleGroup.has("ArticleAreaID"))
			{
				m_lArticleAreaId = _jsonArticleGroup.getLong("ArticleAreaID");
			}
			if (_jsonArticleGroup.has("HiddenFlag"))
			{
				m_bHidden = _jsonArticleGroup.getInt("HiddenFlag") == 1;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public boolean hasDeleteFlag()
	{
		return m_bDeleteFlag;
	}

	public long getSortId()
	{
		return m_lSortId;
	}

	public long getLastArticleId()
	{
		return m_lLastArticleId;
	}

	public long getArticleAreaId()
	{
		return m_lArticleAreaId;
	}

	public long getId()
	{
		return m_lId;
	}

	public String getName()
	{
		return m_strName;
	}

	public long getAreaImageId()
	{
		return m_lAreaImageId;
	}

	public void setDeleteFlag(boolean _bFlag)
	{
		m_bDeleteFlag = _bFlag;
	}

	public void setSortId(long _lSortId)
	{
		m_lSortId = _lSortId;
	}

	public void setLastArticleId(long _lLastArticleId)
	{
		m_lLastArticleId = _lLastArticleId;
	}

	public void setArticleAreaId(long _lArticleAreaId)
	{
		m_lArticleAreaId = _lArticleAreaId;
	}

	public void setId(long _lId)
	{
		m_lId = _lId;
	}

	public void setName(String _strName)
	{
		m_strName = _strName;
	}

	public void setAreaImageId(long _lImageId)
	{
		m_lAreaImageId = _lImageId;
	}

	public boolean isHidden()
	{
		return m_bHidden;
	}
	
	public void setIsHeader(boolean _bIs)
	{
		m_bIsHeader = _bIs;
	}
	
	public boolean isHeader()
	{
		return m_bIsHeader;
	}
	
    public void setAnimate(boolean _bIs) {
        m_bAnimate = _bIs;
    }

    public boolean isAnimate() {
        return m_bAnimate;
    }

	@Override
	public int describeContents()
	{
		// Returns 0 because the Parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(m_lId);
		dest.writeString(m_strName);
		dest.writeLong(m_lSortId);
		dest.writeLong(m_lArticleAreaId);
		dest.writeLong(m_lLastArticleId);
		dest.writeLong(m_lAreaImageId);
		// Booleans go out as one byte each, 1 or 0, which the Parcel constructor turns back with
		// != 0.
		dest.writeByte((byte) (m_bHidden ? 1 : 0));
		dest.writeByte((byte) (m_bDeleteFlag ? 1 : 0));
	}

	public void setFavoriteAndLastOrderHistory(boolean _bValue)
	{
		m_bFavoriteAndLastOrderHistory = _bValue;
	}
	
	public boolean getFavoriteAndLastOrderHistory()
	{
		return m_bFavoriteAndLastOrderHistory;
	}

	public void setIsFavorites(boolean _bValue)
	{
		m_bIsFavorite = _bValue;
	}

	public boolean isFavorites()
	{
		return m_bIsFavorite;
	}

	public void setIsLastOrder(boolean _bValue)
	{
		m_bIsLastOrder = _bValue;
	}

	public boolean isLastOrder()
	{
		return m_bIsLastOrder;
	}

	public enum SpecialType
	{
		NONE, ENDOFLIST
	};
	
	public SpecialType getSpecialType()
	{
		return m_eSPecialType;
	}
	
	public void setSpecialType(SpecialType _type)
	{
		m_eSPecialType = _type;
	}

	public View getConvertedView()
	{
		return m_vConvertedView;
	}

	public void setConvertedView(View _view)
	{
		m_vConvertedView = _view;
	}

	public void setIsExpandAnimated(boolean _value) {
		misExpandanimated = _value;
	}
	
	public boolean isExpandAnimated(){
		return misExpandanimated;
	}
	
	public void setIsCollapseAnimated(boolean _value){
		misCollapsAnimated = _value;
	}
	
	public boolean isCollapseAnimated(){
		return misCollapsAnimated;
	}
	
	private boolean misExpandanimated;
}
