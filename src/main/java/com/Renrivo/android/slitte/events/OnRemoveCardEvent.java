package com.Renrivo.android.slitte.events;

/**
 * Die aktive Karte wurde entfernt.
 */
public class OnRemoveCardEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnRemoveCardEvent() {
    }

}
