package com.Renrivo.android.slitte.events;

/**
 * Ein Bild soll im Vollbild angezeigt werden.
 */
public class OnShowImageEvent {

    private String m_strImageURL;

    /**
     * The URL is kept as passed and is not checked for null or empty.
     */
    public OnShowImageEvent(String _strImageURL) {
        m_strImageURL = _strImageURL;
    }

    public String getImageURL() {
        return m_strImageURL;
    }

}
