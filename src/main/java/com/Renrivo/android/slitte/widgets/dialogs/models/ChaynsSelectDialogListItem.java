/*
 * Holds one selectable entry for a list dialog: a key, its display text, a selection flag that can
 * change, an optional icon URL and an optional attached JSON object. toJSON writes the text, key
 * and icon under the names "Text", "Value" and "Image"; the attached object is not part of that
 * output.
 */
package com.Renrivo.android.slitte.widgets.dialogs.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaynsSelectDialogListItem {
    private String m_value;
    private Object m_key;
    private boolean m_isSelected;
    private String m_iconURL;
    private JSONObject m_jsonObject;

    /**
     * Without an icon URL, getIconURL returns null and toJSON leaves out "Image".
     */
    public ChaynsSelectDialogListItem(Object key, String value, boolean isSelected) {
        m_key = key;
        m_value = value;
        m_isSelected = isSelected;
    }

    public ChaynsSelectDialogListItem(String iconUrl, Object key, String value, boolean isSelected) {
        m_iconURL = iconUrl;
        m_key = key;
        m_value = value;
        m_isSelected = isSelected;
    }

    public String getValue() {
        return m_value;
    }

    public boolean isSelected() {
        return m_isSelected;
    }

    public void setSelected(boolean _isSelected) {
        m_isSelected = _isSelected;
    }

    public Object getKey() {
        return m_key;
    }

    public String getIconURL() {
        return m_iconURL;
    }

    public void setJSONObject(JSONObject _object) {
        m_jsonObject = _object;
    }

    public JSONObject getJSONObject() {
        return m_jsonObject;
    }

    public JSONObject toJSON() {
        JSONObject retval = new JSONObject();
        try {
            retval.put("Text", m_value);
            retval.put("Value", m_key);
            retval.put("Image", m_iconURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }
}
