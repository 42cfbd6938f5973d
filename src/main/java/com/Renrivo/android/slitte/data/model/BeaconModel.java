/*
 * Describes a beacon by UUID, major and minor, with a push text, an action code and its parameter,
 * built from server JSON. isSlitteBeacon matches a detected SlitteBeacon against those three
 * identifying values. Serialization has two shapes: toJSON writes the configuration fields, and
 * toJSONForHistory writes a history entry with the id as DBID plus the last-found time.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.beacon.models.SlitteBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Beacon der Location (UUID/Major/Minor) mit Aktion und Push-Text; in der Historie mit Fundzeit (Sekunden)
 */
public class BeaconModel
{
	private long	m_lId					= 0;
	private String	m_strUUID				= null;
	private int		m_iMajor				= 0;
	private int		m_iMinor				= 0;
	private String	m_strPushMessage		= null;
	private int		m_iAction				= 0;
	private String	m_strActionParameter	= null;
	/**
	 * Not read from JSON; it is set only through setLastFound and written only by
	 * toJSONForHistory.
	 */
	private long	m_lLastFound			= 0;

	public BeaconModel()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public BeaconModel(JSONObject _jsonBeacon)
	{
		m_lId = _jsonBeacon.optLong("ID");
		// Missing or JSON-null strings stay null.
		m_strUUID = _jsonBeacon.isNull("UUID") ? null : _jsonBeacon.optString("UUID");
		m_iMajor = _jsonBeacon.optInt("Major");
		m_iMinor = _jsonBeacon.optInt("Minor");
		m_strPushMessage = _jsonBeacon.isNull("PushMessage") ? null : _jsonBeacon.optString("PushMessage");
		m_iAction = _jsonBeacon.optInt("Action");
		m_strActionParameter = _jsonBeacon.isNull("ActionParameter") ? null : _jsonBeacon.optString("ActionParameter");
	}

	/**
	 * Gehoert der gefundene Beacon zu diesem Eintrag?
	 */
	public boolean isSlitteBeacon(SlitteBeacon _beacon)
	{
		// UUIDs compare case-insensitively, major and minor exactly; a null beacon or a model
		// without a UUID never matches. For example, a lower-case stored UUID matches a detected
		// upper-case one with the same major and minor.
		return _beacon != null && m_strUUID != null && m_strUUID.equalsIgnoreCase(_beacon.getUUID())
				&& m_iMajor == _beacon.getMajor() && m_iMinor == _beacon.getMinor();
	}

	public JSONObject toJSON()
	{
		JSONObject retval = new JSONObject();
		try
		{
			retval.put("ID", m_lId);
			// A null UUID, push text or parameter passed to put removes that key from the output.
			retval.put("UUID", m_strUUID);
			retval.put("Major", m_iMajor);
			retval.put("Minor", m_iMinor);
			retval.put("PushMessage", m_strPushMessage);
			retval.put("Action", m_iAction);
			retval.put("ActionParameter", m_strActionParameter);
		}
		catch (JSONException e)
		{
			// On error the partly filled object is returned.
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * JSON eines Historien-Eintrags (DBID = Zeile der Historie)
	 */
	public JSONObject toJSONForHistory()
	{
		JSONObject retval = new JSONObject();
		try
		{
			// Reuses m_lId under the key DBID; the push text, action and parameter are left out.
			retval.put("DBID", m_lId);
			retval.put("UUID", m_strUUID);
			retval.put("Major", m_iMajor);
			retval.put("Minor", m_iMinor);
			retval.put("LastFound", m_lLastFound);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	public long getId()
	{
		return m_lId;
	}

	public void setId(long _lId)
	{
		m_lId = _lId;
	}

	public String getUUID()
	{
		return m_strUUID;
	}

	public void setUUID(String _strUUID)
	{
		m_strUUID = _strUUID;
	}

	public int getMajor()
	{
		return m_iMajor;
	}

	public void setMajor(int _iMajor)
	{
		m_iMajor = _iMajor;
	}

	public int getMinor()
	{
		return m_iMinor;
	}

	public void setMinor(int _iMinor)
	{
		m_iMinor = _iMinor;
	}

	public String getPushMessage()
	{
		return m_strPushMessage;
	}

	public void setPushMessage(String _strPushMessage)
	{
		m_strPushMessage = _strPushMessage;
	}

	public int getAction()
	{
		return m_iAction;
	}

	public void setAction(int _iAction)
	{
		m_iAction = _iAction;
	}

	public String getActionParameter()
	{
		return m_strActionParameter;
	}

	public void setActionParameter(String _strActionParameter)
	{
		m_strActionParameter = _strActionParameter;
	}

	public long getLastFound()
	{
		return m_lLastFound;
	}

	public void setLastFound(long _lLastFound)
	{
		m_lLastFound = _lLastFound;
	}
}
