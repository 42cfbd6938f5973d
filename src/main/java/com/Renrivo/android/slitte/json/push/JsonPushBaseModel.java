package com.Renrivo.android.slitte.json.push;

import org.json.JSONObject;

/*
 * Push-Nachricht: t = Typ (z.B. "1;<NewsID>", "ShowTapp;<Tapp>"), b = zu ignorierende Tapps (";"-getrennt),
 * aps = Text und Sound. Feldnamen wie im Payload (auch fuer Gson).
 */
public class JsonPushBaseModel
{
	private String	t;
	private String	b;
	private Aps		aps;
	private int		index;	// Position in der Liste der empfangenen Nachrichten

	public JsonPushBaseModel(JSONObject _jsonPayload)
	{
		// isNull makes both a missing key and JSON null give null. optString alone would return ""
		// for a missing key.
		t = _jsonPayload.isNull("t") ? null : _jsonPayload.optString("t");
		b = _jsonPayload.isNull("b") ? null : _jsonPayload.optString("b");
		JSONObject jsonAps = _jsonPayload.optJSONObject("aps");
		// When there is no "aps" object, aps stays null and callers must check for it.
		if (jsonAps != null)
			aps = new Aps(jsonAps.isNull("alert") ? null : jsonAps.optString("alert"), jsonAps.isNull("sound") ? null : jsonAps.optString("sound"));
	}

	public String getT()
	{
		return t;
	}

	public String getB()
	{
		return b;
	}

	public Aps getAps()
	{
		return aps;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int _index)
	{
		index = _index;
	}

	public static class Aps
	{
		private String	alert;
		private String	sound;

		public Aps(String _alert, String _sound)
		{
			alert = _alert;
			sound = _sound;
		}

		public String getAlert()
		{
			return alert;
		}

		public String getSound()
		{
			return sound;
		}
	}
}
