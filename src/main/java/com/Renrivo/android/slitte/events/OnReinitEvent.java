package com.Renrivo.android.slitte.events;

/**
 * Die Activity soll neu gestartet werden.
 */
public class OnReinitEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnReinitEvent() {
    }

}
