/*
 * Read-only event object that FTLManager posts. Sound playback sets only the event, start and stop
 * set only the status, and a missing sound sets both, with ERROR as the status.
 */
package com.Renrivo.android.FTL.events;

/**
 * Meldung des FTLManagers an die Web-Seite: Ereignis und/oder Status mit Beschreibung (beide koennen null sein).
 */
public class OnFTLCallback {

    public enum Event {
        /**
         * getValue returns these explicit numbers rather than the ordinals, so GOAL gives 1
         * although its ordinal is 0.
         */
        GOAL(1), KICKOFF(2), CHEERING(3);

        private final int m_iValue;

        Event(int _iValue) {
            m_iValue = _iValue;
        }

        public int getValue() {
            return m_iValue;
        }
    }

    public enum Status {
        STOPPED(0), STARTED(1), ERROR(2);

        private final int m_iValue;

        Status(int _iValue) {
            m_iValue = _iValue;
        }

        public int getValue() {
            return m_iValue;
        }
    }

    private Event m_event;
    private Status m_status;
    private String m_strText;

    public OnFTLCallback(Event _event, Status _status, String _strText) {
        m_event = _event;
        m_status = _status;
        m_strText = _strText;
    }

    public Event getEvent() {
        return m_event;
    }

    public Status getStatus() {
        return m_status;
    }

    public String getText() {
        return m_strText;
    }

}
