package com.Renrivo.android.slitte.events;

/**
 * Ein Bild wurde hochgeladen; die URL ist null, wenn der Upload fehlschlug.
 */
public class OnChoosePictureEvent {

    private String m_strURL;

    public OnChoosePictureEvent(String _strURL) {
        m_strURL = _strURL;
    }

    /**
     * Subscribers must handle a null URL before they use it.
     */
    public String getURL() {
        return m_strURL;
    }

}
