package com.Renrivo.android.slitte.events;

/**
 * Eine Pro-Karte wurde erkannt oder die Kartendaten haben sich geaendert (RFID ist null, wenn unbekannt).
 */
public class OnProCardEvent {

    private String m_strRFID = null;

    /**
     * This form leaves the RFID null, which means the card is unknown.
     */
    public OnProCardEvent() {
    }

    public OnProCardEvent(String _strRFID) {
        m_strRFID = _strRFID;
    }

    public String getRFID() {
        return m_strRFID;
    }

}
