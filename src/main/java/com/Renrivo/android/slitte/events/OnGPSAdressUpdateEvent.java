/*
 * Event holding street, city and two status flags, each set once in the constructor.
 */
package com.Renrivo.android.slitte.events;

/**
 * Die per GPS ermittelte Adresse hat sich geaendert.
 */
public class OnGPSAdressUpdateEvent {

    private String m_strStreet;
    private String m_strCity;
    /**
     * Finished and success are separate flags, so an update can report finishing without success.
     */
    private boolean m_isFinished;
    private boolean m_isSuccess;

    public OnGPSAdressUpdateEvent(String _strStreet, String _strCity, boolean _isFinished, boolean _isSuccess) {
        m_strStreet = _strStreet;
        m_strCity = _strCity;
        m_isFinished = _isFinished;
        m_isSuccess = _isSuccess;
    }

}
