package com.Renrivo.android.slitte.events;

/**
 * Der Benutzer wurde abgemeldet.
 */
public class OnLoggedOutEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnLoggedOutEvent() {
    }

}
