/*
 * Holds one image record with its id, server path and timestamp read from JSON, plus a download
 * flag that starts false and changes only through setDownloaded.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Bild eines Artikels bzw. Artikelbereichs (Tabelle "images")
 */
public class ArticleImage
{
	private int		m_iImageId				= 0;
	private String	m_strServerImagePath	= null;
	private int		m_iTimeStamp			= 0;
	private boolean	m_bDownloaded			= false;

	public ArticleImage()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public ArticleImage(JSONObject _jsonImage)
	{
		m_iImageId = _jsonImage.optInt("ImageID");
		// A missing or JSON-null path stays null, which ImageLoader.load for an article treats as
		// no image and clears the view.
		m_strServerImagePath = _jsonImage.isNull("ServerImagePath") ? null : _jsonImage.optString("ServerImagePath");
		m_iTimeStamp = _jsonImage.optInt("TimeStamp");
	}

	public int getImageId()
	{
		return m_iImageId;
	}

	public void setImageId(int _iImageId)
	{
		m_iImageId = _iImageId;
	}

	public String getServerImagePath()
	{
		return m_strServerImagePath;
	}

	public void setServerImagePath(String _strServerImagePath)
	{
		m_strServerImagePath = _strServerImagePath;
	}

	public int getTimeStamp()
	{
		return m_iTimeStamp;
	}

	public void setTimeStamp(int _iTimeStamp)
	{
		m_iTimeStamp = _iTimeStamp;
	}

	public boolean isDownloaded()
	{
		return m_bDownloaded;
	}

	public void setDownloaded(boolean _bDownloaded)
	{
		m_bDownloaded = _bDownloaded;
	}
}
