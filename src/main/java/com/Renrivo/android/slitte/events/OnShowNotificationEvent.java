/*
 * Event carrying one message string, fixed at construction and returned unchanged by getMessage to
 * subscribers.
 */
package com.Renrivo.android.slitte.events;

/**
 * Eine Meldung soll angezeigt werden.
 */
public class OnShowNotificationEvent {

    private String m_strMessage;

    public OnShowNotificationEvent(String _strMessage) {
        m_strMessage = _strMessage;
    }

    public String getMessage() {
        return m_strMessage;
    }

}
