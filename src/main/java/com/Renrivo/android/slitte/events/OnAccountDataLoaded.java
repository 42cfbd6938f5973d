package com.Renrivo.android.slitte.events;

/**
 * Die Kontodaten des Benutzers wurden geladen.
 */
public class OnAccountDataLoaded {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnAccountDataLoaded() {
    }

}
