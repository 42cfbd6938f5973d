package com.Renrivo.android.slitte.events;

/**
 * Ein Toast mit der Meldung soll angezeigt werden.
 */
public class OnShowToastEvent {

    /**
     * Public field read directly by subscribers; there is no getter.
     */
    public String Messages;

    public OnShowToastEvent(String _strMessages) {
        Messages = _strMessages;
    }

}
