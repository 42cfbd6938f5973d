// Stand-in for the Facebook SDK 3.x GraphUser (sign-in service: no network): a user of the Graph API as its JSON ("id", "name", "first_name", "last_name", ...).
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's GraphUser is an interface made by GraphObject.Factory.
 */
public class GraphUser
{
    private final JSONObject m_json;

    public GraphUser(JSONObject _json)
    {
        m_json = _json;
    }

    /** A user with id and names; "name" is first and last name. */
    public GraphUser(String _strId, String _strFirstName, String _strLastName)
    {
        m_json = new JSONObject();
        try
        {
            m_json.put("id", _strId);
            m_json.put("first_name", _strFirstName);
            m_json.put("last_name", _strLastName);
            m_json.put("name", _strFirstName + " " + _strLastName);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() { return m_json.optString("id", null); }

    public String getName() { return m_json.optString("name", null); }

    public String getFirstName() { return m_json.optString("first_name", null); }

    public String getLastName() { return m_json.optString("last_name", null); }

    public JSONObject getInnerJSONObject() { return m_json; }
}
