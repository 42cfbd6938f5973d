/*
 * Wraps one image URL, given directly or read from the URL key of a JSON object. A null object, or
 * a key that is missing or JSON null, leaves the URL null, and News.setImageUrls drops such
 * images.
 */
package com.Renrivo.android.slitte.data.model;

import org.json.JSONObject;

/*
 * Bild eines Ticker-Eintrags
 */
public class NewsImage
{
	private String m_strURL = null;

	public NewsImage(String _strURL)
	{
		m_strURL = _strURL;
	}

	public NewsImage(JSONObject _jsonImage)
	{
		if (_jsonImage != null && !_jsonImage.isNull("URL"))
			m_strURL = _jsonImage.optString("URL");
	}

	public String getURL()
	{
		return m_strURL;
	}
}
