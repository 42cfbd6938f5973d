package com.Renrivo.android.slitte.events;

/**
 * Laufende Datenuebertragungen sollen abgebrochen werden.
 */
public class OnStopDataTransferEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnStopDataTransferEvent() {
    }

}
