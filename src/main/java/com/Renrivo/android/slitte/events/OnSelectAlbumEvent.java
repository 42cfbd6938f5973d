/*
 * Event carrying the selected album as a string, stored in the constructor and returned unchanged
 * by getSelectedAlbum.
 */
package com.Renrivo.android.slitte.events;

/**
 * Ein Album soll angezeigt werden.
 */
public class OnSelectAlbumEvent {

    private String m_strSelectedAlbum;

    public OnSelectAlbumEvent(String _strSelectedAlbum) {
        m_strSelectedAlbum = _strSelectedAlbum;
    }

    public String getSelectedAlbum() {
        return m_strSelectedAlbum;
    }

}
