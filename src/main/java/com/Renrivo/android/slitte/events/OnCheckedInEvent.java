package com.Renrivo.android.slitte.events;

/**
 * Der Benutzer hat per Facebook eingecheckt.
 */
public class OnCheckedInEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnCheckedInEvent() {
    }

}
