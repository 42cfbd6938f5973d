package com.Renrivo.android.slitte.events;

/**
 * Eine Lieferadresse wurde ausgewaehlt.
 */
public class OnAdressSelectedEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnAdressSelectedEvent() {
    }

}
