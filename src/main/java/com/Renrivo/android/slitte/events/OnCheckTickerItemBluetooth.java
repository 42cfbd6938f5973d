package com.Renrivo.android.slitte.events;

/**
 * Die Bluetooth-Eintraege im Ticker sollen geprueft werden.
 */
public class OnCheckTickerItemBluetooth {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnCheckTickerItemBluetooth() {
    }

}
