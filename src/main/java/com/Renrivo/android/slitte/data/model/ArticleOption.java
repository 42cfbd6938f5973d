/*
 * Represents one selectable option with its price and checked state, built from a database cursor
 * row, from server JSON, or as a copy. Each option can point back to its group. ArticleOptionGroup
 * sets that link after the JSON and copy constructors; the cursor constructor leaves it null.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;

import org.json.JSONObject;

/*
 * Option eines Artikels (z.B. "mit Eis"), gehoert zu einer ArticleOptionGroup
 */
public class ArticleOption
{
	private long				m_lArticleOptionId			= 0;
	private long				m_lArticleOptionGroupId		= 0;
	private int					m_iPriceBrutto				= 0;
	private String				m_strArticleOptionName		= null;
	private boolean				m_bChecked					= false;
	/**
	 * Carried over by the copy constructor; 0 until set.
	 */
	private int					m_iListViewBackgroundId		= 0;
	private ArticleOptionGroup	m_articleOptionGroup		= null;

	/**
	 * Konstruktor aus einer Zeile der Tabelle "options"
	 */
	public ArticleOption(Cursor _cursor)
	{
		// Columns missing from the cursor are skipped and keep their defaults, so a query may
		// select only some columns.
		int iIndex;
		if ((iIndex = _cursor.getColumnIndex("_id")) != -1)
			m_lArticleOptionId = _cursor.getLong(iIndex);
		if ((iIndex = _cursor.getColumnIndex("articleoptiongroupid")) != -1)
			m_lArticleOptionGroupId = _cursor.getLong(iIndex);
		if ((iIndex = _cursor.getColumnIndex("pricebrutto")) != -1)
			m_iPriceBrutto = _cursor.getInt(iIndex);
		if ((iIndex = _cursor.getColumnIndex("articleoptionname")) != -1)
			m_strArticleOptionName = _cursor.getString(iIndex);
		if ((iIndex = _cursor.getColumnIndex("checked")) != -1)
			m_bChecked = _cursor.getInt(iIndex) > 0;
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public ArticleOption(JSONObject _jsonOption, long _lArticleOptionGroupId)
	{
		m_lArticleOptionId = _jsonOption.optLong("ArticleOptionID");
		// The option's own group id wins; the passed id is used only when the JSON lacks one.
		m_lArticleOptionGroupId = _jsonOption.optLong("ArticleOptionGroupID", _lArticleOptionGroupId);
		m_iPriceBrutto = _jsonOption.optInt("PriceBrutto");
		m_strArticleOptionName = _jsonOption.isNull("ArticleOptionName") ? null : _jsonOption.optString("ArticleOptionName");
		// Checked 1 gives true, while 0 or a missing key gives false.
		m_bChecked = _jsonOption.optInt("Checked") > 0;
	}

	/**
	 * Kopier-Konstruktor, die Gruppe wird vom Aufrufer gesetzt
	 */
	public ArticleOption(ArticleOption _option)
	{
		// Copies the values and the background id but not the group link.
		m_lArticleOptionId = _option.m_lArticleOptionId;
		m_lArticleOptionGroupId = _option.m_lArticleOptionGroupId;
		m_iPriceBrutto = _option.m_iPriceBrutto;
		m_strArticleOptionName = _option.m_strArticleOptionName;
		m_bChecked = _option.m_bChecked;
		m_iListViewBackgroundId = _option.m_iListViewBackgroundId;
	}

	public long getArticleOptionId()
	{
		return m_lArticleOptionId;
	}

	public long getArticleOptionGroupId()
	{
		return m_lArticleOptionGroupId;
	}

	public int getPriceBrutto()
	{
		return m_iPriceBrutto;
	}

	public String getArticleOptionName()
	{
		return m_strArticleOptionName;
	}

	public boolean isChecked()
	{
		return m_bChecked;
	}

	public void setChecked(boolean _bChecked)
	{
		m_bChecked = _bChecked;
	}

	public int getListViewBackgroundId()
	{
		return m_iListViewBackgroundId;
	}

	public void setListViewBackgroundId(int _iListViewBackgroundId)
	{
		m_iListViewBackgroundId = _iListViewBackgroundId;
	}

	public ArticleOptionGroup getArticleOptionGroup()
	{
		return m_articleOptionGroup;
	}

	public void setArticleOptionGroup(ArticleOptionGroup _articleOptionGroup)
	{
		m_articleOptionGroup = _articleOptionGroup;
	}
}
