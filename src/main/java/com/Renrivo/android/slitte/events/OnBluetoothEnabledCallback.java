package com.Renrivo.android.slitte.events;

/**
 * Der Benutzer hat auf die Anfrage zum Einschalten von Bluetooth reagiert.
 */
public class OnBluetoothEnabledCallback {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public OnBluetoothEnabledCallback() {
    }

}
