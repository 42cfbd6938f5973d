/*
 * Event carrying the ID of the selected place, stored once in the constructor and read through
 * getPlaceID.
 */
package com.Renrivo.android.slitte.events;

/**
 * Ein TKWY-Service (Ausgabestelle) wurde ausgewaehlt.
 */
public class OnTKWYServiceSelectedEvent {

    private int m_iPlaceID;

    public OnTKWYServiceSelectedEvent(int _iPlaceID) {
        m_iPlaceID = _iPlaceID;
    }

    public int getPlaceID() {
        return m_iPlaceID;
    }

}
