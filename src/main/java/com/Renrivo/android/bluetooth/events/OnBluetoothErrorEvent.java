/*
 * Holds one Bluetooth connection error message, set in the constructor and only read through
 * getError.
 */
package com.Renrivo.android.bluetooth.events;

/**
 * Fehler bei der Bluetooth-Verbindung.
 */
public class OnBluetoothErrorEvent {

    private String m_strError;

    public OnBluetoothErrorEvent(String _strError) {
        m_strError = _strError;
    }

    public String getError() {
        return m_strError;
    }

}
