package com.Renrivo.android.slitte.events;

/**
 * Die Bestellung wurde abgeschickt.
 */
public class OnSendOrderCompleteEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnSendOrderCompleteEvent() {
    }

}
