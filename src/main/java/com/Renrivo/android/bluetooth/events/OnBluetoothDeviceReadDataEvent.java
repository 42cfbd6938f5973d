/*
 * Holds one block of data read from a Bluetooth device as a string, set in the constructor and
 * only read afterwards.
 */
package com.Renrivo.android.bluetooth.events;

/**
 * Daten wurden von einem Bluetooth-Geraet gelesen.
 */
public class OnBluetoothDeviceReadDataEvent {

    private String m_strData;

    public OnBluetoothDeviceReadDataEvent(String _strData) {
        m_strData = _strData;
    }

    public String getData() {
        return m_strData;
    }

}
