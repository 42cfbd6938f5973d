package com.Renrivo.android.slitte.network.events;

/**
 * Die Events (Veranstaltungen) wurden vom Server neu geladen.
 */
public class OnEventsChangedEvent {

    /**
     * Carries no data. Receivers only learn that the events were reloaded.
     */
    public OnEventsChangedEvent() {
    }

}
