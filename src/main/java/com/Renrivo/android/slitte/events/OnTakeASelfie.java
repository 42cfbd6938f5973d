package com.Renrivo.android.slitte.events;

/**
 * Es sollen Screenshots der App erstellt werden.
 */
public class OnTakeASelfie {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnTakeASelfie() {
    }

}
